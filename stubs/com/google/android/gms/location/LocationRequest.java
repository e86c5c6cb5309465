/*
 * Stand-in for Google Play services location's LocationRequest: the app only feeds it to a settings
 * check, which does not look at it, so the priority and intervals are not kept; no updates are ever
 * requested.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
