/*
 * Starts MainActivity twice against a local HTTP server whose version JSON gives this version's
 * status, and checks the update dialog that each status brings up. The first launch reads status 3
 * and shows an optional dialog with "下載" and "稍後" buttons that can be dismissed. The second launch
 * happens within the check interval, so it does not ask again about the cached 3. After its
 * delayed fetch returns 4, it shows a dialog that cannot be cancelled, and that dialog's positive
 * button opens the store page.
 */
package com.ixbevo.ereader;

import static com.ixbevo.ereader.AppTestUtil.dropForward;
import static com.ixbevo.ereader.AppTestUtil.idle;
import static com.ixbevo.ereader.AppTestUtil.localServer;
import static com.ixbevo.ereader.AppTestUtil.splash;
import static com.ixbevo.ereader.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.ixbevo.ereader.Common.CoreData;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PublisherServer;
import standin.StartApp;

/** The version check that MainActivity starts: the served status of this version decides the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class VersionInfoTest {

    @After
    public void tearDown() {
        dropForward();
    }

    @Test
    public void status3AsksOncePerIntervalAndStatus4InsistsAndOpensTheStorePage() throws Exception {
        // A one-element array, because the server lambda needs an effectively final reference
        // while the test switches the status from 3 to 4 between launches. Each request builds its
        // JSON from the current element.
        final String[] status = {"3"};
        // The message key and its text both carry the status, so the dialog text shows which
        // answer was read. For example, status 3 serves download-message-3 "請更新 3" and marks the
        // 1.0.0 entry with status "3".
        HttpServer versions = localServer(path -> ("{\"devices\":{\"Android\":{\"download-message-" + status[0] + "\":\"請更新 "
                + status[0] + "\",\"versions\":{\"1.0.0\":{\"status\":\"" + status[0] + "\"}}}}}").getBytes(StandardCharsets.UTF_8));
        try {
            PublisherServer.start();
            Intent toMain = splash();
            // Set before MainActivity is built, so that launch's version check goes to the local
            // server.
            CoreData.getAppJson().get(0).versionCheck = "http://localhost:" + versions.getAddress().getPort() + "/version.json";

            Robolectric.buildActivity(MainActivity.class, toMain).setup();
            waitFor(15000, () -> updates().size() == 1);  // fetched 5 s after the start
            AlertDialog later = updates().get(0);
            List<String> texts = StartApp.visibleTexts(later.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains("請更新 3") && texts.contains("下載") && texts.contains("稍後"));
            // Status 3 is optional: the dialog can be cancelled, and its negative button closes
            // it.
            assertTrue(shadowOf(later).isCancelable());
            later.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(100);
            assertFalse(later.isShowing());

            status[0] = "4";
            // The same intent again, but the server now answers with status 4.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
            idle(100);
            assertEquals(1, updates().size());  // the cached status 3 is not asked again within the interval
            waitFor(15000, () -> updates().size() == 2);
            AlertDialog update = updates().get(1);
            texts = StartApp.visibleTexts(update.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains("請更新 4") && texts.contains("下載") && !texts.contains("稍後"));
            // Status 4 offers no way out: it is not cancelable and has no "稍後" button.
            assertFalse(shadowOf(update).isCancelable());
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(100);
            // Robolectric records the started intent rather than running it, so the store link can
            // be checked here.
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.ixbevo.ereader", store.getDataString());
        } finally {
            // Stops at once, freeing the port even when an assertion has failed.
            versions.stop(0);
        }
    }

    /** The update dialogs shown so far (Play services' own, which are missing here, aside). */
    private static List<AlertDialog> updates() {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Matching on the "請更新" message prefix leaves out any other dialog shown during the
            // launch. String.valueOf turns a null message into "null", so the prefix check does
            // not throw.
            if (shown instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) shown).getMessage()).startsWith("請更新")) {
                found.add((AlertDialog) shown);
            }
        }
        return found;
    }
}
