/*
 * Supplies list rows, each showing a title and an icon taken by position from two parallel arrays.
 */
package com.ixbevo.ereader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter pairing each of the titles with the image resource at the same index; both arrays must be
 * the same length.
 */
public class BookMarkList extends ArrayAdapter<String>{

    private final Activity context;
    private final String[] titles;
    private final Integer[] imageId;

    /**
     * The titles array is also passed to the superclass, which uses its length as the row count.
     */
    public BookMarkList(Activity context, String[] titles, Integer[] imageId) {
        super(context, R.layout.bookmark_list_item, titles);
        this.context = context;
        this.titles = titles;
        this.imageId = imageId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call and the recycled view is not reused. With a null
        // root, the attach flag has no effect.
        View rowView= inflater.inflate(R.layout.bookmark_list_item, null, true);
        TextView txtTitle = rowView.findViewById(R.id.txt);

        ImageView imageView = rowView.findViewById(R.id.img);
        txtTitle.setText(titles[position]);

        imageView.setImageResource(imageId[position]);
        return rowView;
    }
}
