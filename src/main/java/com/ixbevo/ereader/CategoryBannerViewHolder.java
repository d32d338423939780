/*
 * Row holder for a RecyclerView whose constructor finds the nested horizontal_recycler_view once,
 * so binding code can reach it through getRecyclerview without repeated lookups.
 */
package com.ixbevo.ereader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

public class CategoryBannerViewHolder extends RecyclerView.ViewHolder {

    private RecyclerView recyclerview;
    private ImageView categoryBanner;

    public CategoryBannerViewHolder(View itemView) {
        super(itemView);
        recyclerview=itemView.findViewById(R.id.horizontal_recycler_view);
    }

    public RecyclerView getRecyclerview() {
        return recyclerview;
    }
}
