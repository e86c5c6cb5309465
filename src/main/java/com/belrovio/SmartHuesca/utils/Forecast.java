/*
 * Value holder for one forecast day, filled once by the constructor and read through getters. No
 * field is checked, so the two-line maxMin text and the icon URL come back exactly as they were
 * passed.
 */
package com.belrovio.SmartHuesca.utils;

/**
 * One day of the weather forecast: the day label, the maximum and minimum on two lines, the icon
 * URL and the rain in millimetres.
 */
public class Forecast {

    private String day;
    private String maxMin;
    private String icon;
    private double rain;

    public Forecast(String day, String maxMin, String icon, double rain) {

        this.day = day;
        this.maxMin = maxMin;
        this.icon = icon;
        this.rain = rain;
    }

    public String getDay() {

        return day;
    }

    public String getMaxMin() {

        return maxMin;
    }

    public String getIcon() {

        return icon;
    }

    public Double getRain() {

        // Boxed from a primitive, so never null.
        return rain;
    }

}
