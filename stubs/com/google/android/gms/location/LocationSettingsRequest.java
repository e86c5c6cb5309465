/*
 * Stand-in for Google Play services location's LocationSettingsRequest and its Builder: the location
 * requests a settings check is asked for.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {

    private final List<LocationRequest> locationRequests;

    private LocationSettingsRequest(List<LocationRequest> locationRequests) {
        this.locationRequests = Collections.unmodifiableList(new ArrayList<>(locationRequests));
    }

    public static final class Builder {

        private final List<LocationRequest> locationRequests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            locationRequests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(locationRequests);
        }
    }
}
