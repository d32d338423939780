package com.ixbevo.ereader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixbevo.ereader.Model.AppConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Pager adapter for landing banners; each page loads an image and routes clicks by banner type.
 */
public class BannerAdapter extends InfinitePagerAdapter {
    private ArrayList mList;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private JSONObject pdfStatus = null;
    private AppConfig.AppAdv adv;
    private LandingFragment fragment;

    /**
     * Constructs and inits the adapter
     *
     * @param context The context used to inflate the banner views
     * @param pFragment The fragment that handles banner clicks
     */
    public BannerAdapter(Context context, LandingFragment pFragment) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        fragment = pFragment;
    }

    /**
     * Returns a view for displaying.
     *
     * <p>Inflates a new view from XML or reuses an existing one. Sets data to the view. Registers
     * a listener that opens the banner's target when clicked
     *
     * @param position The position of the data to display in the adapter
     * @param view The view to be reused (if possible)
     * @param viewGroup The ViewGroup that is the parent of this view
     *
     * @return The view that contains the data
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = mInflater.inflate(R.layout.bannertemplate, viewGroup, false);

            // Cache views to avoid calling findViewById() multiple times.
            holder = new ViewHolder();
            holder.image = view.findViewById(R.id.imageTop1);
            view.setTag(holder);
        }
        // mList entries must be AppConfig.AppAdv objects; the raw list is cast here without
        // checking.
        holder.adv = (AppConfig.AppAdv) mList.get(position);

        // Picasso loads the image asynchronously into the reused view, so a recycled view gets the
        // new image.
        Picasso.with(mContext).load(holder.adv.image).into(holder.image);

        // Add listener to open the banner's target
        try {
            holder.image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Types other than "book", "list" and "adv" do nothing on click.
                    switch (holder.adv.type) {
                        case ("book"):
                            fragment.showBookDetailByISBN(holder.adv.code);
                            break;
                        case ("list"):
                            // Uses only the first topbanner entry; an empty topbanner list throws
                            // when clicked, outside the surrounding try.
                            fragment.showCategoryContent(holder.adv.name, holder.adv.code, holder.adv.topbanner.get(0).tablet, holder.adv.topbanner.get(0).phone);
                            break;
                        case ("adv"):
                            fragment.showAdv(holder.adv.url, holder.adv.inappbrowser);
                            break;
                    }
                }
            });
        }
        catch (Exception e) {

        }

        return view;
    }

    /**
     * The ViewHolder used to cache the views.
     */
    private static class ViewHolder {
        ImageView image;
        public int position;
        AppConfig.AppAdv adv ;
    }



    @Override
    public int getItemCount() {
        if (mList == null ) {
            return 0;
        }
        return mList.size();
    }

    /**
     * Sets a new list and notifies the change
     *
     * @param newlist A list of banner entries; ignored if null or empty
     */
    public void setDataList(ArrayList newlist) {
        // An empty or null list keeps the previous banners rather than clearing them.
        if (newlist == null || newlist.size() == 0) {
            return;
        }

        this.mList = newlist;
        notifyDataSetChanged();
    }
}
