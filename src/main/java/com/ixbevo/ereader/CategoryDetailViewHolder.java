/*
 * Row holder that caches the nested horizontal_recycler_view found at construction, so binding
 * code can fetch the inner list without another lookup.
 */
package com.ixbevo.ereader;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CategoryDetailViewHolder  extends RecyclerView.ViewHolder {

    private RecyclerView recyclerview;


    public CategoryDetailViewHolder(View itemView) {
        super(itemView);
        recyclerview=itemView.findViewById(R.id.horizontal_recycler_view);
    }

    public RecyclerView getRecyclerview() {
        return recyclerview;
    }
}
