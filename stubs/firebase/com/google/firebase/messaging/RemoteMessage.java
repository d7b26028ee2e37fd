// Stand-in (stubs/firebase) for Firebase Cloud Messaging's RemoteMessage: a received message and
// its notification part (title and body).
package com.google.firebase.messaging;

public class RemoteMessage {

    private final Notification notification;

    /** A message whose notification has this title and body; with both null, no notification. */
    public RemoteMessage(String title, String body) {
        notification = title != null || body != null ? new Notification(title, body) : null;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
