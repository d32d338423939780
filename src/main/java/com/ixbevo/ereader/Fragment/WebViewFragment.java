/*
 * Displays a local HTML page in a WebView with JavaScript enabled. The "CODE" argument picks a
 * folder under Config.dir, and the file loaded is that folder's index.html.
 */
package com.ixbevo.ereader.Fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixbevo.ereader.Config;
import com.ixbevo.ereader.R;

import java.io.File;

public class WebViewFragment extends Fragment {
    private Context mContext;
    private View view;
    private WebView webview;
    private String code;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mContext = container.getContext();

        view = inflater.inflate(R.layout.fragment_webview, container, false);
        webview = view.findViewById(R.id.webview);

        // Scale 1 together with overview mode and wide viewport opens the page zoomed out to fit
        // its full width.
        webview.setInitialScale(1);
        final WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        Bundle bundle = getArguments();
        if(bundle != null) {
            code = bundle.getString("CODE");
        }
        // Example: with code "abc" the page loaded is <Config.dir>/abc/index.html.
        File file = new File(Config.dir.toString() + "/" + code + "/index.html");
        webview.loadUrl("file:///"+ file.getAbsolutePath());

        getNavigationHeight();
        return view;
    }

    /**
     * Looks up the platform dimension navigation_bar_height and returns its size in pixels, or 0
     * when no such resource id exists.
     */
    private int getNavigationHeight() {
        Resources mResources = mContext.getResources();
        int resourceId = mResources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return mResources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
