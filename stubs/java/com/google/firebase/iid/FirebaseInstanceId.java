package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (Google's servers are not reachable here): one token per
 * app instance, made on first use.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token = null;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
        }
        return token;
    }
}
