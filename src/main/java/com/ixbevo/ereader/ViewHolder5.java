package com.ixbevo.ereader;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ViewHolder5  extends RecyclerView.ViewHolder {

    private RecyclerView recyclerview;


    public ViewHolder5(View itemView) {
        super(itemView);
        recyclerview=itemView.findViewById(R.id.horizontal_recycler_view);
    }

    public RecyclerView getRecyclerview() {
        return recyclerview;
    }
}
