/*
 * Stand-in for Google Play services location's LocationSettingsResponse: the result of a successful
 * settings check; the app uses it only as a type.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
