/*
 * Adds two bookmarks in the reader, checks that BookMarkActivity lists them by page, opens one and
 * removes the other. The reader comes from ReaderTest.openReader. Each trip to the list builds
 * BookMarkActivity from the intent that the reader started for a result, and the list's result is
 * handed back to the reader by hand with receiveResult.
 */
package com.ixbevo.ereader;

import static com.ixbevo.ereader.ReaderTest.click;
import static com.ixbevo.ereader.ReaderTest.openReader;
import static com.ixbevo.ereader.ReaderTest.pageNo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevo.ereader.Activity.ReaderActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderBookmarksTest {

    @Test
    public void bookmarksAddedInTheReaderAreListedOpenedAndRemovedOneByOne() throws Exception {
        ReaderActivity reader = openReader();
        // Four steps forward from page number 1 reach page number 5, printed P.3, since the cover
        // and inside cover come first.
        for (int i = 0; i < 4; i++) {
            reader.findViewById(R.id.reader_next).performClick();
        }
        addBookmark(reader); // P.3
        // Two steps back reach page number 3, printed P.1.
        reader.findViewById(R.id.reader_prev).performClick();
        reader.findViewById(R.id.reader_prev).performClick();
        addBookmark(reader); // P.1, stored after P.3 but listed before it

        ShadowActivity.IntentForResult toList = openBookmarks(reader);
        BookMarkActivity list = Robolectric.buildActivity(BookMarkActivity.class, toList.intent).setup().get();
        assertEquals("[P.1, P.3]", names(list).toString());
        click((ListView) list.findViewById(R.id.bm_list), "P.3");
        // Robolectric does not deliver results by itself, so the list's result code and intent go
        // to the reader as the system would send them.
        shadowOf(reader).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Page number 5 is P.3, the bookmark that was picked.
        assertEquals("5", pageNo(reader));

        // A fresh list is built for each trip, so it shows the bookmarks as they are stored now.
        list = Robolectric.buildActivity(BookMarkActivity.class, openBookmarks(reader).intent).setup().get();
        ListView bms = (ListView) list.findViewById(R.id.bm_list);
        // Row 0 is P.1, since the list is ordered by page.
        bms.getAdapter().getView(0, null, bms).findViewById(R.id.bm_remove).performClick(); // P.1
        // The removal asks for confirmation before it deletes the bookmark.
        confirm();
        list = Robolectric.buildActivity(BookMarkActivity.class, openBookmarks(reader).intent).setup().get();
        assertEquals("[P.3]", names(list).toString());
    }

    private static void addBookmark(ReaderActivity reader) {
        // The menu item opens a naming dialog, which confirm accepts.
        shadowOf(reader).clickMenuItem(R.id.reader_add_bookmark);
        confirm(); // with the default name
    }

    /** Taps OK on the dialog shown; the dialog hands the tap on through the main looper. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the looper carries out the posted tap, so the dialog's action has finished
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowActivity.IntentForResult openBookmarks(ReaderActivity reader) {
        shadowOf(reader).clickMenuItem(R.id.reader_bookmarks);
        return shadowOf(reader).getNextStartedActivityForResult();
    }

    private static List<String> names(BookMarkActivity list) {
        ListView bms = (ListView) list.findViewById(R.id.bm_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bms.getAdapter().getCount(); i++) {
            names.add(((TextView) bms.getAdapter().getView(i, null, bms).findViewById(R.id.textViewItem)).getText().toString());
        }
        return names;
    }
}
