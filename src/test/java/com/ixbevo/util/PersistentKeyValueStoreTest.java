/*
 * Tests PersistentKeyValueStore's key paths, which combine '/' for map keys with [n] for list
 * indexes. Also checks that saves on another thread succeed while puts go on at the same time.
 */
package com.ixbevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixbevo.ereader.AppTestUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored key paths, lists included, and the saves in the background. */
@RunWith(RobolectricTestRunner.class)
public class PersistentKeyValueStoreTest {

    @After
    public void dropForwarder() {
        AppTestUtil.dropForward();
    }

    @Test
    public void keyPathsReachIntoLists() {
        // No file is given, since this test never saves.
        PersistentKeyValueStore store = new PersistentKeyValueStore(null, null);
        store.put("shelf", new ArrayList<>(Collections.singletonList(new HashMap<>())));
        store.put("shelf[1]", MapUtil.toMap("title", "Annual"));  // one past the end: appended
        // An index followed by a slash reaches a field inside a list element.
        store.put("shelf[0]/title", "Investing");

        assertEquals(2, store.getList("shelf").size());
        assertEquals("Investing", store.getString("shelf[0]/title", null));
        assertEquals("Annual", store.getString("shelf[1]/title", null));
        // removeKeys works on the raw values map with '/' as its separator, so the same path form
        // removes a nested key.
        MapUtil.removeKeys(store.getValues(), "/", "shelf[1]/title");
        assertNull(store.getString("shelf[1]/title", null));
    }

    @Test
    public void putsWhileASaveRunsInTheBackgroundLeaveTheSaveWhole() throws Exception {
        final PersistentKeyValueStore store = new PersistentKeyValueStore(new File(RuntimeEnvironment.getApplication().getFilesDir(), "store.json"), null);
        final List<Exception> errors = new ArrayList<>();
        Thread saver = new Thread(() -> {
            // Stops at the first failed save, so the error recorded is that save's lastError.
            for (int i = 0; i < 20 && errors.isEmpty(); i++) {
                if (!store.save()) {
                    errors.add(store.lastError);
                }
            }
        });
        saver.start();
        // Puts go on only while the saver runs, capped at 100000 so the loop ends even if the
        // saver does not.
        for (int i = 0; saver.isAlive() && i < 100000; i++) {
            store.put("key" + i, i);
        }
        saver.join();

        // Comparing with an empty list prints any recorded errors when the assertion fails.
        assertEquals(Collections.emptyList(), errors);
    }
}
