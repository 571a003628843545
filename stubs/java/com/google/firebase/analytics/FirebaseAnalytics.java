package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (not served for the support library, and Google's servers are not
 * reachable): events are written to the log.
 */
public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params);
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }
}
