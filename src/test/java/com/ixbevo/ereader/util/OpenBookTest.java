/*
 * Checks that UI.openBook returns false and starts no activity for two cases: a book owned but not
 * downloaded, and a book that is not on the shelf.
 */
package com.ixbevo.ereader.util;

import static com.ixbevo.ereader.AppTestUtil.own;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {

    @Test
    public void openBookRefusesABookThatIsNotReadyToRead() {
        // Only B002 is made owned, so B009 covers the "not on the shelf" case.
        own("B002");
        Activity host = Robolectric.setupActivity(Activity.class);
        assertFalse(UI.openBook(host, "B002")); // owned, not downloaded
        assertFalse(UI.openBook(host, "B009")); // not on the shelf
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
