/*
 * Row holder for a RecyclerView that finds the issue_view_pager InfiniteViewPager2 once when
 * built, so binding code can reuse it without repeated lookups.
 */
package com.ixbevo.ereader;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class AdvViewHolder extends RecyclerView.ViewHolder {

    private InfiniteViewPager2 viewpager;

    public AdvViewHolder(View itemView) {
        super(itemView);
        viewpager=itemView.findViewById(R.id.issue_view_pager);
    }

    public InfiniteViewPager2 getViewPager() {
        return viewpager;
    }
}
