/*
 * Lists the "comercios" Firestore collection in a two-column staggered grid, optionally sorted by
 * distance from the device, and filters it by tag chips and by the toolbar search text.
 * onCreateView picks the path. With the "buscarloc" preference on and fine-location permission
 * granted, requestLocationUpdates checks the location settings, fetchLastLocation reads a fix and
 * loadBusinessesNearby sorts by distance; otherwise loadBusinesses keeps the query order. On
 * success, both loaders replace the shared businesses list and adapter, then setupTagChips builds
 * chips whose checks feed filterByTags. onQueryTextChange and filterByTags both work on businesses
 * and push a new subset to the adapter.
 */
package com.belrovio.SmartHuesca.fragments2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.belrovio.SmartHuesca.adapters.CommerceAdapter;
import com.crashlytics.android.answers.SearchEvent;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BusinessListFragment extends Fragment implements SearchView.OnQueryTextListener{

    /**
     * Each loader replaces this once its query returns; the one from onCreateView serves only
     * until then.
     */
    private CommerceAdapter adapter;
    private Context context;
    private Activity activity;
    private List<DocumentSnapshot> businesses = new ArrayList<>();
    private Location userLocation;
    private FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private com.google.firebase.firestore.CollectionReference businessesRef = firestore.collection("comercios");
    private MenuItem searchItem;
    private com.google.android.gms.location.FusedLocationProviderClient userLocationClient;
    private RecyclerView recycler;
    private ChipGroup tagChips;
    /**
     * Holds the chip texts currently checked; the chip listeners and filterByTags share it.
     */
    private Set<String> selectedTags = new HashSet<>();

    /**
     * Returns a TreeMap that iterates highest relevance first, so keySet() yields businesses
     * ranked by match count.
     */
    private static Map<DocumentSnapshot, Integer> sortByValueDesc(Map<DocumentSnapshot, Integer> map)
    {
        //Ordena de mayor a menor
        Comparator<DocumentSnapshot> comp = new Comparator<DocumentSnapshot>() {

            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b)
            {
                // Compares b against a so larger counts come first. With a=1 and b=3 the result is
                // positive, which puts the business with 3 ahead.
                int cmp1 = map.get(b).compareTo(map.get(a));
                if(cmp1 != 0) {
                    return cmp1;
                }else{
                    // Ties return 1 rather than 0, so two businesses with equal counts never count
                    // as the same key and putAll keeps both. Their relative order then depends on
                    // the HashMap's iteration order.
                    return 1;
                }
            }
        };


        //Lo guarda en un mapa ordenado de mayor a menor y lo devolvemos
        Map<DocumentSnapshot, Integer> sorted = new TreeMap<>(comp);
        sorted.putAll(map);

        return sorted;
    }

    /**
     * Permission lint is suppressed because the settings check that leads here is only started
     * from onCreateView, after the fine-location permission check passes.
     */
    @SuppressLint("MissingPermission")
    private void fetchLastLocation(){
        if(activity != null) {
            userLocationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A null last location, as when no recent fix is cached, falls back to the
                    // unsorted load.
                    if(location != null) {
                        loadBusinessesNearby(location);
                    } else{
                        loadBusinesses();
                    }
                }
            });
        }
    }

    /**
     * Gathers every tag used by any business into one set, so each tag gets a single chip however
     * many businesses share it. Chip order follows HashSet iteration, not the data.
     */
    private void setupTagChips() {
        Set<String> tags = new HashSet<>();
        for(DocumentSnapshot business: businesses) {
            if(business.get("tags") != null) {
                // The "tags" field is cast to a list of strings; a business without one adds
                // nothing.
                tags.addAll((ArrayList<String>) business.get("tags"));
            }
        }

        // A tag given as an argument gets only its checked chip, even when it also appears on a
        // business.
        if(getArguments() != null && getArguments().getStringArray("tag") != null) {
            for(String tag: getArguments().getStringArray("tag")) {
                if(tag != null) {
                    selectedTags.add(tag);
                    tags.remove(tag);

                    com.google.android.material.chip.Chip tagChip = new com.google.android.material.chip.Chip(context, null, R.style.Widget_MaterialComponents_Chip_Filter);
                    tagChip.setClickable(true);
                    tagChip.setCheckable(true);
                    // The chip is checked before its listener is attached, so this setChecked does
                    // not trigger filterByTags; the filter runs once at the end of this method
                    // instead.
                    tagChip.setChecked(true);
                    tagChip.setText(tag);
                    tagChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // The chip's own text is the key, so checking and unchecking a chip
                            // add and remove the same string in selectedTags.
                            if(isChecked) {
                                selectedTags.add(compoundButton.getText().toString());
                            } else{
                                selectedTags.remove(compoundButton.getText().toString());
                            }

                            filterByTags(selectedTags);
                        }
                    });

                    tagChips.addView(tagChip);
                }
            }
        }

        for(String tag: tags) {
            com.google.android.material.chip.Chip tagChip = new com.google.android.material.chip.Chip(context, null, R.style.Widget_MaterialComponents_Chip_Filter);
            tagChip.setClickable(true);
            tagChip.setCheckable(true);
            tagChip.setText(tag);
            tagChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if(isChecked) {
                        selectedTags.add(compoundButton.getText().toString());
                    } else{
                        selectedTags.remove(compoundButton.getText().toString());
                    }

                    filterByTags(selectedTags);
                }
            });

            tagChips.addView(tagChip);
        }

        // Runs once here so that preselected argument tags filter the list as soon as it loads;
        // with none selected, the full list is shown.
        filterByTags(selectedTags);
    }

    /**
     * Scores each business by how many of its fields each filter hits and shows only those scoring
     * above zero, best first. An empty filter set shows every business instead.
     */
    private void filterByTags(Set<String> filters) {
        Map<DocumentSnapshot, Integer> results = new HashMap<>();

        for(DocumentSnapshot business: businesses) {
            int relevance = 0;

            // Lowercased, and non-ASCII chars are removed without NFD, so accented letters vanish:
            // "café" becomes "caf". Filters get the same steps before these three fields.
            String name = business.getString("nombre").toLowerCase().replaceAll("[^\\p{ASCII}]", "");
            String type = business.getString("tipo").toLowerCase().replaceAll("[^\\p{ASCII}]", "");
            String address = business.getString("direccion").toLowerCase().replaceAll("[^\\p{ASCII}]", "");

            // The tags stay as raw strings and are compared with the unnormalised filter below.
            List<String> tags = (ArrayList<String>)business.get("tags");

            // Each filter adds up to 4 points. With filters {"bar"}, a business named "Bar Sol" of
            // type "bar" with tag "bar" scores 3 and ranks ahead of one that matches only its
            // address and scores 1.
            for(String filter: filters) {
                String text = filter.toLowerCase().replaceAll("[^\\p{ASCII}]", "");
                if (name.contains(text)) {
                    relevance++;
                }
                if (type.contains(text)) {
                    relevance++;
                }
                if (address.contains(text)) {
                    relevance++;
                }
                // This check is exact and case-sensitive, so a filter matches only a tag spelled
                // the same way. Chips built from the data's own tags line up with it.
                if (tags != null && tags.contains(filter)) {
                    relevance++;
                }
            }

            if(relevance > 0) {
                results.put(business, relevance);
            }
        }

        // With filters, a business matching none of them is left out; without filters, the loaded
        // list is shown in its loaded order.
        if(filters.size() > 0) {
            adapter.setCommerces(new ArrayList<>(sortByValueDesc(results).keySet()));
        } else{
            adapter.setCommerces(businesses);
        }
    }

    /**
     * Checks the device location settings against this request before reading the last location. A
     * resolvable failure shows the system prompt, and an OK result re-reads the location in
     * onActivityResult. Any other failure loads the list unsorted.
     */
    private void requestLocationUpdates() {
        // Balanced-power accuracy and these intervals only go into the settings check; nothing
        // here requests updates with this request.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(60000L);
        mLocationRequest.setFastestInterval(300000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        // Without an attached activity, neither branch runs and the adapter set in onCreateView
        // stays in place.
        if(activity != null) {
            com.google.android.gms.location.LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build()).addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    fetchLastLocation();
                }
            }).addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // The prompt is started from this fragment so that its onActivityResult gets
                    // the answer. Without a prompt the list loads unsorted.
                    if (e instanceof ResolvableApiException) {
                        try {
                            startIntentSenderForResult(((ResolvableApiException) e).getResolution().getIntentSender(), 2006, null, 0, 0, 0, null);
                            return;
                        } catch (IntentSender.SendIntentException sendEx) {
                        }
                    }
                    loadBusinesses();
                }
            });
        }
    }

    private void loadBusinesses() {
        // Reads the whole collection once; a failed read leaves the current list and adapter
        // unchanged.
        businessesRef.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if(task.isSuccessful()) {
                    businesses = new ArrayList<>();
                    businesses.addAll(task.getResult().getDocuments());

                    adapter = new CommerceAdapter(businesses, context, userLocation, false);
                    recycler.setAdapter(adapter);

                    setupTagChips();
                }
            }
        });
    }

    private void loadBusinessesNearby(final Location origin) {
        businessesRef.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if(task.isSuccessful()) {
                    businesses = new ArrayList<>();
                    businesses.addAll(task.getResult().getDocuments());

                    // Sorts nearest first by Location.distanceTo, in metres from origin to each
                    // "geopunto". Businesses without a point go after all located ones, and two
                    // without one compare equal. For example, 120 m against 800 m returns -1, so
                    // the 120 m business comes first.
                    Collections.sort(businesses, new Comparator<DocumentSnapshot>() {
                        @Override
                        public int compare(DocumentSnapshot o1, DocumentSnapshot o2) {
                            GeoPoint o1Position = o1.getGeoPoint("geopunto");
                            GeoPoint o2Position = o2.getGeoPoint("geopunto");

                            // Each comparison builds throwaway Location objects from the GeoPoint
                            // coordinates and computes up to four distances per call.
                            return (o1Position != null && o2Position != null) && (origin != null) ? (origin.distanceTo(new Location(""){{
                                setLatitude(o1Position.getLatitude());
                                setLongitude(o1Position.getLongitude());
                            }}) == origin.distanceTo(new Location(""){{
                                setLatitude(o2Position.getLatitude());
                                setLongitude(o2Position.getLongitude());
                            }}) ? 0 : origin.distanceTo(new Location(""){{
                                setLatitude(o1Position.getLatitude());
                                setLongitude(o1Position.getLongitude());
                            }}) < origin.distanceTo(new Location(""){{
                                setLatitude(o2Position.getLatitude());
                                setLongitude(o2Position.getLongitude());
                            }}) ? -1 : 1) : o1Position != null && o2Position == null ? -1 : o1Position == null && o2Position != null ? 1 : 0;
                        }
                    });

                    adapter = new CommerceAdapter(businesses, context, origin, false);
                    recycler.setAdapter(adapter);

                    setupTagChips();
                }
            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Only logs the submitted query to Answers; returning false lets the SearchView carry on
        // with its default submit handling.
        com.crashlytics.android.answers.Answers.getInstance().logSearch(new SearchEvent().putQuery(query));
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // NFD splits accents into separate marks, which the ASCII filter then drops, so "Café"
        // becomes "cafe". The same steps run on each field below, so both sides compare alike.
        final String q = Normalizer.normalize(newText.toLowerCase(), Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");

        // An empty query matches every business, since any string contains "", so clearing the
        // search restores the whole list.
        ArrayList<DocumentSnapshot> results = new ArrayList<>();

        for(DocumentSnapshot business: businesses) {
            String name = Normalizer.normalize(business.getString("nombre").toLowerCase(), Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "");
            String type = Normalizer.normalize(business.getString("tipo").toLowerCase(), Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "");
            String address = Normalizer.normalize(business.getString("direccion").toLowerCase(), Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "");

            List<String> tags = (ArrayList<String>)business.get("tags");

            boolean matches = name.contains(q) || type.contains(q) || address.contains(q);
            // Tags are checked only when name, type and address all miss, and the loop stops at
            // the first tag that contains the text.
            if(!matches && tags != null) {
                for(String tag: tags) {
                    if(Normalizer.normalize(tag.toLowerCase(), Normalizer.Form.NFD)
                            .replaceAll("[^\\p{ASCII}]", "").contains(q)) {
                        matches = true;
                        break;
                    }
                }
            }

            if(matches) {
                results.add(business);
            }
        }

        // Replaces the adapter's list without regard to any checked tag chips; the next chip
        // change filters the full list again.
        adapter.setCommerces(results);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, so any OK result re-reads the location; a declined
        // prompt loads the list unsorted.
        switch (resultCode) {
            case Activity.RESULT_OK:
                fetchLastLocation();
                break;
            default:
                loadBusinesses();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_comercios, container, false);

        activity = getActivity();
        context = getContext();

        // Uses the hosting activity's title, drawer and toolbar, so the host must provide nav_view
        // and a toolbar menu holding action_buscar.
        activity.setTitle(getString(R.string.string_comercios));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        tagChips = root.findViewById(R.id.suger);

        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_comercios);

        Toolbar tb = activity.findViewById(R.id.toolbar);
        searchItem = tb.getMenu().findItem(R.id.action_buscar);

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);

        recycler = (RecyclerView) root.findViewById(R.id.recycler_comercios);
        // Location sorting needs both the "buscarloc" preference on (it defaults to off) and
        // fine-location permission. This code does not ask for the permission; it falls back to
        // the unsorted load.
        if(prefs.getBoolean("buscarloc", false)) {
            userLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(activity);
            if(androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                requestLocationUpdates();
            } else{
                loadBusinesses();
            }
        } else{
            loadBusinesses();
        }

        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recycler.setLayoutManager(staggeredGridLayoutManager);

        // Set now over the still-empty list, so search and chip callbacks find an adapter before
        // either loader replaces it.
        adapter = new CommerceAdapter(businesses, context, userLocation, false);
        recycler.setAdapter(adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(searchItem != null) {
            searchItem.setVisible(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(searchItem != null) {
            searchItem.setVisible(false);
        }
    }
}
