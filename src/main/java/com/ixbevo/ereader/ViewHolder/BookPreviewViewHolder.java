package com.ixbevo.ereader.ViewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixbevo.ereader.R;

/**
 * One preview thumbnail of the book detail page: the padded cell and its page image.
 */
public class BookPreviewViewHolder extends RecyclerView.ViewHolder {

    /**
     * Both fields are looked up once here and are read directly by whoever binds the holder.
     */
    public LinearLayout itemlayout;
    public ImageView ivPic;

    public BookPreviewViewHolder(View view) {
        super(view);

        itemlayout = view.findViewById(R.id.itemlayout);
        ivPic = view.findViewById(R.id.ivPic);
    }
}
