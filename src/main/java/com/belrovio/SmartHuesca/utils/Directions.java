/*
 * Immutable-by-convention value for one green space: the constructor stores the three strings and
 * the getters return them as stored, with no checks on null or format.
 */
package com.belrovio.SmartHuesca.utils;

/**
 * Green space in the places list: a name, an optional description and the map URL its button
 * opens.
 */
public class Directions {

    private String name;
    private String description;
    private String url;

    public Directions(String name, String description, String url) {

        this.name = name;
        this.description = description;
        this.url = url;
    }

    public String getName() {

        return name;
    }

    public String getDescription() {

        // Null hides the description line.
        return description;
    }

    public String getUrl() {

        return url;
    }

}
