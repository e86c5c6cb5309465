// Stand-in for Firebase Analytics: does nothing; nothing is reported anywhere.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Empty here; Firebase Analytics records the screen for later events.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    }
}
