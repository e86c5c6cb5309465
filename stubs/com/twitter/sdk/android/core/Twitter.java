/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core.Twitter): a plain stand-in; initialize does
 * nothing.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    private Twitter() {
    }

    public static void initialize(Context context) {
    }
}
