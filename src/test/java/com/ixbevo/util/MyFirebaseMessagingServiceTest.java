/*
 * Sends MyFirebaseMessagingService two data messages that carry an "alert" entry, then checks the
 * notifications it posts. There must be one notification per message, titled with the app's
 * pushnotificationheader string and showing the alert text. Tapping one must open MainActivity
 * with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.ixbevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.ixbevo.ereader.MainActivity;
import com.ixbevo.ereader.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void alertBecomesNotificationThatOpensMainActivity() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Only the data payload's alert entry is set.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("alert", "New issue").build());
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("alert", "Sale").build());

        Application app = RuntimeEnvironment.getApplication();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, posted.size());  // the second message does not replace the first
        // notification ids are random, so the manager's order is not the order of arrival
        Notification n = "New issue".equals(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()) ? posted.get(0) : posted.get(1);
        assertEquals(app.getString(R.string.pushnotificationheader), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New issue", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent gives the intent the PendingIntent was built from, so its target and
        // flags can be checked.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Tested with a mask, because other flags may be set as well.
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
