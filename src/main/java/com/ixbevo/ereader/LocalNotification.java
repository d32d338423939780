/*
 * Posts a notification under a fresh random id, which is also stored in userInfo under
 * "notificationId" and returned. userInfo travels in the intent as the "notification" extra. The
 * id is also the PendingIntent request code, so each notification gets its own PendingIntent
 * instead of one shared by intents that differ only in extras. A smallIcon of 0, or a null title
 * or message, leaves the builder's existing values.
 */
package com.ixbevo.ereader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.ixbevo.util.MathUtil;

public class LocalNotification {

    public static int post(Context context, Bundle userInfo, Intent intent, NotificationCompat.Builder notificationBuilder, int smallIcon, String title, String message) {
        int notificationId = MathUtil.randomInt(1, Integer.MAX_VALUE);

        userInfo.putInt("notificationId", notificationId);
        intent.putExtra("notification", userInfo);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, 0);

        if (smallIcon != 0) {
            notificationBuilder.setSmallIcon(smallIcon);
        }
        if (title != null) {
            notificationBuilder.setContentTitle(title);
        }
        if (message != null) {
            // The message sets both the expanded big-text style and the collapsed content text.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        if (message != null) {
            notificationBuilder.setContentText(message);
        }
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notification);

        return notificationId;
    }

}
