/*
 * Shows each AppConfig.MoreInfo entry as a tappable image loaded from a local PNG under
 * Config.categoryPath. A tap switches on the entry's type string and calls the fragment. "adv"
 * opens the URL with its in-app browser flag, "web" shows content by code, and "feedback" opens
 * the feedback form. Any other type does nothing on tap. Rows are recycled, with a ViewHolder kept
 * in each row's tag.
 */
package com.ixbevo.ereader.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixbevo.ereader.Config;
import com.ixbevo.ereader.Fragment.MoreInfoFragment;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MoreInfoAdapter extends BaseAdapter {

    private MoreInfoFragment fragment;
    private Context mContext;
    private ArrayList<AppConfig.MoreInfo> moreInfos;

    public MoreInfoAdapter(Context context,ArrayList<AppConfig.MoreInfo> mInfos,MoreInfoFragment fragment) {

        this.mContext = context;
        this.moreInfos = mInfos;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return moreInfos.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // A fresh row is inflated and its views looked up only when the ListView has no recycled
        // view to offer.
        if(view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.moreinfo_item, null);
            holder = new ViewHolder();
            holder.image = view.findViewById(R.id.moreinfoimage);
            holder.moreinfolayout = view.findViewById(R.id.moreinfolayout);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // An imgName of "help" gives the file categoryPath + "help.png", read from local storage.
        File file = new File(Config.categoryPath + moreInfos.get(position).imgName + ".png");

        Picasso.with(mContext).load(file).into(holder.image);

        // A new listener is set on every bind, so a recycled row always acts for its current
        // position.
        holder.moreinfolayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is a switch on a String, so a null type throws NullPointerException when
                // tapped.
                switch (moreInfos.get(position).type){
                    case "adv":
                        fragment.showAdv(moreInfos.get(position).url,moreInfos.get(position).inappbrowser);
                        break;
                    case "web":
                        fragment.showContent(moreInfos.get(position).code);
                        break;
                    case "feedback":
                        fragment.showFeedbackForm();
                        break;
                }
            }
        });
        return view;
    }

    /**
     * Holds the row's looked-up views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        LinearLayout moreinfolayout;
        ImageView image;
    }

}
