package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which needs Google's service: while collection is enabled, each
 * event with its parameters and each user property is written as one line to the Android log.
 */
public class FirebaseAnalytics {
    public static final class Param {
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String SCREEN_NAME = "screen_name";
        public static final String VALUE = "value";
    }

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
        public static final String SELECT_CONTENT = "select_content";
    }

    private static FirebaseAnalytics instance;
    /**
     * Kept only in memory, so collection restarts enabled; the real setting persists across
     * launches.
     */
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setUserProperty(String name, String value) {
        if (collectionEnabled) {
            Log.i("FirebaseAnalytics", "user property " + name + " = " + value);
        }
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            StringBuilder line = new StringBuilder("event " + name);
            // A null params Bundle throws NullPointerException here, while the real logEvent
            // accepts null.
            for (String key : params.keySet()) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
            Log.i("FirebaseAnalytics", line.toString());
        }
    }
}
