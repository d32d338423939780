package com.zhouwei.mzbanner.holder;

/**
 * Replacement for MZBannerView's holder factory (the library is not served by any registry here):
 * MZBannerView asks it for a new holder for each page.
 */
public interface MZHolderCreator<VH extends MZViewHolder<?>> {

    VH createViewHolder();
}
