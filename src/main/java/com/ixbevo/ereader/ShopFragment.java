/*
 * Shows the shop web page in a WebView and turns links with the "hkejmagazine" scheme into app
 * actions. These actions open a URL in WebViewActivity, post a purchase or open-bookshelf command
 * under ShopCommandNotification, or open a downloaded book. The shop URL comes from Config plus a
 * digits-only year. If Config has no URL yet, goHome re-initialises Config and tries again, at
 * most twice. While resumed, the fragment listens weakly to the default BookShelf and refreshes
 * the page's buttons on issue changes.
 */
package com.ixbevo.ereader;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixbevo.ereader.util.UI;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;
import com.ixbevo.util.Listener;
import com.ixbevo.util.ListenerRefs;
import com.ixbevo.util.MapUtil;
import com.ixbevo.util.Network;
import com.ixbevo.util.NotificationCenter;
import com.ixbevo.util.UIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShopFragment extends Fragment implements Listener<BookShelf> {

    // INSTANCE VARS
    // -------------------------------------------------------------------------
    public static final String ShopCommandNotification = "ShopCommandNotification";
    /**
     * Values posted under the "command" key of the notification arguments.
     */
    public static final String ShopCommandPurchaseItem = "ShopCommandPurchaseItem";
    public static final String ShopCommandOpenBookShelf = "ShopCommandOpenBookShelf";
    protected static final String TAG = "HKEJ-Magazine";

    public final ListenerRefs<ShopFragment> listeners = new ListenerRefs<>();
    /**
     * With retryNo starting at 0, this allows two retries after the first attempt; retryNo is
     * never reset, so the limit covers the fragment's whole lifetime.
     */
    private final int retryLimit = 2;
    private int retryNo = 0;
    private WebView webView;
    private String year;


    // CONSTRUCTOR
    // -------------------------------------------------------------------------
    public ShopFragment() {
    }

    @SuppressLint("ValidFragment")
    public ShopFragment(String year) {
        if (year == null) year = "";
        // Keeps only digits, e.g. "FY-2019" becomes "2019"; null becomes "".
        this.year = year.replaceAll("\\D+", "");
    }

    // PUBLIC METHODS
    // -------------------------------------------------------------------------
    public boolean canGoBack() {
        if (webView == null) return false;
        return webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) webView.goBack();
    }

    public void goHome(final String year) {
        // Does nothing until onCreateView has created the WebView.
        if (webView == null) return;
        if (Network.isConnected()) {
            String url = Config.getUrl("urls/shop", null);
            if (url == null) {
                // The Handler binds to the calling thread's looper, so the retry runs 500 ms later
                // on that same thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retry();
                    }
                }, 500);
            } else {
                // With year "2019" this loads "<shop url>?setyr=2019".
                url += "?setyr=" + year;
                webView.loadUrl(url);
            }
        } else {
            // When offline, loads a page bundled in the app's assets instead of the shop.
            webView.loadUrl("file:///android_asset/disconnect.html");
        }
    }

    /**
     * Looks for the shelf issue whose getIssue() equals issueId; the first match wins. If there is
     * none, the web preview opens. If there is a match, the book is opened by that issue's
     * getIssueId(), a different identifier from the one matched. When UI.openBook returns false,
     * the bookshelf is requested instead.
     */
    public void goPreview(String issueId) {
        boolean didOpen = false;
        boolean found = false;
        String globalId = null;
        List<Issue> issues = BookShelf.getDefault().getIssues();
        if (issues != null) {
            for (Issue i : issues) {
                if (i.getIssue().equals(issueId)) {
                    globalId = i.getIssueId();
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            String previewUrl = Config.getUrl("urls/preview", null);
            // For example, issueId "123" gives "<preview url>?env=PROD&id=123".
            intent.putExtra("url", previewUrl + "?env=PROD&id=" + issueId);
            getActivity().startActivityForResult(intent, 1);
        } else {
            didOpen = UI.openBook(getActivity(), globalId);
            if (!didOpen) {
                Map<String, Object> args = MapUtil.toMap("command", ShopCommandOpenBookShelf);
                NotificationCenter.getDefaultNotificationCenter().postNotification(ShopCommandNotification, this, args);
            }
        }
    }

    @Override
    public void on(BookShelf bookShelf, Event event) {
        // Changed shelf issues refresh the page's purchase state.
        if (event.is("EventIssuesChanged")) {
            updateButtons();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means the menu holds only the spacer items inflated next.
        if (menu != null) menu.clear();
        inflater.inflate(R.menu.actionbar_spacer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A saved year replaces whatever the constructor set; a fragment recreated through the
        // empty constructor gets its year only from here.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("year")) {
                this.year = savedInstanceState.getString("year");
            }
        }

        webView = (WebView) inflater.inflate(
                R.layout.webview, container, false);
        // Together with overview mode and wide viewport below, this lets the page zoom out to fit
        // the screen width.
        webView.setInitialScale(1);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webView, url);
                // Runs after every page load, including the offline and blank pages; the cast
                // requires the host activity to be MainActivity.
                ShopFragment.this.updateButtons();
                ((MainActivity)getActivity()).checkPreview();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failing page with a blank one, so the WebView's own error page is
                // not shown.
                view.loadUrl("about:blank");
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Uri uri = Uri.parse(url);
                    // Only this scheme is intercepted; any other URL returns false so the WebView
                    // loads it itself.
                    if ("hkejmagazine".equals(uri.getScheme())) {
                        // A "url" query parameter takes precedence over the host-based actions and
                        // opens in WebViewActivity.
                        String targetUrl = uri.getQueryParameter("url");

                        if (targetUrl != null) {
                            if (!Network.isConnected()) {
                                showConnWarning();
                            } else {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                intent.putExtra("url", targetUrl);
                                getActivity().startActivityForResult(intent, 1);
                            }
                        } else {
                            List<String> paths = Uri.parse(url).getPathSegments();
                            String action = Uri.parse(url).getHost();
                            if (action.equals("purchase")) {
                                if (!Network.isConnected()) {
                                    showConnWarning();
                                } else {
                                    String skuType = paths.get(0);
                                    String sku = paths.get(paths.size() - 1);
                                    Log.d("HKEJ-PURCHASE", sku);
                                    Map<String, Object> args = MapUtil.toMap("command",
                                            ShopCommandPurchaseItem, "sku", sku, "type", skuType);
                                    NotificationCenter.getDefaultNotificationCenter().postNotification(ShopCommandNotification, ShopFragment.this, args);
                                }
                            } else if (action.equals("book")) {
                                // The last path segment is taken as the issue id passed to
                                // UI.openBook.
                                String issueId = paths.get(paths.size() - 1);
                                boolean didOpen = UI.openBook(getActivity(), issueId);
                                if (!didOpen) {
                                    Map<String, Object> args = MapUtil.toMap("command", ShopCommandOpenBookShelf);
                                    NotificationCenter.getDefaultNotificationCenter().postNotification(ShopCommandNotification, ShopFragment.this, args);
                                }
                            }

                        }

                        // Every scheme URL stops navigation here, including ones with an unknown
                        // host.
                        return true;
                    }
                } catch (Exception e) {
                    // Any exception, such as an empty path segment list, is logged and the method
                    // returns false, so the WebView tries to load the URL.
                    Log.w("URL Error", e);
                }

                return false;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); //Enable Javascript
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Loads either the shop or the offline page before the JavaScript handler is registered.
        goHome(year);
        // Exposes the handler to page scripts under the name MyHandler.
        webView.addJavascriptInterface(new JavaScriptHandler(this), "MyHandler");
        return webView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
        // Stops shelf events while paused; onResume re-registers and refreshes to catch up on
        // changes missed in between.
        BookShelf.getDefault().listeners.remove(this);
    }

    protected void onRestoreInstanceState(Bundle inState) {
        year = inState.getString("year");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        // A weak registration, so the shelf's listener list does not keep this fragment alive.
        BookShelf.getDefault().listeners.addWeak(this);
        updateButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The digits-only year saved here is read back in onCreateView.
        outState.putString("year", year);
    }

    /**
     * The retry is posted with a delay, so retryNo is incremented before the next retry can run.
     * The sequence is: first attempt, then at most two retries.
     */
    private void retry() {
        if (retryNo < retryLimit) {
            Log.w("HKEJ", "Retry shop go home: " + String.valueOf(retryNo));
            Config.init(HkejApplication.getAppContext(), HkejApplication.getAppVersion());
            goHome(year);
            retryNo++;
        }
    }

    public void runJavascript(String js) {
        // webView is null before onCreateView; what happens then depends on UIUtil.runJavascript.
        UIUtil.runJavascript(webView, js);
    }

    public void setYear(String year) {
        // Unlike the constructor, null is ignored here. The new year takes effect only on the next
        // goHome call.
        if (year == null) return;
        this.year = year.replaceAll("\\D+", "");

    }

    // PRIVATE METHODS
    // -------------------------------------------------------------------------
    private void showConnWarning() {
        UIUtil.alert(getActivity(), R.string.no_conn, R.string.conn_check, R.string.conn_btn_title, null, true);
    }

    public void updateButtons() {
        UI.updateButtons(webView);
    }

    // JAVASCRIPT INTERFACE
    // -------------------------------------------------------------------------
    public class JavaScriptHandler {

        HashMap<String, JSONObject> mObjectsFromJS = new HashMap<>();
        ShopFragment parentFragment;

        public JavaScriptHandler(ShopFragment parent) {
            parentFragment = parent;
        }

        /**
         * The annotation makes the method callable from page scripts through the injected
         * MyHandler object.
         */
        @JavascriptInterface
        public void passObject(String jsonObject) {
        }
    }
}
