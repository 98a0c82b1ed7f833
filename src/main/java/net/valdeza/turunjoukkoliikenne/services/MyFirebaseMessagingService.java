/*
 * Shows incoming Firebase Cloud Messaging notification payloads as local system notifications that
 * open the app's start screen when tapped. onMessageReceived passes the payload's title and body
 * to showNotification. showNotification builds the tap intent, makes sure the notification channel
 * exists on Android 8.0 and later, and then posts the notification. Messages without a
 * notification payload produce nothing.
 */
package net.valdeza.turunjoukkoliikenne.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;

/**
 * Custom FCM service
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Notificationin näyttäminen
     *
     * @param body body
     * @param title title
     */
    private void showNotification(String title, String body) {
        Intent i = new Intent(this, AppStartActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT makes the tap intent usable only once, and
        // FLAG_IMMUTABLE stops the receiving side from altering it.
        PendingIntent intent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = "fcm_default_channel";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(body)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(intent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. On those versions a notification whose channel was
        // never created is not shown, while older versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "General", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        // Because the id is always 0, each new message replaces the notification already on screen
        // instead of adding another one.
        manager.notify(0, notificationBuilder.build());
    }

    /**
     * FCM vastaanotettu
     * @param message info
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Data-only messages have no notification part, so they are dropped here without any
        // notification being shown.
        if (message.getNotification() != null) {
            showNotification(message.getNotification().getTitle(), message.getNotification().getBody());
        }
    }

    /**
     * Refreshed token
     * @param token token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        new StringBuilder().append("Refreshed token: ").append(token);
    }
}
