/*
 * Row contract for TocArrayAdapter: getViewType returns a RowType ordinal, and getView may reuse a
 * convertView of that same type.
 */
package com.ixbevo.ereader;

import android.view.LayoutInflater;
import android.view.View;

public interface TocItem {

    int getViewType();

    View getView(LayoutInflater inflater, View convertView);
}
