package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage: the data payload of a message, taken from the extras of
 * the MESSAGING_EVENT intent that delivers it.
 */
public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
