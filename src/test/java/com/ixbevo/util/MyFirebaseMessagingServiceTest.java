package com.ixbevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ixbevo.ereader.AppTestUtil;
import com.ixbevo.ereader.MainActivity;
import com.ixbevo.ereader.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @After
    public void dropForwarder() {
        AppTestUtil.dropForward();
    }

    @Test
    public void alertBecomesNotificationThatOpensMainActivity() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("alert", "New issue").build());
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("alert", "Sale").build());

        Application app = RuntimeEnvironment.getApplication();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, posted.size());  // the second message does not replace the first
        // notification ids are random, so the manager's order is not the order of arrival
        Notification n = "New issue".equals(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()) ? posted.get(0) : posted.get(1);
        assertEquals(app.getString(R.string.pushnotificationheader), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New issue", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void messageWithoutDataShowsItsNotificationText() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("alert", "New issue").build());
        Bundle notificationOnly = new Bundle();  // as FCM hands over a message with a notification payload alone
        notificationOnly.putString("gcm.n.e", "1");
        notificationOnly.putString("gcm.n.body", "Sale ends today");
        service.onMessageReceived(new RemoteMessage(notificationOnly));

        Set<String> shown = new HashSet<>();
        for (Notification n : shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertEquals(new HashSet<>(Arrays.asList("New issue", "Sale ends today")), shown);
    }
}
