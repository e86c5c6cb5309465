package com.belrovio.SmartHuesca.utils;

/**
 * Read-only record of an alert at a stop. Every field is set once in the constructor and only
 * exposed through getters.
 */
@SuppressWarnings("unused")
public class ServiceAlert {

    private String stopId;
    private String stopName;
    private String description;
    private String status;
    private long timestamp;
    private com.google.firebase.database.DatabaseReference reference;

    /**
     * The argument order is stopId, timestamp, description, stopName, status, reference.
     * Description and stopName are both Strings, so swapping them still compiles.
     */
    @SuppressWarnings("unused")
    public ServiceAlert(String stopId, long timestamp, String description, String stopName, String status, com.google.firebase.database.DatabaseReference reference) {

        this.stopId = stopId;
        this.stopName = stopName;
        this.description = description;
        this.timestamp = timestamp;
        this.reference = reference;
        this.status = status;
    }


    public String getStopId() {

        return stopId;
    }

    public String getStopName() {

        return stopName;
    }

    public com.google.firebase.database.DatabaseReference getReference() {

        return reference;
    }

    public String getDescription() {

        return description;
    }

    public long getTimestamp() {

        return timestamp;
    }

    public String getStatus() {

        return status;
    }

}
