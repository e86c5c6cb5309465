package com.belrovio.SmartHuesca.fragments2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.BarcodeActivity;
import com.belrovio.SmartHuesca.adapters.StopAdapter;
import com.belrovio.SmartHuesca.fragments.BusLineSheet;
import com.belrovio.SmartHuesca.utils.AppUtils;
import com.belrovio.SmartHuesca.utils.BusTime;
import com.belrovio.SmartHuesca.utils.BusTimes;
import com.belrovio.SmartHuesca.utils.Buses3;
import com.gberti.SmartHuesca.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class StopFragment extends Fragment implements View.OnClickListener {

    Activity activity;
    Context context;
    private LinearLayout stopsLayout;
    private CardView cardLine1, cardLine2, cardLine3;
    private TextView addressLine1, addressLine2, addressLine3, timeLine1, timeLine2, timeLine3;
    private CardView bottomSheetCard;
    private BottomSheetBehavior bottomSheet;
    private RecyclerView timesList;
    private AutoCompleteTextView stopInput;
    /**
     * Ordered stop names for each line; a stop's position in its array picks the direction shown
     * for it.
     */
    private String[] stopsLine1, stopsLine2, stopsLine3;
    private String dirNorth, dirEast, dirWest, dirSouth;
    /**
     * Shown flags hold each card's visibility after the last search; the Active flags are scratch
     * values set during one showStop call and cleared at its end.
     */
    private boolean line1Shown, line2Shown, line3Shown;
    private boolean line1Active, line2Active, line3Active;
    private ArrayList<String> selectedTimes = new ArrayList<>();
    /**
     * "mm" is used to print a duration's minutes and "HH:mm" to parse and print timetable times.
     */
    private SimpleDateFormat minutesFormat, hourFormat;
    /**
     * Passed to startActivityForResult for the scanner and matched again in onActivityResult.
     */
    private int barcodeRequestCode = 2002;
    String lastQuery = "";

    public StopFragment() {
        minutesFormat = new SimpleDateFormat("mm");
        hourFormat = new SimpleDateFormat("HH:mm");
    }

    /**
     * Builds a new BusTimes for each call; callers treat a result of -1 as no upcoming bus.
     */
    private long fetchArrival(String idParada, int lineNumber) {
        return new BusTimes(context).getNextArrival(idParada, lineNumber);
    }

    private void showStop(String idParada) {
        String direccionEscrita = "";

        // BUSCAR EN CENTRO 1
        for (int i = 0; i < stopsLine1.length; i++) {
            if (stopsLine1[i].equalsIgnoreCase(idParada)) {
                line1Active = true;
                if (i < 6)
                    direccionEscrita = getString(R.string.string_direccion2p) + dirNorth;
                else if (i < 15)
                    direccionEscrita = getString(R.string.string_direccion2p) + dirEast;
                else if (i < 22)
                    direccionEscrita = getString(R.string.string_direccion2p) + dirSouth;
                else
                    direccionEscrita = getString(R.string.string_direccion2p) + dirWest;

                addressLine1.setText(direccionEscrita);
                long tiempo = fetchArrival(stopsLine1[i].trim(), 1);
                if (tiempo != -1) {
                    // The Date holds the time left in milliseconds: a bus 7 minutes away gives
                    // 420000 ms, which prints as "07". A bus exactly 60 minutes away passes the
                    // check and prints "00" in a whole-hour time zone.
                    Date arrival = new Date(tiempo - System.currentTimeMillis());
                    // As for line 3, "mm" drops the hours, so a bus more than an hour away shows
                    // as no service.
                    if (arrival.getTime() <= AppUtils.hoursToMillis(1)) {
                        String arrivalString = minutesFormat.format(arrival);
                        timeLine1.setText(getString(R.string.string_quedan) + arrivalString + getString(R.string.string_minutos));
                    } else {
                        timeLine1.setText(getString(R.string.string_sinservicio));
                    }
                } else {
                    timeLine1.setText(getString(R.string.string_sinservicio));
                }
            }
        }

        for (int i = 0; i < stopsLine2.length; i++) {
            if (stopsLine2[i].equalsIgnoreCase(idParada)) {
                line2Active = true;
                if (i < 6)
                    direccionEscrita = getString(R.string.string_direccion2p) + dirSouth;
                else if (i < 13)
                    direccionEscrita = getString(R.string.string_direccion2p) + dirEast;
                else if (i < 22)
                    direccionEscrita = getString(R.string.string_direccion2p) + dirNorth;
                else
                    direccionEscrita = getString(R.string.string_direccion2p) + dirWest;

                addressLine2.setText(direccionEscrita);
                long tiempo = fetchArrival(stopsLine2[i].trim(), 2);
                if (tiempo != -1) {
                    Date arrival = new Date(tiempo - System.currentTimeMillis());
                    if (arrival.getTime() <= AppUtils.hoursToMillis(1)) {
                        String arrivalString = minutesFormat.format(arrival);
                        timeLine2.setText(getString(R.string.string_quedan) + arrivalString + getString(R.string.string_minutos));
                    } else {
                        timeLine2.setText(getString(R.string.string_sinservicio));
                    }
                } else {
                    timeLine2.setText(getString(R.string.string_sinservicio));
                }
            }
        }
        for (int i = 0; i < stopsLine3.length; i++) {
            if (stopsLine3[i].equalsIgnoreCase(idParada)) {
                line3Active = true;
                // Quitamos los 5 primeros caracteres del idParada para recoger el tiempo
                long tiempo = fetchArrival(idParada.substring(5), 3);
                // Dependiendo de la posicion la direccion es distinta
                if (i == stopsLine3.length - 1) { // Si es la ultima parada de la linea
                    direccionEscrita = getString(R.string.string_direccion2p) + stopsLine3[0];
                } else {
                    direccionEscrita = getString(R.string.string_direccion2p) + stopsLine3[i + 1];
                }

                addressLine3.setText(direccionEscrita);
                if (tiempo != -1) {
                    Date arrival = new Date(tiempo - System.currentTimeMillis());
                    if (arrival.getTime() <= AppUtils.hoursToMillis(1)) {
                        String arrivalString = minutesFormat.format(arrival);
                        timeLine3.setText(getString(R.string.string_quedan) + arrivalString + getString(R.string.string_minutos));
                    } else {
                        timeLine3.setText(getString(R.string.string_sinservicio));
                    }

                } else {
                    timeLine3.setText(getString(R.string.string_sinservicio));

                }
            }
        }


        Calendar cal = new GregorianCalendar();
        if (cal.get(Calendar.MONTH) == Calendar.JULY || cal.get(Calendar.MONTH) == Calendar.AUGUST) // No muestra nada en julio y agosto
        {
            line1Active = false;
            line2Active = false;
        }

        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            line1Active = false;
            line2Active = false;
        }
        // Starting the transition before the visibility changes makes those changes animate.
        TransitionManager.beginDelayedTransition(stopsLayout, new androidx.transition.AutoTransition());
        if (line1Active) {
            // Each card is set visible only when it was not already shown, and hidden when its
            // line is inactive.
            if (!line1Shown) {
                cardLine1.setVisibility(View.VISIBLE);
            }
        } else {
            cardLine1.setVisibility(View.GONE);
        }
        if (line2Active) {
            if (!line2Shown) {
                cardLine2.setVisibility(View.VISIBLE);
            }
        } else {
            cardLine2.setVisibility(View.GONE);
        }
        if (line3Active) {
            if (!line3Shown) {
                cardLine3.setVisibility(View.VISIBLE);
            }
        } else {
            cardLine3.setVisibility(View.GONE);
        }

        // Remember what is now shown, then clear the Active flags so the next call starts without
        // stale matches.
        line1Shown = line1Active;
        line2Shown = line2Active;
        line3Shown = line3Active;


        line1Active = false;
        line2Active = false;
        line3Active = false;


        new Thread(new Runnable() {
            @Override
            public void run() {
                // A local list that shadows the field of the same name; it collects rows from
                // every shown line before sorting.
                List<BusTime> selectedTimes = new ArrayList<>();

                // BUSCAR EN CENTRO 1
                if (line1Shown) {
                    // Reads the same stop array as stopsLine1; tiempos holds the minute offset
                    // from the line's departure to each stop, at the same index as the stop.
                    List<String> paradas = Arrays.asList(getResources().getStringArray(R.array.paradasC1_array));
                    String[] tiempos = getResources().getStringArray(R.array.tiemposC1_array);
                    for (String parada : paradas) {
                        if (parada.trim().equalsIgnoreCase(idParada)) {
                            // indexOf returns the first equal entry, so this is the position of
                            // the first entry with this exact text.
                            int position = paradas.indexOf(parada);
                            String[] busSchedule = getResources().getStringArray(R.array.salidasC1_array);
                            for (String horarios : Arrays.asList(busSchedule)) {
                                Date date = null;
                                Date futureDate;
                                String dateString = "";
                                try {
                                    date = hourFormat.parse(horarios);
                                    // Each departure plus the stop's offset gives the passing
                                    // time, so departure "08:00" with offset "12" gives "08:12".
                                    // If the departure fails to parse, the row is still added with
                                    // an empty time.
                                    futureDate = new Date(date.getTime() + AppUtils.minutesToMillis(Long.valueOf(tiempos[position])));
                                    dateString = hourFormat.format(futureDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if (position < 6) {
                                    selectedTimes.add(new BusTime(1, dateString, dirNorth));
                                } else if (position < 15) {
                                    selectedTimes.add(new BusTime(1, dateString, dirEast));
                                } else if (position < 22) {
                                    selectedTimes.add(new BusTime(1, dateString, dirSouth));
                                } else {
                                    selectedTimes.add(new BusTime(1, dateString, dirWest));
                                }
                            }
                            // Only the first matching stop is used.
                            break;
                        }
                    }
                }

                // BUSCAR EN CENTRO 2
                if (line2Shown) {
                    List<String> paradas = Arrays.asList(getResources().getStringArray(R.array.paradasC2_array));
                    String[] tiempos = getResources().getStringArray(R.array.tiemposC2_array);
                    for (String parada : paradas) {
                        if (parada.trim().equalsIgnoreCase(idParada)) {
                            int position = paradas.indexOf(parada);
                            String[] busSchedule = getResources().getStringArray(R.array.salidasC2_array);
                            for (String horarios : Arrays.asList(busSchedule)) {
                                Date date = null;
                                Date futureDate;
                                String dateString = "";
                                try {
                                    date = hourFormat.parse(horarios);
                                    futureDate = new Date(date.getTime() + AppUtils.minutesToMillis(Long.valueOf(tiempos[position])));
                                    dateString = hourFormat.format(futureDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if (position < 6) {
                                    selectedTimes.add(new BusTime(2, dateString, dirSouth));
                                } else if (position < 13) {
                                    selectedTimes.add(new BusTime(2, dateString, dirEast));
                                } else if (position < 22) {
                                    selectedTimes.add(new BusTime(2, dateString, dirNorth));
                                } else {
                                    selectedTimes.add(new BusTime(2, dateString, dirWest));
                                }
                            }
                            break;
                        }
                    }
                }

                if (line3Shown) {
                    String stopId = idParada.substring(5);
                    // The enum constant is named by the day type followed by the normalized stop
                    // name; valueOf throws IllegalArgumentException when no constant has that
                    // name.
                    List<String> busSchedule = Arrays.asList(Buses3.Paradas.valueOf(AppUtils.getDayType() + AppUtils.normalizeName(stopId)).getStopTimes());
                    for (String i : busSchedule) {
                        int position = busSchedule.indexOf(i);
                        // "99:99" entries are skipped but still count toward positions. Directions
                        // by position are 0–8 north, 9–21 east, 22–29 south, 30 and up west.
                        // indexOf returns the first occurrence, so a repeated time takes the
                        // direction of its first position.
                        if (!i.equalsIgnoreCase("99:99")) {
                            if (position < 9) {
                                selectedTimes.add(new BusTime(3, i, dirNorth));
                            } else if (position < 22) {
                                selectedTimes.add(new BusTime(3, i, dirEast));
                            } else if (position < 30) {
                                selectedTimes.add(new BusTime(3, i, dirSouth));
                            } else {
                                selectedTimes.add(new BusTime(3, i, dirWest));
                            }
                        }
                    }
                }
                // Uses the activity cached in onCreateView; when it is null the list is not
                // updated.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rows are sorted by parsed HH:mm. When a time fails to parse, such as
                            // an empty one, its value stays 0; if t1 fails, t2 also stays 0 and
                            // the pair compares equal.
                            Collections.sort(selectedTimes, new Comparator<BusTime>() {
                                public int compareTimes(BusTime t1, BusTime t2) {
                                    long firstTime = 0, secondTime = 0;
                                    try {
                                        firstTime = hourFormat.parse(t1.getTime()).getTime();
                                        secondTime = hourFormat.parse(t2.getTime()).getTime();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    if (firstTime < secondTime)
                                        return -1;
                                    else if (firstTime > secondTime)
                                        return 1;
                                    else
                                        return 0;
                                }

                                @Override
                                public int compare(BusTime t1, BusTime t2) {
                                    return compareTimes(t1, t2);
                                }
                            });
                            // A new adapter and layout manager are set on every search, replacing
                            // the previous list.
                            StopAdapter adapter = new StopAdapter(selectedTimes, context);
                            timesList.setLayoutManager(new LinearLayoutManager(context));
                            timesList.setAdapter(adapter);
                        }
                    });
                }
            }
        }).run();


    }

    /**
     * res must be a stop code of one or more digits. Only a one-digit code is padded ("7" becomes
     * "07"; "07" stays). Listed codes from 31 to 50 are remapped, such as "50" to "03" and "44"
     * to "10"; others, like "34", pass unchanged.
     */
    private void selectStop(String res) {
        // Collapsed, the sheet shows the times list in its peek state.
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        res = res.length() == 1 ? "0" + res : res; // Rellena con un cero los ids de un digito
        switch (res) {
            case "50":
                res = "03";
                break;
            case "49":
                res = "04";
                break;
            case "48":
                res = "05";
                break;
            case "47":
                res = "06";
                break;
            case "46":
                res = "07";
                break;
            case "45":
                res = "08";
                break;
            case "44":
                res = "10";
                break;
            case "43":
                res = "11";
                break;
            case "42":
                res = "12";
                break;
            case "41":
                res = "14";
                break;
            case "40":
                res = "15";
                break;
            case "39":
                res = "16";
                break;
            case "38":
                res = "17";
                break;
            case "37":
                res = "18";
                break;
            case "36":
                res = "19";
                break;
            case "35":
                res = "20";
                break;
            case "33":
                res = "23";
                break;
            case "32":
                res = "24";
                break;
            case "31":
                res = "25";
                break;
        }

        String[] stopArray = getResources().getStringArray(R.array.todasLasParadas);

        for (String stop : stopArray) {
            // The first stop name in the array that begins with the code wins, so "46" becomes
            // "07" and matches the first entry starting with "07". If nothing matches, the input
            // and the cards stay unchanged.
            if (stop.startsWith(res)) {
                stopInput.setText(stop);
                showStop(stop);
                break;
            }
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful scan for this request is used; the stop code comes back in the
        // "numeroP" extra.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == barcodeRequestCode) {
                selectStop(data.getStringExtra("numeroP"));
            }

        }

    }

    @Override
    public void onClick(View view) {
        BusLineSheet busLineSheet = new BusLineSheet();
        Bundle args = new Bundle();
        // Each route button passes its line number, 1 to 3, to the sheet under "numero_linea"; any
        // other view id leaves the arguments empty.
        switch (view.getId()) {
            case R.id.botonRutaC1:
                args.putInt("numero_linea", 1);
                break;

            case R.id.botonRutaC2:
                args.putInt("numero_linea", 2);
                break;

            case R.id.botonRutaC3:
                args.putInt("numero_linea", 3);
                break;
        }
        busLineSheet.setArguments(args);
        // The same tag is used for all three lines.
        busLineSheet.show(getFragmentManager(), "DialogC2");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_parada, container, false);
        // Cached for the timetable runnable and the adapter, which use these fields rather than
        // calling getActivity() or getContext() again.
        activity = getActivity();
        context = getContext();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        stopsLayout = v.findViewById(R.id.linearParadas);
        Button b1, b2, b3;
        b1 = v.findViewById(R.id.botonRutaC1);
        b1.setOnClickListener(this);
        b2 = v.findViewById(R.id.botonRutaC2);
        b2.setOnClickListener(this);
        b3 = v.findViewById(R.id.botonRutaC3);
        b3.setOnClickListener(this);

        ImageButton botonBuscar = v.findViewById(R.id.btnBuscar);
        ImageButton botonQR = v.findViewById(R.id.btnStopQR);

        cardLine1 = v.findViewById(R.id.tarjetaC1);
        cardLine2 = v.findViewById(R.id.tarjetaC2);
        cardLine3 = v.findViewById(R.id.tarjetaC3);
        addressLine1 = v.findViewById(R.id.direccionC1);
        addressLine2 = v.findViewById(R.id.direccionC2);
        addressLine3 = v.findViewById(R.id.direccionC3);
        timeLine1 = v.findViewById(R.id.tiempoC1);
        timeLine2 = v.findViewById(R.id.tiempoC2);
        timeLine3 = v.findViewById(R.id.tiempoC3);

        timesList = v.findViewById(R.id.rvParadaTiempos);

        // END MAIN CARDS

        bottomSheetCard = v.findViewById(R.id.bottomBusList);
        // Hidden until a stop is chosen; each search path collapses it so it becomes visible.
        bottomSheet = BottomSheetBehavior.from(bottomSheetCard);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        // These arrays and direction strings must be set before any showStop call; the argument
        // check at the end of this method relies on that order.
        stopsLine1 = getResources().getStringArray(R.array.paradasC1_array);
        stopsLine2 = getResources().getStringArray(R.array.paradasC2_array);
        stopsLine3 = getResources().getStringArray(R.array.paradasC3lab_array);
        dirNorth = getString(R.string.dirNorte);
        dirSouth = getString(R.string.dirSur);
        dirEast = getString(R.string.dirEste);
        dirWest = getString(R.string.dirOeste);

        // Cards start hidden, matching the initial false Shown flags.
        cardLine1.setVisibility(View.GONE);
        cardLine2.setVisibility(View.GONE);
        cardLine3.setVisibility(View.GONE);

        stopInput = v.findViewById(R.id.autoCompletarParada);
        String[] todasLasParadas = getResources().getStringArray(R.array.todasLasParadas);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, todasLasParadas);
        stopInput.setAdapter(adapter);

        stopInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the trimmed text the suggestion put in the field, not the clicked
                // position, and then runs the same steps as the search button.
                String selectedParada = stopInput.getText().toString().trim();
                stopInput.setSelected(false);
                imm.hideSoftInputFromWindow(stopInput.getWindowToken(), 0);
                showStop(selectedParada);
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        botonBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String selectedParada = stopInput.getText().toString().trim();
                stopInput.setSelected(false);
                imm.hideSoftInputFromWindow(stopInput.getWindowToken(), 0);
                showStop(selectedParada);
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        botonQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), BarcodeActivity.class);
                i.putExtra("tipo", "parada");
                startActivityForResult(i, barcodeRequestCode);
            }
        });


        // Tapping the sheet switches between expanded and collapsed; from any other state it
        // expands.
        bottomSheetCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // An "id" argument opens the fragment on that stop; this runs last so that all views and
        // arrays are ready.
        if (getArguments() != null) {
            if (getArguments().getString("id") != null) {
                selectStop(getArguments().getString("id"));
            }
        }

        return v;
    }
}
