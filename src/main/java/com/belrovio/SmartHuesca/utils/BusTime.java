/*
 * Plain value holder whose three private fields are written only by the constructor, so every
 * getter returns exactly what was passed in; no parsing, padding or validation of the time happens
 * here.
 */
package com.belrovio.SmartHuesca.utils;

/**
 * One row of a stop's timetable: the line number, the departure time as an "HH:mm" string and the
 * direction label. Every field is set once in the constructor.
 */
public class BusTime {

    private int line;
    private String time;
    private String direction;

    /**
     * The time is kept exactly as given, so an empty or unparseable string reaches the comparator
     * that sorts the timetable unchanged.
     */
    public BusTime(int line, String time, String direction) {

        this.line = line;
        this.time = time;
        this.direction = direction;
    }

    public int getLine() {

        return line;
    }

    public String getTime() {

        return time;
    }

    public String getDirection() {

        return direction;
    }

}
