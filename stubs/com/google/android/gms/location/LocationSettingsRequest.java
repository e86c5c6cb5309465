/*
 * Stand-in for Google Play services location's LocationSettingsRequest and its Builder: the settings
 * check does not look at the location requests, so they are not kept.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
