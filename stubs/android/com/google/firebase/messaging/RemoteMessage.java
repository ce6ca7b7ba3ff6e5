// Stand-in for Firebase's RemoteMessage: a push message read from the extras of the intent that
// delivers it: "from", "gcm.notification.body" (the notification's body) and other String extras
// as data (e.g. "data" holding a JSON string).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private static final String BODY = "gcm.notification.body";
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    /** Null for a data-only message (no "gcm.notification.body" extra). */
    public Notification getNotification() {
        return extras.containsKey(BODY) ? new Notification(extras.getString(BODY)) : null;
    }

    /** Every String extra but "from" and the "gcm."/"google." ones. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Unlike Firebase's, this keeps "collapse_key" and "message_type" extras in the data.
            if (value instanceof String && !key.equals("from")
                    && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
