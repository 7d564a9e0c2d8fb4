// Stands in for com.google.firebase.messaging.RemoteMessage: the data of a push message; gcm.n.* keys make its notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    private static boolean isNotificationKey(String key) {
        return key.startsWith("gcm.n.") || key.startsWith("gcm.notification.");
    }

    private String notificationValue(String name) {
        String value = bundle.getString("gcm.n." + name);
        return value != null ? value : bundle.getString("gcm.notification." + name);
    }

    /** The data payload: every string entry except the notification and delivery keys. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // The message_type and collapse_key entries stay in the data here; the library leaves
            // them out of getData.
            if (value instanceof String && !key.startsWith("google.") && !key.equals("from") && !isNotificationKey(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The notification part, or null when the message has none. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (isNotificationKey(key)) {
                return new Notification(notificationValue("title"), notificationValue("body"), notificationValue("android_channel_id"));
            }
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String channelId;

        Notification(String title, String body, String channelId) {
            this.title = title;
            this.body = body;
            this.channelId = channelId;
        }

        /** getBody */
        public String a() {
            return body;
        }

        /** getChannelId */
        public String b() {
            return channelId;
        }

        /** getTitle */
        public String d() {
            return title;
        }
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

        /**
         * An empty or null address is accepted here; the library's constructor throws
         * IllegalArgumentException for it.
         */
        public Builder(String to) {
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new Bundle(bundle));
        }
    }
}
