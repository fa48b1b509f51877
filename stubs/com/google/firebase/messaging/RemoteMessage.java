// Stand-in for the Firebase Cloud Messaging SDK's message: the sender, the data payload and the notification.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private String from;
    private Map<String, String> data = new HashMap<>();
    private Notification notification;

    /**
     * Always null here, since nothing sets from, while a message delivered by FCM carries its
     * sender or topic.
     */
    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private String body;

        public String getBody() {
            return body;
        }
    }
}
