/*
 * Value holder for one car park, set once in the constructor. getFreeSpots returns the stored
 * count unchanged, so callers must check for the negative case themselves.
 */
package com.belrovio.SmartHuesca.utils;

/**
 * Parking in the places list: a name, its address as the description, the map URL and the number
 * of free spots, negative when unknown.
 */
public class Park {

    private String name;
    private String description;
    private String url;
    private int freeSpots;

    public Park(String name, String description, String url, int freeSpots) {

        this.name = name;
        this.description = description;
        this.url = url;
        this.freeSpots = freeSpots;
    }

    public String getName() {

        return name;
    }

    public String getDescription() {

        return description;
    }

    public String getUrl() {

        return url;
    }

    public int getFreeSpots() {

        return freeSpots;
    }

}
