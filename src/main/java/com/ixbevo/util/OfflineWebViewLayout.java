/*
 * Wraps an OfflineWebView with a "blind" overlay and a message label that cover the page until it
 * finishes loading. onFinishInflate finds the child views and installs a WebViewClient. The client
 * sends each url about to load to EventOnLoadUrl listeners, and it clears or sets readiness when a
 * page starts or finishes. While the page is not ready, the overlay shows a loading message or a
 * not-connected message, and network-status notifications refresh it. The host must call onResume
 * and onPause to register for those notifications and to resume or pause the web view.
 */
package com.ixbevo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbevo.ereader.HkejApplication;
import com.ixbevo.ereader.R;

public class OfflineWebViewLayout extends RelativeLayout implements NotificationCenter.NotificationObserver {

    /**
     * Fired when the webview is about to load a url; the url is not loaded if a listener feeds back true.
     */
    public static final String EventOnLoadUrl = "EventOnLoadUrl";
    /**
     * Fired with EventOnLoadUrl; their boolean feedback decides whether the web view loads the url
     * itself.
     */
    public final ListenerRefs<OfflineWebViewLayout> listeners = new ListenerRefs<>();
    private boolean isReady;
    private OfflineWebView webView;
    private ViewGroup blind;
    private TextView messageLabel;
    private String page;

    public OfflineWebViewLayout(Context context) {
        super(context);
    }

    public OfflineWebViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OfflineWebViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OfflineWebView getWebView() {
        return this.webView;
    }

    /**
     * fire event EventOnLoadUrl.
     *
     * @param url the url
     * @return true if this url has been handled by a listener
     */
    protected boolean handleUrl(String url) {
        // Returned from shouldOverrideUrlLoading, so true stops the WebView from loading the url,
        // and false lets it load normally.
        return listeners.fire(this, EventOnLoadUrl, url).boolFeedback;
    }

    @Override
    public boolean observeNotification(String name, Object sender, Object data) {
        // Reacts only while not ready; once a page has finished, the overlay is hidden and
        // connectivity changes leave it alone.
        if (Network.NetworkStatusDidChangeNotification.equals(name) && !isReady) {
            updateBlind();
        }
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // webView stays null if the inflated layout has no R.id.webView; every later use checks
        // for that.
        webView = UIUtil.findViewById(this, R.id.webView, OfflineWebView.class);

        if (webView != null) {
            webView.setWebViewClient(new WebViewClient() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    setReady(false);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // The failing page is replaced with a blank one instead of the WebView's error
                    // page.
                    view.loadUrl("about:blank");
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Only for the page set to "menu": once loaded, the page's JavaScript
                    // refreshInfo is called with the app version as a quoted string argument.
                    if (page != null && page.equals("menu")) {
                        String version = HkejApplication.getAppVersion();
                        view.loadUrl("javascript:refreshInfo('" + version + "')");
                    }
                    setReady(true);
                }
            });
        }
        blind = UIUtil.findViewById(this, R.id.blind, ViewGroup.class);
        messageLabel = UIUtil.findViewById(this, R.id.messageLabel, TextView.class);
        // The overlay starts visible until the first page finishes.
        setReady(false);
    }

    public void onPause() {
        NotificationCenter.getDefaultNotificationCenter().removeObserver(this, Network.NetworkStatusDidChangeNotification);
        if (webView != null) webView.onPause();
    }

    public void onResume() {
        // Registered here and removed in onPause, so network notifications only arrive while
        // resumed.
        NotificationCenter.getDefaultNotificationCenter().addWeakObserver(Network.NetworkStatusDidChangeNotification, this);
        if (webView != null) {
            webView.onResume();
            // Reloads the asset's current content file on every resume.
            webView.load();
        }
    }

    public void setAsset(SelfCheckingUrlAsset asset) {
        if (webView != null) {
            webView.setAsset(asset);
        }
    }

    public void setPage(String page) {
        // Must be set before a page finishes loading for the "menu" refresh to run on it.
        this.page = page;
    }

    protected void setReady(boolean isReady) {
        this.isReady = isReady;
        updateBlind();
    }

    private void updateBlind() {
        // Views are touched only on the main thread, whichever thread delivers the notification or
        // client callback.
        ThreadUtil.runOrPostOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (blind != null) blind.setVisibility(isReady ? GONE : VISIBLE);
                boolean isConnected = Network.isConnected();
                // The label is cleared when ready; otherwise it shows a loading text if connected,
                // or a not-connected-to-internet text.
                UIUtil.setText(messageLabel, isReady ? null : isConnected ? "載入中..." : "尚未連線至互聯網", true);
            }
        });
    }

}
