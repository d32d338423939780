/*
 * Backs a bookmark list. Each row shows a bookmark's label, keeps its page number as the label
 * view's tag, and offers a remove icon. Tapping that icon asks for confirmation. On Ok, a new
 * BookmarkMgr deletes the bookmark from the database for the given PDF path, the item is removed
 * from the list the adapter shares with its superclass, and the list view is refreshed.
 */
package com.ixbevo.ereader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BMArrayAdapter extends ArrayAdapter<BMItem> {
    String pdfPath = "";
    Context mContext;
    int layoutResourceId;
    ArrayList<BMItem> data = null;

    public BMArrayAdapter(Context mContext, int layoutResourceId, ArrayList<BMItem> data, String pdfPath) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
        this.pdfPath = pdfPath;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The context must be an Activity, because its inflater is obtained by casting.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId,parent, false);
        }

        TextView txtTitle = row.findViewById(R.id.textViewItem);
        txtTitle.setText(data.get(position).itemName);
        // A list item click reads this page number back to choose which page to return.
        txtTitle.setTag(data.get(position).pageNo);

        ImageView remove = row.findViewById(R.id.bm_remove);
        // The position is stored on the icon and the listener is set again on every call, so a
        // recycled row always acts on its current item.
        remove.setTag(position);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Integer index = (Integer)v.getTag();
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.action_remove_title);
                builder.setMessage(mContext.getString(R.string.dialog_remove_bm) + data.get(index).itemName + "?");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        BookmarkMgr bookmarkMgr = new BookmarkMgr(mContext);
                        // The database removal must come first, because it reads the item at index
                        // before that item leaves the list.
                        bookmarkMgr.removeBM(pdfPath, data.get(index));
                        data.remove(index.intValue());
                        notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });

        return row;
    }
}
