/*
 * Holds the views of one list row: a nested horizontal RecyclerView, a title and a result count.
 * They are looked up once when the row view is created, so each rebind of the row reuses them.
 */
package com.ixbevo.ereader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class BookListViewHolder extends RecyclerView.ViewHolder {

    private RecyclerView recyclerview;
    private TextView title;
    private TextView listresultcount;

    public BookListViewHolder(View itemView) {
        super(itemView);
        // Each lookup gives null when the row layout lacks that id, and the getter then returns
        // null.
        recyclerview=itemView.findViewById(R.id.horizontal_recycler_view);
        title=itemView.findViewById(R.id.listTitle);
        listresultcount=itemView.findViewById(R.id.ListResultCount);
    }

    public RecyclerView getRecyclerview() {
        return recyclerview;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getResultCount() {
        return listresultcount;
    }
}
