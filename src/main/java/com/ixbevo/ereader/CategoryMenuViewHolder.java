/*
 * Row holder that finds the nested horizontal_recycler_view and the categoryTitle text view once
 * at construction, so each bind can set a title and fill the inner list without further lookups.
 */
package com.ixbevo.ereader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class CategoryMenuViewHolder extends RecyclerView.ViewHolder {

    private RecyclerView recyclerview;
    private TextView title;

    public CategoryMenuViewHolder(View itemView) {
        super(itemView);
        recyclerview=itemView.findViewById(R.id.horizontal_recycler_view);
        title=itemView.findViewById(R.id.categoryTitle);
    }

    public RecyclerView getRecyclerview() {
        return recyclerview;
    }

    public TextView getTitle() {
        return title;
    }
}
