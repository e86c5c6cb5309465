/*
 * Holds one film's name and its list of showtime strings, and can be passed through a Parcel
 * between Android components.
 */
package com.belrovio.SmartHuesca.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CinemaShowtimes implements Parcelable {

    public static final Creator<CinemaShowtimes> CREATOR = new Creator<CinemaShowtimes>() {
        @Override
        public CinemaShowtimes createFromParcel(Parcel source) {

            return new CinemaShowtimes(source);
        }

        @Override
        public CinemaShowtimes[] newArray(int size) {

            return new CinemaShowtimes[size];
        }
    };
    private List<String> times;
    private String name;

    @SuppressWarnings("unused")
    public CinemaShowtimes() {

    }

    /**
     * Reads the name and then the list, the same order writeToParcel writes them; changing one
     * order without the other mixes up the fields.
     */
    private CinemaShowtimes(Parcel in) {

        name = in.readString();
        times = in.createStringArrayList();
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public List<String> getTimes() {

        // Null until the first addTime, and stays null after a Parcel round trip, because a null
        // list is written and read back as null.
        return times;
    }

    public void addTime(String time) {

        if (times == null)
            times = new ArrayList<>();
        times.add(time);

    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.name);
        dest.writeStringList(this.times);

    }
}
