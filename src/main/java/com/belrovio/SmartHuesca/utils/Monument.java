/*
 * Holds one monument and builds its card text on demand. getSummary is the only logic here; name
 * and description are returned as stored.
 */
package com.belrovio.SmartHuesca.utils;

/**
 * Monument in the places list: a name, an address (empty when unknown) and a description.
 */
public class Monument {

    private String name;
    private String address;
    private String description;

    public Monument(String name, String address, String description) {

        this.name = name;
        this.address = address;
        this.description = description;
    }

    public String getName() {

        return name;
    }

    public String getDescription() {

        return description;
    }

    /**
     * The card text: the address on its own line when there is one, then the description.
     */
    public String getSummary() {

        // A blank address such as "   " trims to empty and is skipped, so the card never starts
        // with an empty line.
        if (address == null || address.trim().isEmpty())
            return description;
        return address + "\n" + description;
    }

}
