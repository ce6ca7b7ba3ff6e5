/*
 * Turns each incoming Firebase message into a high-priority "Nueva Alerta" system notification.
 * onMessageReceived logs the message and parses the JSON string stored under the "data" key to get
 * a notification_id. It passes that id, with the notification body, to sendAlertNotification. That
 * method builds a PendingIntent that opens NotificationsActivity with the id and posts the
 * notification on the "mainChannel" channel.
 */
package com.dornevia.jchavez17.smarttrack.Notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dornevia.jchavez17.smarttrack.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Logic to show notification
        Log.d("MESSAGE", "From: " + remoteMessage.getFrom());

        // Check if the message contains data
        if (remoteMessage.getData().size() > 0) {
            Log.d("MESSAGE", "Message data payload: " + remoteMessage.getData());
        }

        // Contains a message?
        if (remoteMessage.getNotification() != null) {
            Log.d("MESSAGE", "Message Notification Body: " + remoteMessage);
        }

        Map<String, String> params = remoteMessage.getData();
        // Any failure here is caught and printed, and no notification is shown for that message;
        // this covers a message without a notification part, malformed JSON under "data" or a
        // missing notification_id.
        try {
            Log.wtf("MESSAGE", params.toString());
            JSONObject data = new JSONObject(params.get("data"));
            String notificationId = data.getString("notification_id");
            sendAlertNotification(remoteMessage.getNotification().getBody(), notificationId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Crear y mostrar la notificacion con los datos recibidos del servidor
     */
    private void sendAlertNotification(String messageBody, String notificationId) {
        Intent intent = new Intent(this, NotificationsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notificationId", notificationId);
        // The fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its extras, so the intent always carries the latest notificationId.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel "mainChannel" is created below on devices that use notification channels.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "mainChannel")
                .setContentTitle("Nueva Alerta")
                .setSmallIcon(R.drawable.logo57)
                .setContentText(messageBody)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating a channel that already exists does not
        // change its importance, so repeating this for each message keeps the first settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("mainChannel", "Alertas", NotificationManager.IMPORTANCE_HIGH));
        }

        // The constant id 0 makes each new alert replace the one already shown instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
