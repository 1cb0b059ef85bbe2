package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for Firebase Cloud Messaging's topic subscriptions: the topics this device is
 * subscribed to are kept in memory. A topic name outside [a-zA-Z0-9-_.~%]{1,900} is refused with an
 * IllegalArgumentException, as Firebase refuses it.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    public final Set<String> topics = Collections.synchronizedSet(new HashSet<String>());

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Immediate and void here; Firebase returns a Task that finishes later.
     */
    public void subscribeToTopic(String topic) {
        topics.add(checked(topic));
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(checked(topic));
    }

    private static String checked(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        return topic;
    }
}
