package com.belrovio.SmartHuesca.utils;

import android.content.Context;

import com.gberti.SmartHuesca.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class BusTimes {

    private final int offset = 0;
    private final int limit = 20;
    SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private HashMap<String, String> line1Times;
    private HashMap<String, String> line2Times;
    private HashMap<String, String> line3Times;
    /**
     * Replaced by the "ruta" list of the latest line-3 lookup; empty until then.
     */
    private ArrayList<String> routes = new ArrayList<>();
    private Context context;


    public BusTimes(Context context) {

        timeFormat = new SimpleDateFormat("HH:mm");
        line1Times = null;
        line2Times = null;
        line3Times = null;
        this.context = context;
    }

    /**
     * Builds the stop-to-offset map for a line at most once; other line numbers are ignored.
     * stops[i] pairs with offsets[i], so both arrays need the same order, and offsets needs at least
     * as many entries. A repeated stop name keeps its last offset.
     */
    private void loadTimes(int line) {
        String[] offsets;
        String[] stops;
        switch (line) {
            case 1:
                if (line1Times == null) {
                    offsets = context.getResources().getStringArray(R.array.tiemposC1_array);
                    stops = context.getResources().getStringArray(R.array.paradasC1_array);
                    line1Times = new HashMap<>();
                    for (int i = 0; i < stops.length; i++) {
                        line1Times.put(stops[i], offsets[i]);
                    }
                }
                break;
            case 2:
                if (line2Times == null) {
                    offsets = context.getResources().getStringArray(R.array.tiemposC2_array);
                    stops = context.getResources().getStringArray(R.array.paradasC2_array);
                    line2Times = new HashMap<>();
                    for (int i = 0; i < stops.length; i++) {
                        line2Times.put(stops[i], offsets[i]);
                    }
                }
                break;
        }
    }

    private void setRoutes(ArrayList<String> routes) {
        this.routes = routes;
    }

    private String nextServiceTime(int line) {

        String result = "";

        // Each boundary is today's date plus the HH:mm text, parsed in the default time zone.
        String today = dateFormat.format(new Date(System.currentTimeMillis()));
        long now = System.currentTimeMillis();
        long limit = 0;

        String firstService;

        switch (line) {
            case 1:
                firstService = "07:10";
                result = firstService;
                try {
                    limit = dateTimeFormat.parse(today + " " + firstService).getTime();
                } catch (ParseException e) {
                }
                if (now < limit) return result;

                // End of the period that started at the previous departure
                firstService = "09:50";
                try {
                    limit = dateTimeFormat.parse(today + " " + firstService).getTime();
                } catch (ParseException e) {
                }
                if (now < limit) return result;

                firstService = "12:00";
                result = firstService;
                try {
                    limit = dateTimeFormat.parse(today + " " + firstService).getTime();
                } catch (ParseException e) {
                }
                if (now < limit) return result;

                // End of the period that started at the previous departure
                firstService = "17:40";
                try {
                    limit = dateTimeFormat.parse(today + " " + firstService).getTime();
                } catch (ParseException e) {
                }
                if (now < limit) return result;

                return "Sin servicio";
            case 2:
                firstService = "07:20";
                result = firstService;
                try {
                    limit = dateTimeFormat.parse(today + " " + firstService).getTime();
                } catch (ParseException e) {
                }
                if (now < limit) return result;

                // End of the period that started at the previous departure
                firstService = "09:40";
                try {
                    limit = dateTimeFormat.parse(today + " " + firstService).getTime();
                } catch (ParseException e) {
                }
                if (now < limit) return result;

                firstService = "11:50";
                result = firstService;
                try {
                    limit = dateTimeFormat.parse(today + " " + firstService).getTime();
                } catch (ParseException e) {
                }
                if (now < limit) return result;

                // End of the period that started at the previous departure
                firstService = "17:50";
                try {
                    limit = dateTimeFormat.parse(today + " " + firstService).getTime();
                } catch (ParseException e) {
                }
                if (now < limit) return result;

                return "Sin servicio";
            default:
                return result;
        }
    }

    /**
     * Hands back whichever cached map the line has, which is null until loaded; any line outside 1
     * to 3 gives null.
     */
    private HashMap<String, String> getTimesMap(int line) {
        switch (line) {
            case 1:
                return line1Times;
            case 2:
                return line2Times;
            case 3:
                return line3Times;
            default:
                return null;
        }
    }

    public long getNextArrival(String stop, int line) {

        long arrival = 0L;

        long now = System.currentTimeMillis();
        if (line == 1) {
            loadTimes(line);
            // An unknown stop gives null here and skips straight to the final return of 0.
            String time = (getTimesMap(line) != null ? getTimesMap(line).get(stop) : "");
            if (time != null) {
                // The offset is in whole minutes; for example "7" gives 420,000 ms.
                long delay = Integer.parseInt(time) * 60 * 1000;

                try {
                    //Calculo la hora de salida teorica
                    String today = dateFormat.format(new Date(System.currentTimeMillis()));
                    String startTime = nextServiceTime(line);
                    // Matches the "Sin servicio" text from nextServiceTime, ignoring case.
                    if (startTime.equalsIgnoreCase("Sin Servicio")) return -1L;
                    long departure = dateTimeFormat.parse(today + " " + startTime).getTime();
                    // The loop below moves forward one 20-minute turn at a time until the arrival
                    // is no longer in the past. With departure 07:10, offset 7 and now 08:00, it
                    // goes 07:17, 07:37, 07:57 and returns 08:17.
                    arrival = departure + delay;

                    //Calculo el siguiente turno
                    while (arrival < now) {
                        arrival += 20 * 60 * 1000;
                    }
                    return arrival;
                } catch (ParseException e) {
                }
            }
        }

        if (line == 2) {
            // leo el HashMap con los horarios
            loadTimes(line);

            String time = (getTimesMap(line) != null ? getTimesMap(line).get(stop) : "");
            if (time != null) {
                long delay = Integer.parseInt(time) * 60 * 1000;

                try {
                    // Calculo la hora de salida teorica
                    String today = dateFormat.format(new Date(System.currentTimeMillis()));
                    String startTime = nextServiceTime(line);
                    if (startTime.equalsIgnoreCase("Sin Servicio"))
                        return -1L;
                    long departure = dateTimeFormat.parse(today + " " + startTime).getTime();
                    arrival = departure + delay;

                    // Calculo el siguiente turno
                    while (arrival < now) {
                        arrival += 20 * 60 * 1000;

                    }
                    return arrival;
                } catch (ParseException e) {
                }
            }
        }

        if (line == 3) {
            Buses3 buses3 = new Buses3();
            try {
                // The returned map supplies "horaPrevista", a time of day that is joined to
                // today's date below, and "ruta", which must be an ArrayList of Strings because of
                // the unchecked cast.
                Map<String, Object> stopInfo = buses3.getNextDeparture(stop);

                String nextArrival = null;
                if (stopInfo.get("horaPrevista") != null)
                    nextArrival = stopInfo.get("horaPrevista").toString();
                if (stopInfo.get("ruta") != null)
                    this.setRoutes((ArrayList<String>) stopInfo.get("ruta"));


                String today = dateFormat.format(new Date(System.currentTimeMillis()));
                // A value that does not parse as HH:mm ends in the catch, so the method returns 0
                // rather than -1.
                if (nextArrival != null)
                    return dateTimeFormat.parse(today + " " + nextArrival).getTime();
                return -1;
            } catch (ParseException e) {
            }
        }

        return 0L;
    }
}
