/*
 * Each page fills the whole banner and turning past the last page scrolls back to the first,
 * whereas the library can show its Meizu-style effect with neighbouring pages peeking at the
 * sides.
 */
package com.zhouwei.mzbanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for MZBannerView (the library is not served by any registry here), with the members
 * MainActivityFragment calls: a pager of banner pages that turns to the next page every few
 * seconds while started, with a "page/count" indicator and a page click listener.
 */
public class MZBannerView extends FrameLayout {

    private static final int SCROLL_DELAY_MS = 3000;

    public interface BannerPageClickListener {
        void onPageClick(View view, int position);
    }

    private final ViewPager pager;
    private final TextView indicator;
    private BannerPageClickListener clickListener;

    private final Runnable scroll = new Runnable() {
        @Override
        public void run() {
            int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
            if (count > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
            }
            postDelayed(this, SCROLL_DELAY_MS);
        }
    };

    public MZBannerView(Context context) {
        this(context, null);
    }

    public MZBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new TextView(context);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator();
            }
        });
    }

    public void setIndicatorVisible(boolean visible) {
        indicator.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBannerPageClickListener(BannerPageClickListener listener) {
        clickListener = listener;
    }

    public <T> void setPages(List<T> pages, final MZHolderCreator<? extends MZViewHolder<T>> creator) {
        final List<T> data = pages == null ? new ArrayList<T>() : pages;
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                MZViewHolder<T> holder = creator.createViewHolder();
                View view = holder.createView(container.getContext());
                holder.onBind(container.getContext(), position, data.get(position));
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onPageClick(v, position);
                        }
                    }
                });
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        showIndicator();
    }

    public void start() {
        removeCallbacks(scroll);
        postDelayed(scroll, SCROLL_DELAY_MS);
    }

    public void pause() {
        removeCallbacks(scroll);
    }

    /**
     * The indicator is a plain "page/count" text, such as "2/5" for the second of five pages,
     * where the library draws a row of dot images.
     */
    private void showIndicator() {
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        indicator.setText(count == 0 ? "" : (pager.getCurrentItem() + 1) + "/" + count);
    }
}
