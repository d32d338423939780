/*
 * Holder for a category list card that finds the picture, the title text (the seriesTitle view)
 * and the banner layout once, when the row view is created.
 */
package com.ixbevo.ereader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CategoryListCardViewHolder extends RecyclerView.ViewHolder {

    public ImageView ivPic;
    public TextView bookTitle;
    public RelativeLayout bannerLayout;

    public CategoryListCardViewHolder(View view) {
        super(view);

        ivPic = view.findViewById(R.id.ivPic);
        bookTitle = view.findViewById(R.id.seriesTitle);
        bannerLayout = view.findViewById(R.id.categorylistbanner);
    }
}
