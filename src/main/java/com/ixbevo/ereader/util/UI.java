package com.ixbevo.ereader.util;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.ixbevo.ereader.Activity.ReaderActivity;
import com.ixbevo.magazine.model.BookShelf;
import com.ixbevo.magazine.model.Issue;
import com.ixbevo.util.GsonUtil;
import com.ixbevo.util.MapUtil;
import com.ixbevo.util.ThreadUtil;

import java.util.List;
import java.util.Map;

/**
 * Screen-level actions shared by the shop pages, the shelf and the book lists.
 */
public class UI {

    /**
     * Opens the reader on the shelf issue with this issue id. Returns false, and opens nothing,
     * when the issue is not on the shelf or its PDF has not been downloaded.
     */
    public static boolean openBook(Context context, String issueId) {
        Issue issue = BookShelf.getDefault().getIssueByIssueId(issueId);
        // hasContent: the issue's PDF (getLocalPdfFile) is on disk.
        if (issue == null || !issue.hasContent()) return false;

        Intent intent = new Intent(context, ReaderActivity.class);
        // Passes the shelf's own id, which ReaderActivity looks up again on the shelf.
        intent.putExtra("issueId", issue.getIssueId());
        context.startActivity(intent);
        return true;
    }

    public static float getScreenWidthInDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 px at a density of 2.625 gives about 411 dp.
        return metrics.widthPixels / metrics.density;
    }

    /**
     * Hands the shelf's issues and the subscription state to the shop page in webView, then asks
     * the page to refresh its buttons.
     */
    public static void updateButtons(final WebView webView) {
        final BookShelf bookShelf = BookShelf.getDefault();
        // The list and its JSON are built on the calling thread. Only the WebView calls move to
        // the main thread.
        final List<Map<String, Object>> list = Issue.toMaps(bookShelf.getIssues());
        // Download URLs and parts are stripped before the issue list is handed to page script.
        MapUtil.removeKeys(list, null, "downloadURL", "parts");
        String json = GsonUtil.toString(list);
        // Falls back to an empty JSON array so the script assignment stays valid.
        if (json == null) json = "[]";
        final String issuesJson = json;
        // Any stored subscription token counts as subscribed.
        final boolean isSubscribed = BookShelf.getDefault().getSubscriptionToken() != null;
        // The WebView may only be touched on the main thread, while this method can be called from
        // any thread.
        ThreadUtil.runOrPostOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A null webView is only checked here, after the JSON has already been built.
                if (webView == null) return;
                // These three loads must stay in this order: both values are set before the page
                // refresh reads them.
                webView.loadUrl("javascript:Page.userSubscribed=" + isSubscribed);
                // The JSON array is inserted directly as a JavaScript literal, since JSON arrays
                // are valid JavaScript expressions.
                webView.loadUrl("javascript:Page.purchasedIssues=" + issuesJson);
                webView.loadUrl("javascript:Page.refreshAndroidPurchasedIssues()");
            }
        });
    }
}
