// Stand-in for Firebase Cloud Messaging: no messages arrive here; the subscribed topics are kept.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** Stand-in only: the topics subscribed to so far. */
    public synchronized Set<String> getSubscribedTopics() {
        return new LinkedHashSet<>(topics);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return MainThread.task(() -> null);
    }
}
