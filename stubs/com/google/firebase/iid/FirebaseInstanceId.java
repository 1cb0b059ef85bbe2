package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase instance id tokens: one token per sender and scope, made on first request
 * and kept in memory until deleted.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final Map<String, String> tokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never throws or blocks here; Firebase fetches the token over the network.
     */
    public synchronized String getToken(String senderId, String scope) throws IOException {
        String key = senderId + "/" + scope;
        if (!tokens.containsKey(key)) {
            tokens.put(key, UUID.randomUUID().toString().replace("-", ""));
        }
        return tokens.get(key);
    }

    public synchronized void deleteToken(String senderId, String scope) throws IOException {
        tokens.remove(senderId + "/" + scope);
    }
}
