/*
 * Stand-in for Google Play services location's FusedLocationProviderClient: the last location is the
 * newest last known location of Android's LocationManager providers (a test sets it through
 * Robolectric's ShadowLocationManager), or null when there is none. The task is a served
 * play-services-tasks Task, so its listeners run on the main looper after they are added.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        if (manager != null) {
            for (String provider : manager.getAllProviders()) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            }
        }
        return Tasks.forResult(newest);
    }
}
