/*
 * Pager adapter that shows one image page per URL in the list it is given. instantiateItem
 * inflates a page layout, starts a Picasso load into its image, adds the page to the pager and
 * returns that same view as the page's key. isViewFromObject and destroyItem use that key to match
 * and remove the page.
 */
package com.ixbevo.ereader.Adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixbevo.ereader.R;
import com.ixbevo.magazine.model.Issue;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BookDetailPreviewAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> list;
    private LayoutInflater inflater;
    private ImageView previewImage;
    private ArrayList<Issue> TodayIssueList;
    private ArrayList<String> mPhoto = new ArrayList<String>();
    private ArrayList<String> mTitle = new ArrayList<String>();

    public BookDetailPreviewAdapter(Context context, ArrayList<String> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is the view returned by instantiateItem, so this compares identity; the cast
        // expects the item layout's root to be a FrameLayout.
        return view == ((FrameLayout)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // inflater and previewImage are fields overwritten on every call, so after several pages
        // they refer only to the last page built.
        inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.bookdetail_preview_item_2, container, false);

        previewImage = itemView.findViewById(R.id.bookDetailPreviewImage);

        // The placeholder shows until Picasso finishes loading the URL at this position.
        Picasso.with(context).load(list.get(position)).placeholder(R.drawable.p1).into(previewImage);

        previewImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        ((ViewPager) container).addView(itemView);
        // This view is the key the pager later hands back to isViewFromObject and destroyItem.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((FrameLayout) object);
    }
}
