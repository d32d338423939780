/*
 * Slides a bottom navigation bar out of view while content scrolls down and back in while it
 * scrolls up, as a CoordinatorLayout behavior. The layout first asks onStartNestedScroll, and only
 * a purely vertical nested scroll is accepted. After that, each onNestedPreScroll reads the sign
 * of dy and starts a translation animation. The consumed array is never written, so the scrolling
 * view still moves the full distance.
 */
package com.ixbevo.ereader;

import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Hides the {@link BottomNavigationView} when scrolling down and shows it again when scrolling up,
 * by setting its translationY without limiting how far it moves.
 */
public class HideOnScrollBottomNavigationBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {

    public HideOnScrollBottomNavigationBehavior() {
    }

    /**
     * Constructor used when the behavior is named in a layout attribute and CoordinatorLayout
     * inflates it from XML.
     */
    public HideOnScrollBottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any FrameLayout sibling is reported as a dependency, whichever one it is.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, BottomNavigationView child, View dependency) {
        // Let's make sure that we are scrolling by a FrameLayout here.
        return dependency instanceof FrameLayout;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View directTargetChild, View target, int nestedScrollAxes) {
        // Equality rather than a bit test means a scroll flagged for both axes is rejected too,
        // not only horizontal ones.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL;
    }

    /**
     * Left empty because movement is decided in onNestedPreScroll, before the target consumes the
     * scroll.
     */
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View dependency, int dx, int dy, int[] consumed) {
        // A dy of 0 changes nothing; every non-zero step starts a new animation that retargets any
        // animation still running.
        if (dy < 0) {
            showBottomNavigationView(child);
        } else if (dy > 0) {
            hideBottomNavigationView(child);
        }
    }

    private void hideBottomNavigationView(BottomNavigationView view) {
        // Moving down by the view's own height puts it just below its laid-out position; before
        // layout the height is 0 and the bar does not move.
        view.animate().translationY(view.getHeight());
    }

    private void showBottomNavigationView(BottomNavigationView view) {
        view.animate().translationY(0);
    }
}
