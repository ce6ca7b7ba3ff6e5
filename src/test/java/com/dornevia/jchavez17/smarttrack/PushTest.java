/*
 * Robolectric tests for push handling. One feeds a Firebase messaging intent into
 * MyFirebaseMessagingService and inspects the notification it posts. The other toggles the stored
 * is_logged_in flag around token refreshes: refreshToken replaces the instance ID, runs
 * MyFirebaseInstanceIDService and waits with settle(), and fcmTokenOnServer reads the stored token
 * under the server lock, so the two compare what the device got with what the server kept.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dornevia.jchavez17.smarttrack.Notifications.MyFirebaseInstanceIDService;
import com.dornevia.jchavez17.smarttrack.Notifications.MyFirebaseMessagingService;
import com.dornevia.jchavez17.smarttrack.Notifications.NotificationsActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    /**
     * The intent carries the extras a Firebase message arrives with. The body becomes the
     * notification text, and the notification_id in the data JSON must reach the tap intent as the
     * notificationId extra, here 7.
     */
    @Test
    public void aPushBecomesANotificationThatOpensItsAlert() {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "1234567890")
                .putExtra("gcm.notification.body", "Exceso de velocidad: Tractocamión 04")
                .putExtra("data", "{\"notification_id\":\"7\"}");
        // create() then startCommand delivers the intent as if the system had started the service
        // for one message.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The channel must both be named on the notification and exist on the manager.
        assertEquals("mainChannel", shown.getChannelId());
        assertNotNull(manager.getNotificationChannel("mainChannel"));
        assertEquals("Exceso de velocidad: Tractocamión 04", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("7", opens.getStringExtra("notificationId"));
    }

    @Test
    public void aRefreshedTokenIsSentOnlyWhileLoggedIn() throws Exception {
        // logIn runs first so a session exists; afterwards only the flag changes between the two
        // refreshes, which makes it the deciding condition.
        logIn("demo", "demo123");
        // A stored token whose session flag is off: the refresh must not be sent.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("is_logged_in", false).commit();
        String first = refreshToken();
        // The server must still hold an older token, so it differs from the one just issued.
        assertNotEquals(first, fcmTokenOnServer());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("is_logged_in", true).commit();
        String second = refreshToken();
        assertEquals(second, fcmTokenOnServer());
    }

    private static String refreshToken() throws Exception {
        // Deleting the instance ID first lets getToken hand out a new token, so the two refreshes
        // can be told apart.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        settle();
        return token;
    }

    private static String fcmTokenOnServer() {
        synchronized (server) {
            // Reads the fcm_token of the first user in the server state; getAsString fails if that
            // key is missing.
            JsonObject demo = server.state().getAsJsonArray("users").get(0).getAsJsonObject();
            return demo.get("fcm_token").getAsString();
        }
    }
}
