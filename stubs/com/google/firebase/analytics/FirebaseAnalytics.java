// Stand-in for the Firebase Analytics SDK: events are dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Drops every logged event, where Firebase Analytics records it for upload.
 */
public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
    }

    public static class Param {
        public static final String VALUE = "value";
    }
}
