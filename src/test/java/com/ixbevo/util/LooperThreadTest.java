/*
 * Checks that a LooperThread told to quit before it starts ends on its own. The 5 s join limit
 * keeps the test from hanging if it does not.
 */
package com.ixbevo.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The background thread that runs its own looper. */
@RunWith(RobolectricTestRunner.class)
public class LooperThreadTest {

    @Test
    public void aThreadQuitBeforeItRunsEnds() throws Exception {
        LooperThread thread = new LooperThread();
        thread.quit();
        thread.start();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
