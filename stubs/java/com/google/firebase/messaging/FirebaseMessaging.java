package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Firebase messaging's topic subscriptions: it keeps the topics this app instance
 * subscribed to.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized Set<String> getSubscribedTopics() {
        return new TreeSet<>(topics);
    }
}
