/*
 * Shows the local content file of a SelfCheckingUrlAsset in a WebView and reloads it when the
 * asset fires EventNewVersionAvailable. setAsset moves the listener registration from the old
 * asset to the new one, asks the new asset to check its status, then loads. load runs on the main
 * thread and does nothing when there is no asset or its content file is not a regular file.
 */
package com.ixbevo.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.io.File;

public class OfflineWebView extends WebView implements Listener<UrlAsset> {

    SelfCheckingUrlAsset asset;
    /**
     * Set to true once a load has been issued, and never reset here.
     */
    boolean loaded;

    public OfflineWebView(Context context) {
        super(context);
    }

    public OfflineWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OfflineWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SelfCheckingUrlAsset getAsset() {
        return asset;
    }

    public void load() {

        // WebView methods must run on the UI thread, so the work is run or posted there whatever
        // thread calls load.
        ThreadUtil.runOrPostOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (asset == null) return;
                File file = asset.getContentFile();
                if (file == null || !file.isFile()) return;
                String path = file.getAbsolutePath();
                loadUrl("file:///" + path);
                loaded = true;
            }
        });

    }

    @Override
    public void on(UrlAsset sender, Event event) {

        // Other asset events are ignored.
        if (event.is(SelfCheckingUrlAsset.EventNewVersionAvailable)) {
            load();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // report a scroll change on every touch
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        return super.onTouchEvent(event);
    }

    public void setAsset(SelfCheckingUrlAsset asset) {

        // Unregisters from the previous asset so its version events no longer reload this view.
        if (this.asset != null) {
            this.asset.listeners.remove(this);
            this.asset = null;
        }

        this.asset = asset;

        if (asset != null) {
            asset.listeners.addWeak(this);
            // The status check comes before load, so load uses whatever content file the asset has
            // at that moment.
            asset.checkStatus();
            load();
        }

    }
}
