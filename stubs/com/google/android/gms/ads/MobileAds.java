/*
 * Stand-in for Google Mobile Ads (AdMob) MobileAds: a plain stand-in with no ad server behind it.
 * initialize does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
