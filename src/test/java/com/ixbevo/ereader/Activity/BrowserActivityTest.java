/*
 * Checks that the info tab's first tile opens BrowserActivity and that its WebView loads the
 * configured about page. The test launches the app, selects the info tab and clicks the tile's
 * layout through the grid adapter. It then builds the started activity from the intent that the
 * click recorded.
 */
package com.ixbevo.ereader.Activity;

import static com.ixbevo.ereader.AppTestUtil.tab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.ixbevo.ereader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void inAppBrowserTileOpensItsUrl() throws Exception {
        Activity main = StartApp.launch();
        tab(main, R.id.action_info);
        GridView tiles = (GridView) main.findViewById(R.id.gridview);
        tiles.getAdapter().getView(0, null, tiles).findViewById(R.id.moreinfolayout).performClick(); // "adv", inappbrowser
        // The click only records the intent, so the browser activity is built from that intent by
        // hand.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The WebView is the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://publish.example/ereader/web/about/index.html", shadowOf(page).getLastLoadedUrl());
    }
}
