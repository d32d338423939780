package com.ixbevo.ereader;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that builds pages like a list adapter: the view of a page the pager destroys is
 * kept and handed back as convertView for the next page it creates.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

	private final List<View> recycledViews = new ArrayList<>();

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Takes the most recently destroyed view, whatever page it showed, so getView must rebind
		// everything on it.
		View convertView = recycledViews.isEmpty() ? null : recycledViews.remove(recycledViews.size() - 1);
		View view = getViewInternal(position, convertView, container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		// Kept for the next instantiateItem. The pool shrinks only as pages are created again.
		recycledViews.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object.
		return view == object;
	}

	/**
	 * Maps a pager position to the view for it; subclasses that repeat their items override this.
	 */
	protected View getViewInternal(int position, View convertView, ViewGroup container) {
		return getView(position, convertView, container);
	}

	public abstract View getView(int position, View convertView, ViewGroup container);
}
