/*
 * Hands each row's view type and view creation to the TocItem itself, so the adapter holds no
 * layout logic of its own.
 */
package com.ixbevo.ereader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter that mixes header and item layouts within a single listview
 * */

public class TocArrayAdapter extends ArrayAdapter<TocItem> {

    private LayoutInflater mInflater;

    public TocArrayAdapter(Context context, List<TocItem> items) {
        // Resource 0 is never inflated because getView is overridden.
        super(context, 0, items);

        mInflater = LayoutInflater.from(context);
    }


    @Override
    public int getViewTypeCount() {
        // Two types; every TocItem.getViewType must return a RowType ordinal, 0 or 1, for ListView
        // recycling to work.
        return TocArrayAdapter.RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TocItem item = getItem(position);

        // Because of getItemViewType, convertView comes only from a row of the same type.
        return item.getView(mInflater, convertView);

    }

    public enum RowType {
        LIST_ITEM, HEADER_ITEM
    }

}
