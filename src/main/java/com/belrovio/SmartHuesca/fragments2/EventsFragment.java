/*
 * Shows two lists that the user switches between with a bottom navigation bar: a cinema listing
 * and the upcoming events stored under the Firebase "eventos" node. The cinema listing is loaded
 * on a worker thread. It is cached in the "Cartelera" shared preferences together with the day it
 * was saved, so a fetch happens at most once per day while that cache holds. Events arrive through
 * a value listener that rebuilds the shared events list in place on each change. onCreateView
 * starts both loads and builds the views, and onDestroyView detaches the listener.
 */
package com.belrovio.SmartHuesca.fragments2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.adapters.EventAdapter;
import com.belrovio.SmartHuesca.adapters.MovieAdapter;
import com.belrovio.SmartHuesca.utils.AppUtils;
import com.belrovio.SmartHuesca.utils.CinemaShowtimes;
import com.belrovio.SmartHuesca.utils.Event;
import com.gberti.SmartHuesca.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class EventsFragment extends Fragment {
    /**
     * Assigned in onCreateView and read from the worker thread in loadMovies so results can be
     * posted back to the main thread.
     */
    Activity activity;
    private RecyclerView eventList;
    private EventAdapter eventAdapter;
    private RecyclerView movieList;
    private SharedPreferences prefs = null;
    /**
     * Written by the worker thread and read later by the runnable it posts to the main thread.
     */
    private ArrayList<CinemaShowtimes> movies = null;
    private AppUtils movieService = null;
    private Context context;
    /**
     * Day-only pattern, so two saves on the same calendar day produce equal strings and the cache
     * counts as fresh.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private ValueEventListener eventsListener;
    private DatabaseReference database = FirebaseDatabase.getInstance().getReference();
    private DatabaseReference eventsRef = database.child("eventos");

    /**
     * The same list instance is handed to EventAdapter, so it must be cleared and refilled rather
     * than reassigned.
     */
    private List<Event> events = new ArrayList<>();

    /**
     * Tries today's cached listing first, otherwise fetches and caches it, then installs a
     * MovieAdapter on the main thread; context and activity must already be set because the thread
     * reads both.
     */
    private void loadMovies() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                String fechaActual = dateFormat.format(new java.util.Date(System.currentTimeMillis()));
                String lastUpdate, pelisDB;
                prefs = context.getSharedPreferences("Cartelera", Context.MODE_PRIVATE);
                // A listing held from an earlier call may be from another day.
                movies = null;

                try {
                    if (prefs != null) {
                        // Holds the day string written alongside the listing on the last
                        // successful fetch.
                        lastUpdate = prefs.getString("UltimaModificacionCartelera", null);
                        //Obtener las pelis guardadas
                        if (lastUpdate != null && lastUpdate.equals(fechaActual)) {
                            pelisDB = prefs.getString("Cartelera", null);
                            if (pelisDB != null && pelisDB.trim().length() > 0) {
                                // A TypeToken is needed because the generic element type is erased
                                // at runtime and Gson could not otherwise build CinemaShowtimes
                                // items.
                                movies = gson.fromJson(pelisDB, new TypeToken<ArrayList<CinemaShowtimes>>() {
                                }.getType());
                            }
                        }
                    }
                    // Without today's cached listing, it is fetched.
                    if (movies == null) {
                        movieService = new AppUtils();
                        // The fetch runs here on the worker thread, keeping it off the main
                        // thread.
                        movies = movieService.fetchCinemaListings();
                        if (movies != null) {
                            // Writing the listing and its date together is what lets the next call
                            // on the same day take the cache branch.
                            SharedPreferences.Editor editor = prefs.edit();
                            //guardar pelis
                            editor.putString("Cartelera", gson.toJson(movies));
                            editor.putString("UltimaModificacionCartelera", fechaActual);
                            // commit writes synchronously, which is acceptable since this runs off
                            // the main thread.
                            editor.commit();
                        }
                    }

                } catch (Exception e) {

                }

                // Views may only be touched on the main thread, so the adapter is installed
                // through runOnUiThread.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (movies != null) {
                                movieList.setAdapter(new MovieAdapter(movies, activity));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Rebuilds the events list from a full snapshot of "eventos", keeping only entries whose end
     * time is still ahead, ordered by start time.
     */
    private void loadEvents(DataSnapshot dataSnapshot) {
        // Each snapshot holds every event, so clearing first avoids duplicating entries seen in
        // earlier callbacks.
        events.clear();
        // Both fecha and fecha-fin must match this pattern with a time part; a date-only value
        // fails to parse and the entry is skipped.
        SimpleDateFormat formatoDF = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        for (DataSnapshot ds : dataSnapshot.getChildren()) {
            // Each child is expected to be a keyed object, which Firebase returns as a map.
            HashMap<String, Object> entrada = (HashMap<String, Object>) ds.getValue();

            if (entrada != null) {

                // A missing nombre, descripcion or lugar becomes empty and a missing precio -1 (no
                // price shown); a missing fecha or fecha-fin reads "null", which drops the entry
                // in the try below.
                String nombre = entrada.get("nombre") != null ? entrada.get("nombre").toString() : "";
                String descripcion = entrada.get("descripcion") != null ? entrada.get("descripcion").toString() : "";
                String direccion = entrada.get("lugar") != null ? entrada.get("lugar").toString() : "";

                String fechaIni = String.valueOf(entrada.get("fecha"));
                String fechaFin = String.valueOf(entrada.get("fecha-fin"));
                // Left null when the event has no web field.
                String web = (String) entrada.get("web");
                float precio = entrada.get("precio") != null ? Float.parseFloat(entrada.get("precio").toString()) : -1f;
                ArrayList<HashMap<String, String>> grupos = new ArrayList<>();

                // Groups are read only when stored as a list; any other shape leaves the list
                // empty.
                if (entrada.get("grupo") instanceof ArrayList) {
                    ArrayList<HashMap<String, String>> grupos_bd = (ArrayList<HashMap<String, String>>) entrada.get("grupo");

                    for (HashMap<String, String> m : grupos_bd) {
                        grupos.add(m);
                    }
                }
                HashMap<String, String> mValores = new HashMap<>();

                // Every child of valores becomes a key-to-string pair, for example a child "a"
                // with value "b" gives a→b.
                for (DataSnapshot dsValor : ds.child("valores").getChildren()) {
                    mValores.put(dsValor.getKey(), (String) dsValor.getValue());
                }
                try {
                    Long timestamp = formatoDF.parse(fechaFin).getTime();

                    // Solo se muestran los eventos que aún no han terminado
                    if (timestamp > System.currentTimeMillis()) {
                        // The path "eventos/<key>" identifies the event's node, so the adapter can
                        // refer back to it.
                        events.add(new Event(nombre,
                                descripcion, direccion,
                                web,
                                formatoDF.parse(fechaIni).getTime(), formatoDF.parse(fechaFin).getTime(), precio, grupos, mValores,
                                "eventos/" + ds.getKey()));
                    }
                } catch (Exception e) {
                }

            }
        }
        // Ascending by start time: starts of 2000 and 1000 are ordered 1000 then 2000, and equal
        // starts compare as 0.
        Collections.sort(events, new Comparator<Event>() {
            public int compareEvents(Event ev1, Event
                    ev2) {
                if (ev1.getStartTime() == ev2.getStartTime()) {
                    return 0;
                }
                if (ev1.getStartTime() < ev2.getStartTime()) {
                    return -1;
                } else {
                    return 1;
                }
            }

            @Override
            public int compare(Event o1, Event o2) {
                return compareEvents(o1, o2);
            }
        });
        // Firebase delivers value callbacks on the main thread, so the adapter can be notified
        // directly here.
        eventAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_eventos, container, false);
        context = getContext();

        activity = getActivity();

        // Started before the views exist; the worker reads movieList only when its result is
        // posted back.
        loadMovies();
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_eventos);
        // keepSynced on the root keeps the whole database's local copy current, so events can be
        // served from cache.
        database.keepSynced(true);
        eventsListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                loadEvents(dataSnapshot);

            }

            // Cancellation is ignored, so the list keeps whatever the last snapshot produced.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        movieList = (RecyclerView) rootView.findViewById(R.id.rv_pelis);
        activity.setTitle(getString(R.string.string_tit_cartelera));
        // The cinema tab is shown first, matching the title set just above.
        movieList.setVisibility(View.VISIBLE);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        movieList.setLayoutManager(llm);

        eventList = (RecyclerView) rootView.findViewById(R.id.rvEventos);
        LinearLayoutManager llm_actividades = new LinearLayoutManager(context);
        eventList.setLayoutManager(llm_actividades);
        // Hidden until the events tab is chosen in the bottom bar.
        eventList.setVisibility(View.GONE);
        // The current user may be null when nobody is signed in; the adapter receives it as is.
        eventAdapter = new EventAdapter(events, ((AppCompatActivity) activity).getSupportFragmentManager(), FirebaseAuth.getInstance().getCurrentUser(), context, false);

        eventList.setAdapter(eventAdapter);

        // This pairs with the removal in onDestroyView, so updates go on while the view exists.
        eventsRef.addValueEventListener(eventsListener);

        BottomNavigationView navBar = (BottomNavigationView) rootView.findViewById(R.id.navbar_eventos);
        // Each tab hides one list, shows the other and sets the matching title.
        navBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case R.id.action_cartelera:
                        eventList.setVisibility(View.GONE);
                        movieList.setVisibility(View.VISIBLE);
                        activity.setTitle(getString(R.string.string_tit_cartelera));
                        break;

                    case R.id.action_eventos:
                        movieList.setVisibility(View.GONE);
                        eventList.setVisibility(View.VISIBLE);
                        activity.setTitle(getString(R.string.string_titeventos));
                        break;
                    default:
                        // Returning false leaves an unknown item unselected.
                        return false;
                }
                return true;
            }
        });
        return rootView;
    }


    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Without this the listener would keep calling loadEvents after the view and its adapter
        // are gone.
        eventsRef.removeEventListener(eventsListener);
    }
}
