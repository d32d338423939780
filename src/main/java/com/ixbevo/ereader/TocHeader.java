/*
 * Section header row in the TOC list; it reports the HEADER_ITEM type and shows its name in a
 * disabled text view.
 */
package com.ixbevo.ereader;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class TocHeader implements TocItem {

    private final String name;

    public TocHeader(String name) {
        this.name = name;
    }

    @Override
    public int getViewType() {
        return TocArrayAdapter.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            // With a null parent, the root layout parameters from the XML are not applied.
            view = inflater.inflate(R.layout.toc_list_header, null);
        } else {
            view = convertView;
        }


        TextView text = view.findViewById(R.id.toc_list_header);
        text.setText(name);
        text.setEnabled(false);
        // Marks the row disabled and drops any click listener left on a recycled view.
        view.setEnabled(false);
        view.setOnClickListener(null);

        return view;


    }
}
