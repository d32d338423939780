/*
 * Tracks the bound ViewPager's selected page by registering itself as that pager's page-change
 * listener. Each selection repaints the dots, and measuring sizes the row from the adapter's page
 * count. setCurrentItem drives the pager directly, so it needs setViewPager to have been called
 * first. With no pager or adapter, the count is 0: the view measures to its padding and draws
 * nothing.
 */
package com.ixbevo.ereader.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the bound ViewPager, with the current page's dot filled white
 * and the others grey. Page events are passed on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four dp in pixels. At density 2 this is 8 px, which puts dot centres 24 px apart.
        radius = 4 * getResources().getDisplayMetrics().density;
        pagePaint.setColor(Color.GRAY);
        selectedPaint.setColor(Color.WHITE);
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) return 0;
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes a diameter and is followed by a gap of one radius.
        int count = getPageCount();
        // With 3 pages and radius 8, the width is 48 + 16 = 64 px plus padding. The extra 1 keeps
        // the int cast from cutting off a fraction of the last dot.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        // resolveSize lets an exact or narrower parent spec override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) return;

        // The row is centred in the view.
        float rowWidth = count * 3 * radius - radius;
        // rowWidth leaves out the trailing gap. For 3 pages at radius 8 it is 72 - 8 = 64, the
        // same as onMeasure's width without padding and the extra pixel.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // With left 0 and radius 8, the centres fall at 8, 32 and 56.
            float cx = left + radius + i * 3 * radius;
            canvas.drawCircle(cx, cy, radius, i == currentPage ? selectedPaint : pagePaint);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        // The pager only reports onPageSelected when the page actually changes, so the index is
        // also set here.
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Rebinding the same pager returns early, which keeps this listener from being added to it
        // twice.
        if (viewPager == view) return;
        // The old pager is detached so that its page events stop moving these dots.
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        viewPager = view;
        // view must not be null; its events reach the onPage methods below.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Selections from swipes and from setCurrentItem on the pager both land here.
        currentPage = position;
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
