package com.ixbevo.ereader;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that turns to its next page by itself every autoScrollTime ms once startAutoScroll is
 * called, wrapping from the last page to the first. The turns are posted on the view, so they
 * pause while it is detached from its window.
 */
public class InfiniteViewPager2 extends ViewPager {

	private int autoScrollTime = 3000;

	private final Runnable autoScroll = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = getAdapter();
			// With no adapter or only one page there is nothing to turn, but the next check is
			// still posted.
			if (adapter != null && adapter.getCount() > 1) {
				int next = getCurrentItem() + 1;
				if (next < adapter.getCount()) {
					setCurrentItem(next, true);
				} else {
					// The jump back to the first page is not animated, so it does not sweep across
					// every page in between.
					setCurrentItem(0, false);
				}
			}
			// The interval is read again for every turn, so a new one applies from the next turn.
			postDelayed(this, autoScrollTime);
		}
	};

	public InfiniteViewPager2(Context context) {
		super(context);
	}

	public InfiniteViewPager2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAutoScrollTime(int ms) {
		autoScrollTime = ms;
	}

	/**
	 * Restarts the turning: the first turn comes autoScrollTime ms from now.
	 */
	public void startAutoScroll() {
		// Removing the pending turn first keeps repeated calls from stacking several turning
		// loops.
		removeCallbacks(autoScroll);
		postDelayed(autoScroll, autoScrollTime);
	}
}
