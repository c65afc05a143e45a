// Stand-in for Firebase Cloud Messaging: a push message and its data map. Whoever plays FCM builds
// one and hands it to the app's FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /** The sender; the stand-in has none. */
    public String getFrom() {
        return null;
    }

    public Map<String, String> getData() {
        return data;
    }
}
