// Stand-in for Firebase Cloud Messaging: no messages arrive here; subscribing does nothing.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /**
     * The topic is ignored here; Firebase Messaging throws IllegalArgumentException for a
     * malformed topic name.
     */
    public Task<Void> subscribeToTopic(String topic) {
        return MainThread.task(() -> null);
    }
}
