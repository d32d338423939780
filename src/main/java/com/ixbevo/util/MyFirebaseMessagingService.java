package com.ixbevo.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixbevo.ereader.MainActivity;
import com.ixbevo.ereader.R;

/**
 * Shows a notification for each received FCM message, taking the text from the "alert" data field.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    String content;
    private static final String TAG = "FCM Service";
    private int lastPushId =0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            // Without a data payload content keeps the previous message's text, or stays null on
            // the first message.
            content = remoteMessage.getData().get("alert") == null ? "" : remoteMessage.getData().get("alert");
        }

        sendNotification(content);
    }
    //This method is only generating push notification
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of the one shared PendingIntent, since every
        // notification uses request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT  | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.pushnotificationheader))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setPriority(1)
                .setDefaults(-1);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // lastPushId is per service instance, so ids restart at 0 when the service is recreated
        // and can replace older notifications.
        notificationManager.notify(lastPushId /* ID of notification */, notificationBuilder.build());
        lastPushId++;
    }
}
