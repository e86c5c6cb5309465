/*
 * Describes one event or meetup, both for display and for the saved favourites list. The getters
 * expose the fields exactly as the constructor stored them. equals and hashCode decide identity
 * from path and title only, so times, price, acts and votes never affect matching.
 */
package com.belrovio.SmartHuesca.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Event or meetup shown in the event lists. Favourites are saved to and read back from JSON with
 * Gson, so the field names are a stored format and the collection fields are declared with the
 * concrete types the readers cast to.
 */
public class Event {

    private String title;
    private String description;
    private String place;
    private String buyUrl;
    private long startTime;
    private long endDate;
    private float price;
    private ArrayList<HashMap<String, String>> acts;
    private HashMap<String, String> votes;
    private String path;

    /**
     * Times are epoch milliseconds. Meetups pass null for buyUrl, acts, votes and path, and -1 as
     * the price.
     */
    public Event(String title, String description, String place, String buyUrl, long startTime, long endDate, float price, ArrayList<HashMap<String, String>> acts, HashMap<String, String> votes, String path) {

        this.title = title;
        this.description = description;
        this.place = place;
        this.buyUrl = buyUrl;
        this.startTime = startTime;
        this.endDate = endDate;
        this.price = price;
        this.acts = acts;
        this.votes = votes;
        this.path = path;
    }

    public String getTitle() {

        return title;
    }

    public String getDescription() {

        return description;
    }

    public String getPlace() {

        return place;
    }

    public String getBuyUrl() {

        return buyUrl;
    }

    public long getStartTime() {

        // Primitive, so the comparators can compare start times with ==.
        return startTime;
    }

    public long getEndDate() {

        return endDate;
    }

    public float getPrice() {

        return price;
    }

    public ArrayList<HashMap<String, String>> getActs() {

        return acts;
    }

    public HashMap<String, String> getVotes() {

        return votes;
    }

    public String getPath() {

        return path;
    }

    /**
     * Value equality on path and title, so an event read back from the saved JSON equals the one
     * bound in the list and the favourite toggle removes it instead of adding a copy.
     */
    @Override
    public boolean equals(Object o) {

        // The same reference is equal without any field comparison.
        if (this == o)
            return true;
        // instanceof is false for null, so equals(null) returns false here without a separate null
        // check.
        if (!(o instanceof Event))
            return false;
        Event other = (Event) o;
        // Null-aware on both fields: two events with a null path and the same title are equal,
        // e.g. two meetups with the same title, since meetups pass null as the path.
        return (path == null ? other.path == null : path.equals(other.path))
                && (title == null ? other.title == null : title.equals(other.title));
    }

    @Override
    public int hashCode() {

        // Combines the same two fields that equals compares, so equal events always hash alike; a
        // null field counts as 0, e.g. a null path with title "A" hashes to "A".hashCode().
        return 31 * (path == null ? 0 : path.hashCode()) + (title == null ? 0 : title.hashCode());
    }

}
