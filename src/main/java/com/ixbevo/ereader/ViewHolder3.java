package com.ixbevo.ereader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class ViewHolder3 extends RecyclerView.ViewHolder {

    private RecyclerView recyclerview;
    private TextView title;

    public ViewHolder3(View itemView) {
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
