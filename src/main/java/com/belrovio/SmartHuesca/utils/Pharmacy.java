/*
 * Built empty, filled through setters, then shown through toString. Only address and phone have
 * getters, so name and locality are reached only through the text that toString builds.
 */
package com.belrovio.SmartHuesca.utils;

/**
 * Pharmacy on duty, filled field by field from the pharmacies page. It is cached as JSON, so the
 * field names are a stored format and the fields stay plain Strings.
 */
public class Pharmacy {

    private String name;
    private String address;
    private String phone;
    private String locality;

    public void setName(String name) {

        this.name = name;
    }

    public String getAddress() {

        return address;
    }

    public void setAddress(String address) {

        this.address = address;
    }

    public String getPhone() {

        return phone;
    }

    public void setPhone(String phone) {

        this.phone = phone;
    }

    public void setLocality(String locality) {

        this.locality = locality;
    }

    /**
     * The text shown to the user: name, address, phone and locality, one per line.
     */
    @Override
    public String toString() {

        // String concatenation writes an unset field as the word null, e.g. a pharmacy whose phone
        // was never set shows null on its third line.
        return name + "\n" + address + "\n" + phone + "\n" + locality;
    }

}
