/*
 * Shows the more-info entries from CoreData in a grid whose column count depends on screen size
 * and orientation. onCreateView sets the columns first, then getData reads the entries and builds
 * the adapter with this fragment passed in. showContent, showAdv and showFeedbackForm each pass
 * straight through to the host activity, which must implement MoreInfoListener.
 */
package com.ixbevo.ereader.Fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ixbevo.ereader.Adapter.MoreInfoAdapter;
import com.ixbevo.ereader.Common.CoreData;
import com.ixbevo.ereader.Model.AppConfig;
import com.ixbevo.ereader.R;
import com.ixbevo.util.UIUtil;

import java.util.ArrayList;

public class MoreInfoFragment extends Fragment {
    private Context mContext;
    private View view;
    private GridView gridView;
    private MoreInfoAdapter moreInfoAdapter;
    private MoreInfoListener mListener;
    private ArrayList<AppConfig.MoreInfo> moreInfo;
    private ArrayList<AppConfig.MoreInfo> data = new ArrayList<>();

    public interface MoreInfoListener {
        void openBrowser(String url, Boolean inApp);
        void showWebView(String code);
        void showFeedbackForm();
    }

    private void getData() {
        moreInfo = CoreData.getMoreInfoJson();
        for(AppConfig.MoreInfo info: moreInfo){
            data.add(info);
        }
        initAdapter();
    }

    private void initAdapter() {
        // The adapter gets moreInfo, the list from CoreData, and this fragment.
        moreInfoAdapter = new MoreInfoAdapter(this.mContext, moreInfo, this);
        gridView.setAdapter(moreInfoAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = container.getContext();
        // Throws ClassCastException unless the hosting activity implements MoreInfoListener.
        mListener = (MoreInfoListener) mContext;
        view = inflater.inflate(R.layout.fragment_info, container, false);
        gridView = view.findViewById(R.id.gridview);

        // Sizes above normal (large, xlarge) count as large screens: 3 columns in portrait, 4 in
        // landscape; normal and small screens get 2 and 3.
        if(UIUtil.getScreenLayoutSize() > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // Large screens
            if(UIUtil.isDeviceOrientationPortrait()) {
                gridView.setNumColumns(3);

            } else {
                gridView.setNumColumns(4);
            }
        } else {
            // Phones
            if(UIUtil.isDeviceOrientationPortrait()) {
                gridView.setNumColumns(2);
            } else  {
                gridView.setNumColumns(3);
            }
        }


        // Must run after gridView is found, since initAdapter sets the adapter on it.
        getData();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Same column rules as onCreateView, applied again when the activity handles the
        // configuration change itself and keeps this view.
        if(UIUtil.getScreenLayoutSize() > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            // Large screens
            if(UIUtil.isDeviceOrientationPortrait()) {
                gridView.setNumColumns(3);
            } else {
                gridView.setNumColumns(4);
            }
        } else {
            // Phones
            if(UIUtil.isDeviceOrientationPortrait()) {
                gridView.setNumColumns(2);
            } else  {
                gridView.setNumColumns(3);
            }
        }


        super.onConfigurationChanged(newConfig);

    }

    public void showContent(String code){
        mListener.showWebView(code);
    }

    public void showAdv(String url, Boolean inApp) {
        mListener.openBrowser(url, inApp);
    }

    public void showFeedbackForm() {
        mListener.showFeedbackForm();
    }
}
