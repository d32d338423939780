/*
 * Computes per-item spacing for a RecyclerView grid from the current orientation and screen size,
 * using only each item's adapter position and the adapter's item count. Large portrait screens get
 * a two-column layout and smaller portrait screens a single column with only bottom gaps. Every
 * other orientation gets three columns. In the grid cases the horizontal gap is split into halves
 * between neighbouring columns, and the final row gets no bottom gap so the list ends flush.
 */
package com.ixbevo.ereader.util;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixbevo.util.UIUtil;

/**
 * Grid spacing for all items (2 columns on large portrait screens, 3 otherwise).
 */
public class HeaderlessItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int mItemOffset;
    /**
     * Full gap in pixels between rows; each side of a column boundary gets half of it.
     */
    private final int spacing;

    public HeaderlessItemOffsetDecoration(int spacing ) {
        this.spacing = spacing;
    }



    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // Orientation is read from the app-wide configuration on every call, so the layout picked
        // can change between layout passes.
        switch (UIUtil.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:

                if (UIUtil.getScreenLayoutSize() > Configuration.SCREENLAYOUT_SIZE_NORMAL) {

                    // Every item except the last goes through the bottom-gap checks below; the
                    // last item only gets its horizontal half-gap.
                    if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 1) {

                        // With an even count the last row holds two items, so both go without a
                        // bottom gap; with an odd count only the final item sits alone. Example:
                        // count 5 gives rows (0,1),(2,3),(4), so positions 0 to 3 get the bottom
                        // gap.
                        if((parent.getAdapter().getItemCount()) % 2 == 0) {

                            if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 2) { //last 2
                                outRect.bottom = this.spacing;//fill item despacing here
                            }

                        } else {

                            if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 1) { //last 1
                                outRect.bottom = this.spacing;//fill item despacing here
                            }

                        }

                        // Position % 2 is treated as the column: even positions are the left
                        // column and pad their right edge, odd positions pad their left, and the
                        // two halves meet to form one full gap.
                        if (parent.getChildAdapterPosition(view) % 2 == 0) {
                            outRect.right = this.spacing / 2;
                        }
                        if (parent.getChildAdapterPosition(view) % 2 == 1) {
                            outRect.left = this.spacing / 2;
                        }

                    } else {
                        if (parent.getChildAdapterPosition(view) % 2 == 0) {
                            outRect.right = this.spacing / 2;
                        }
                        if (parent.getChildAdapterPosition(view) % 2 == 1) {
                            outRect.left = this.spacing / 2;
                        }
                    }
                } else {
                    // Single column: vertical gaps only, none under the final item.
                    if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount()-1) {
                        outRect.bottom = this.spacing; //fill item despacing here
                    }
                }

            break;

            default:

                // Count % 3 gives the size of the last row (0 means a full row of three), and that
                // many trailing items get no bottom gap. Example: spacing 20 and count 7 give 7 %
                // 3 = 1, so positions 0 to 5 get bottom 20 and position 6 gets none.
                if((parent.getAdapter().getItemCount()) % 3 == 0) {

                    if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 3) { //last 3
                        outRect.bottom = this.spacing;//fill item despacing here
                    }
                    // Middle column takes half a gap on both sides; with spacing 20, position 4
                    // gets left 10 and right 10.
                    if (parent.getChildAdapterPosition(view) % 3 == 1) {
                        outRect.left = this.spacing / 2;
                        outRect.right = this.spacing / 2;
                    }
                    if (parent.getChildAdapterPosition(view) % 3 == 2) {
                        outRect.left = this.spacing / 2;
                    }
                    if (parent.getChildAdapterPosition(view) % 3 == 0) {
                        outRect.right = this.spacing / 2;
                    }

                } else if((parent.getAdapter().getItemCount()) % 3 == 2) {

                    if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 2) { //last 2
                        outRect.bottom = this.spacing;//fill item despacing here
                    }
                    if (parent.getChildAdapterPosition(view) % 3 == 1) {
                        outRect.left = this.spacing / 2;
                        outRect.right = this.spacing / 2;
                    }
                    if (parent.getChildAdapterPosition(view) % 3 == 2) {
                        outRect.left = this.spacing / 2;
                    }
                    if (parent.getChildAdapterPosition(view) % 3 == 0) {
                        outRect.right = this.spacing / 2;
                    }

                } else if((parent.getAdapter().getItemCount()) % 3 == 1) {

                    if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 1) { //last 1
                        outRect.bottom = this.spacing;//fill item despacing here
                    }
                    if (parent.getChildAdapterPosition(view) % 3 == 1) {
                        outRect.left = this.spacing / 2;
                        outRect.right = this.spacing / 2;
                    }
                    if (parent.getChildAdapterPosition(view) % 3 == 2) {
                        outRect.left = this.spacing / 2;
                    }
                    if (parent.getChildAdapterPosition(view) % 3 == 0) {
                        outRect.right = this.spacing / 2;
                    }

                }
                break;
        }

    }




}
