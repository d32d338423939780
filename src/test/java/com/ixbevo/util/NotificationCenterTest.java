/*
 * Checks that NotificationCenter keeps calling observers correctly when they remove themselves and
 * add others in the middle of a post.
 */
package com.ixbevo.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NotificationCenterTest {

    @Test
    public void observersMayRemoveThemselvesAndAddOthersWhileCalled() {
        final NotificationCenter center = new NotificationCenter();
        final List<String> called = new ArrayList<>();
        final NotificationCenter.NotificationObserver late = (name, obj, userInfo) -> called.add("late");
        // This observer logs, removes itself from the name being posted and registers late under
        // that name. So each name sees it only on its first post, and sees late from the next post
        // on.
        NotificationCenter.NotificationObserver once = new NotificationCenter.NotificationObserver() {
            @Override
            public boolean observeNotification(String name, Object obj, Object userInfo) {
                called.add("once");
                center.removeObserver(this, name);
                center.addStrongObserver(name, late);
                return false;
            }
        };
        center.addStrongObserver("shared", once);
        center.addStrongObserver("shared", (name, obj, userInfo) -> called.add("always"));
        center.addStrongObserver("alone", once);

        center.postNotification("shared", null, null);
        center.postNotification("shared", null, null);
        center.postNotification("alone", null, null);
        center.postNotification("alone", null, null);

        // Trace: the first "shared" post calls once, then always, and late (added during that
        // post) is not called. The second "shared" post calls always, then late. The first "alone"
        // post calls once, and the second calls late.
        assertEquals(Arrays.asList("once", "always", "always", "late", "once", "late"), called);
    }
}
