package com.ixbevo.ereader;

import android.view.View;
import android.view.ViewGroup;

/**
 * Pager that repeats the real items so paging can keep going; positions wrap back onto the real
 * items with modulo.
 */
public abstract class InfinitePagerAdapter extends RecyclingPagerAdapter {

	/**
	 * Five copies, e.g. 4 real items give 20 pages; with 0 items the pager has no pages.
	 */
	@Override
	public final int getCount() {
		// A multiple of the real item count, large enough to scroll in both directions.
		return getItemCount() * 5;
	}

	@Override
	@Deprecated
	protected View getViewInternal(int position, View convertView,
			ViewGroup container) {
		if (getItemCount() == 0) {
			// getCount() will be 0, so this method should not be called.
			// This is added to avoid "divide by zero" exception.
			return null;
		}
		// Maps a repeated page to its real item, e.g. page 13 with 4 items shows item 1.
		return getView(position % getItemCount(), convertView, container);
	}

	public abstract int getItemCount();

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		return null;
	}

}
