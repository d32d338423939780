/*
 * Adapter that draws each Toc group as a single row with only its header text, using the layout
 * resource passed in. Rows reuse convertView when one is given.
 */
package com.ixbevo.ereader;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TocAdapter extends ArrayAdapter<Toc>{
    Context mContext;
    int layoutResourceId;
    ArrayList<Toc> toc;
    ArrayList<TocContent> tocContents;


    /*
    *Custom adapter to bind Toc data to ListView
    * */
    public TocAdapter(Context context, int layoutResourceId, ArrayList<Toc> toc) {

        super(context, layoutResourceId, toc);
        this.mContext = context;
        this.layoutResourceId = layoutResourceId;
        this.toc = toc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View listItem = convertView;

        if(listItem == null)
        {
            // The cast requires context to be an Activity; any other Context throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            listItem = inflater.inflate(layoutResourceId, parent, false);
        }

        // The given layout must contain a toc_list_header TextView, or the next line throws.
        TextView headerTitle = listItem.findViewById(R.id.toc_list_header);
        headerTitle.setText(toc.get(position).header);

        return listItem;
    }
}
