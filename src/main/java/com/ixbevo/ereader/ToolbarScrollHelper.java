package com.ixbevo.ereader;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;

/**
 * Slides the toolbar up out of view as a list scrolls down and back as it scrolls up, for layouts
 * where no AppBarLayout does this.
 */
public class ToolbarScrollHelper {

    private final BaseActivity activity;
    private final Toolbar toolbar;

    public ToolbarScrollHelper(BaseActivity activity, Toolbar toolbar) {
        this.activity = activity;
        this.toolbar = toolbar;
    }

    /**
     * Each call adds a listener, so it is meant to be called once per list.
     */
    public void initialize(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The toolbar moves with the content, between fully shown (0) and fully hidden.
                float y = toolbar.getTranslationY() - dy;
                // For example, a 56-px toolbar at -20 that is scrolled by 50 gives y = -70, which
                // is clamped to -56.
                toolbar.setTranslationY(Math.max(-getToolbarHeight(), Math.min(0, y)));
            }
        });
    }

    /**
     * The toolbar's laid-out height, or the theme's action bar size before it has been laid out.
     */
    public int getToolbarHeight() {
        if (toolbar.getHeight() > 0) {
            return toolbar.getHeight();
        }
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the theme dimension to pixels for this screen's density.
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
