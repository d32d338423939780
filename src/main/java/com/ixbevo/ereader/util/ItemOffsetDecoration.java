/*
 * Computes RecyclerView grid spacing for a list whose first adapter position gets no offset, so
 * the grid rows begin at position 1. Large portrait screens use two columns and smaller portrait
 * screens a single column with only bottom gaps. Other orientations use three columns. Column and
 * last-row tests are shifted by one to allow for that leading item, and the final row gets no
 * bottom gap so the grid ends flush.
 */
package com.ixbevo.ereader.util;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixbevo.util.UIUtil;

/**
 * Grid spacing that skips the first item (2 columns on large portrait screens, 3 otherwise).
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int mItemOffset;
    /**
     * Full row gap in pixels; each side of a column boundary gets half of it.
     */
    private final int spacing;

    public ItemOffsetDecoration(int spacing ) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {

        // Position 0 gets no spacing from this decoration.
        if (parent.getChildAdapterPosition(view) != 0) {

            switch (UIUtil.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:

                    if (UIUtil.getScreenLayoutSize() > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                        // Items before the last two always have a row below, so they get the
                        // bottom gap. Because rows start at position 1, an odd position is the
                        // left column and pads its right edge, and an even position is the right
                        // column and pads its left.
                        if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount()-2) {
                            outRect.bottom = this.spacing; //fill item despacing here
                            if (parent.getChildAdapterPosition(view) % 2 == 0) {
                                outRect.left = this.spacing / 2;
                            }
                            if (parent.getChildAdapterPosition(view) % 2 == 1) {
                                outRect.right = this.spacing / 2;
                            }
                        } else {
                            // Among the last two positions only an even one that is not final can
                            // sit above another row. Example: count 6 gives rows (1,2),(3,4),(5),
                            // so position 4 keeps its bottom gap and position 5 gets only its
                            // right half-gap; with count 7 neither 5 nor 6 gets one.
                            if (parent.getChildAdapterPosition(view) % 2 == 0) {
                                outRect.left = this.spacing / 2;
                                if(parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount()-1) {
                                    outRect.bottom = this.spacing; //fill item despacing here
                                }
                            }
                            if (parent.getChildAdapterPosition(view) % 2 == 1) {
                                outRect.right = this.spacing / 2;
                            }
                        }
                    } else {
                        // Single column: bottom gap on every item except the last.
                        if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount()-1) {
                            outRect.bottom = this.spacing; //fill item despacing here
                        }
                    }

                    break;

                default:
                    //any other orientation
                    if((parent.getAdapter().getItemCount() -1) % 3 == 0) {

                        if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 3) { //last 3
                            outRect.bottom = this.spacing;//fill item despacing here
                        }
                        // Because the grid starts at position 1, position % 3 == 1 is the left
                        // column, 2 the middle with halves on both sides, and 0 the right column.
                        if (parent.getChildAdapterPosition(view) % 3 == 1) {
                            outRect.right = this.spacing / 2;
                        }
                        if (parent.getChildAdapterPosition(view) % 3 == 2) {
                            outRect.left = this.spacing / 2;
                            outRect.right = this.spacing / 2;
                        }
                        if (parent.getChildAdapterPosition(view) % 3 == 0) {
                            outRect.left = this.spacing / 2;
                        }

                    } else if((parent.getAdapter().getItemCount() - 1) % 3 == 2) {

                        if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 2) { //last 2
                            outRect.bottom = this.spacing;//fill item despacing here
                        }
                        if (parent.getChildAdapterPosition(view) % 3 == 1) {
                            outRect.right = this.spacing / 2;
                        }
                        if (parent.getChildAdapterPosition(view) % 3 == 2) {
                            outRect.left = this.spacing / 2;
                            outRect.right = this.spacing / 2;
                        }
                        if (parent.getChildAdapterPosition(view) % 3 == 0) {
                            outRect.left = this.spacing / 2;
                        }

                    } else if((parent.getAdapter().getItemCount() -1) % 3 == 1) {

                        if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 1) { //last 1
                            outRect.bottom = this.spacing;//fill item despacing here
                        }
                        if (parent.getChildAdapterPosition(view) % 3 == 1) {
                            outRect.right = this.spacing / 2;
                        }
                        if (parent.getChildAdapterPosition(view) % 3 == 2) {
                            outRect.left = this.spacing / 2;
                            outRect.right = this.spacing / 2;
                        }
                        if (parent.getChildAdapterPosition(view) % 3 == 0) {
                            outRect.left = this.spacing / 2;
                        }

                    }
                    break;
            }

        }


    }

}
