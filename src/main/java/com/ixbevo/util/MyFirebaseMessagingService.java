package com.ixbevo.util;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixbevo.ereader.LocalNotification;
import com.ixbevo.ereader.MainActivity;
import com.ixbevo.ereader.R;

import java.util.Map;

/**
 * Shows a notification for each received FCM message, taking the text from the "alert" data field,
 * or from the notification payload's body when the message has no data payload.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    String content;
    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The data fields ("alert", and "issueID" to verify receipts) reach MainActivity.handlePush.
        Bundle userInfo = new Bundle();
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                userInfo.putString(entry.getKey(), entry.getValue());
            }
            content = remoteMessage.getData().get("alert") == null ? "" : remoteMessage.getData().get("alert");
        } else {
            // A message without a data payload carries its text in its notification payload.
            content = remoteMessage.getNotification() == null ? null : remoteMessage.getNotification().getBody();
        }

        sendNotification(content, userInfo);
    }
    //This method is only generating push notification
    private void sendNotification(String messageBody, Bundle userInfo) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        // LocalNotification puts userInfo in the intent as its "notification" bundle, with the
        // notification's id, and posts the notification.
        LocalNotification.post(this, userInfo, intent, notificationBuilder, R.drawable.ic_launcher,
                getResources().getString(R.string.pushnotificationheader), messageBody);
    }
}
