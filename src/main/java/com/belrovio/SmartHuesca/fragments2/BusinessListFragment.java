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
import com.crashlytics.android.answers.z;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.g;
import com.google.android.gms.location.h;
import com.google.android.gms.tasks.c;
import com.google.android.gms.tasks.d;
import com.google.android.gms.tasks.e;
import com.google.android.gms.tasks.f;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.g_2;
import com.google.firebase.firestore.i;
import com.google.firebase.firestore.n;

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

/**
 * Lists businesses from "comercios", optionally sorted by distance from the user, and narrows them
 * by text search or by tag chips.
 */
public class BusinessListFragment extends Fragment implements SearchView.c{

    private CommerceAdapter adapter;
    private Context context;
    private Activity activity;
    private List<DocumentSnapshot> businesses = new ArrayList<>();
    private Location userLocation;
    private g_2 firestore = g_2.a();
    private com.google.firebase.firestore.a_2 businessesRef = firestore.a("comercios");
    private MenuItem searchItem;
    private com.google.android.gms.location.b_2 userLocationClient;
    private RecyclerView recycler;
    private ChipGroup tagChips;
    private Set<String> selectedTags = new HashSet<>();

    /**
     * Orders businesses by descending value. The comparator never returns 0, so ties keep both
     * entries. Because of that, the returned map is only fit for iteration: lookups by key will
     * not find entries.
     */
    private static Map<DocumentSnapshot, Integer> sortByValueDesc(Map<DocumentSnapshot, Integer> map)
    {
        //Ordena de mayor a menor
        Comparator<DocumentSnapshot> comp = new Comparator<DocumentSnapshot>() {

            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b)
            {
                // Comparing b to a reverses the natural order, so higher relevance comes first.
                int cmp1 = map.get(b).compareTo(map.get(a));
                if(cmp1 != 0) {
                    return cmp1;
                }else{
                    // Returning 0 would make the TreeMap treat two businesses with the same score
                    // as one key and keep only one.
                    return 1;
                }
            }
        };


        //Lo guarda en un mapa ordenado de mayor a menor y lo devolvemos
        Map map1 = new TreeMap(comp);
        // Ties end up in the order putAll offers them. With {A=1, B=3, C=3}, where B comes before
        // C, the order is B, C, A.
        map1.putAll(map);

        return map1;
    }

    @SuppressLint("MissingPermission")
    private void fetchLastLocation(){
        // Does nothing while the fragment has no activity.
        if(activity != null) {
            userLocationClient.a().a(activity, new e<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // With no last known location, the list loads unsorted.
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
     * Adds a checked chip for each non-null tag passed in the "tag" argument, then an unchecked
     * chip for each distinct tag found on the businesses.
     */
    private void setupTagChips() {
        Set<String> tags = new HashSet<>();
        for(DocumentSnapshot business: businesses) {
            if(business.a("tags") != null) {
                tags.addAll((ArrayList<String>) business.a("tags"));
            }
        }

        // A tag given as an argument that also appears on a business gets two chips: one checked
        // and one unchecked.
        if(getArguments() != null && getArguments().getStringArray("tag") != null) {
            for(String tag: getArguments().getStringArray("tag")) {
                if(tag != null) {
                    // Preselected tags enter selectedTags before the filterByTags call at the end,
                    // so the first list shown is already filtered.
                    selectedTags.add(tag);

                    com.google.android.material.chip.a_2 tagChip = new com.google.android.material.chip.a_2(context, null, R.style.Widget_MaterialComponents_Chip_Filter);
                    tagChip.setClickable(true);
                    tagChip.setCheckable(true);
                    tagChip.setChecked(true);
                    tagChip.setText(tag);
                    tagChip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if(isChecked) {
                                // The chip text is the key, so two chips with the same text share
                                // one entry. Unchecking either one removes it.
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
            com.google.android.material.chip.a_2 tagChip = new com.google.android.material.chip.a_2(context, null, R.style.Widget_MaterialComponents_Chip_Filter);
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

        // With no selected tags, this shows the full list.
        filterByTags(selectedTags);
    }

    /**
     * Scores each business by how many filters hit its name, type, address or tags. Only scores
     * above zero are kept, highest first. An empty filter set shows every business.
     */
    private void filterByTags(Set<String> filters) {
        Map<DocumentSnapshot, Integer> results = new HashMap<>();

        for(DocumentSnapshot business: businesses) {
            int relevance = 0;

            // Lowercased, and non-ASCII chars are removed without NFD, so accented letters vanish:
            // "café" becomes "caf". Filters are compared as given, with no normalization.
            String name = business.c("nombre").toLowerCase().replaceAll("[^\\p{ASCII}]", "");
            String type = business.c("tipo").toLowerCase().replaceAll("[^\\p{ASCII}]", "");
            String address = business.c("direccion").toLowerCase().replaceAll("[^\\p{ASCII}]", "");

            // Tags must equal a filter exactly, while the three text fields only need to contain
            // it.
            List<String> tags = (ArrayList<String>)business.a("tags");

            // Each filter adds up to 4. For the filter "bar", a business named "Bar Central" of
            // type "bar" with tag "bar" scores 3 (name, type, tag), plus 1 if its address contains
            // "bar".
            for(String filter: filters) {
                if (name.contains(filter)) {
                    relevance++;
                }
                if (type.contains(filter)) {
                    relevance++;
                }
                if (address.contains(filter)) {
                    relevance++;
                }
                if (tags != null && tags.contains(filter)) {
                    relevance++;
                }
            }

            if(relevance > 0) {
                results.put(business, relevance);
            }
        }

        if(filters.size() > 0) {
            adapter.setCommerces(new ArrayList<>(sortByValueDesc(results).keySet()));
        } else{
            adapter.setCommerces(businesses);
        }
    }

    /**
     * Checks the device location settings against this request before reading the last location. A
     * resolvable failure shows the system prompt, and an OK result re-reads the location in
     * onActivityResult.
     */
    private void requestLocationUpdates() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.a(102);
        mLocationRequest.a(60000L);
        mLocationRequest.b(300000L);

        g.a_2 builder = new g.a_2().a(mLocationRequest);
        if(activity != null) {
            com.google.android.gms.location.f.a(activity).a(builder.a()).a(new e<h>() {
                @Override
                public void onSuccess(h locationSettingsResponse) {
                    fetchLastLocation();
                }
            }).a(activity, new d() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (e instanceof ResolvableApiException) {
                        try {
                            ((ResolvableApiException) e).a(activity, 2006);
                        } catch (IntentSender.SendIntentException sendEx) {
                        }
                    }
                }
            });
        }
    }

    private void loadBusinesses() {
        businessesRef.b().a(new c<n>() {
            @Override
            public void onComplete(@NonNull f<n> task) {
                // A failed fetch leaves the current list and adapter unchanged.
                if(task.b()) {
                    businesses = new ArrayList<>();
                    businesses.addAll(task.d().b());

                    adapter = new CommerceAdapter(businesses, context, userLocation, false);
                    recycler.setAdapter(adapter);

                    // Chips are built only once data has arrived, because they are derived from
                    // the loaded businesses.
                    setupTagChips();
                }
            }
        });
    }

    private void loadBusinessesNearby(final Location origin) {
        businessesRef.b().a(new c<n>() {
            @Override
            public void onComplete(@NonNull f<n> task) {
                if(task.b()) {
                    businesses = new ArrayList<>();
                    businesses.addAll(task.d().b());

                    // Nearest first by straight-line distance from origin. Businesses without
                    // "geopunto" go last, and two of them compare equal.
                    Collections.sort(businesses, new Comparator<DocumentSnapshot>() {
                        @Override
                        public int compare(DocumentSnapshot o1, DocumentSnapshot o2) {
                            i o1Position = o1.e("geopunto");
                            i o2Position = o2.e("geopunto");

                            // Equal distances return 0 so the comparator stays consistent for the
                            // sort.
                            return (o1Position != null && o2Position != null) && (origin != null) ? (origin.distanceTo(new Location(""){{
                                setLatitude(o1Position.a());
                                setLongitude(o1Position.b());
                            }}) == origin.distanceTo(new Location(""){{
                                setLatitude(o2Position.a());
                                setLongitude(o2Position.b());
                            }}) ? 0 : origin.distanceTo(new Location(""){{
                                setLatitude(o1Position.a());
                                setLongitude(o1Position.b());
                            }}) < origin.distanceTo(new Location(""){{
                                setLatitude(o2Position.a());
                                setLongitude(o2Position.b());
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
    public boolean a(String query) {
        com.crashlytics.android.answers.b_2.c().a(new z().a(query));
        return false;
    }

    @Override
    public boolean b(String newText) {

        // The query and every field go through the same NFD and ASCII steps, so "cafe" finds
        // "Café".
        final String q = Normalizer.normalize(newText.toLowerCase(), Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");

        ArrayList<DocumentSnapshot> results = new ArrayList<>();

        for(DocumentSnapshot business: businesses) {
            String name = Normalizer.normalize(business.c("nombre").toLowerCase(), Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "");
            String type = Normalizer.normalize(business.c("tipo").toLowerCase(), Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "");
            String address = Normalizer.normalize(business.c("direccion").toLowerCase(), Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "");

            List<String> tags = (ArrayList<String>)business.a("tags");

            // Tags are checked only when no text field matched, stopping at the first matching
            // tag.
            boolean matches = name.contains(q) || type.contains(q) || address.contains(q);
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

        // An empty query matches every business, since every string contains "".
        adapter.setCommerces(results);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, so any OK result re-reads the location.
        switch (resultCode) {
            case Activity.RESULT_OK:
                fetchLastLocation();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_comercios, container, false);

        activity = getActivity();
        context = getContext();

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
        // Distance sorting needs both the "buscarloc" preference and fine location permission.
        // Otherwise the list loads unsorted and no permission is requested here.
        if(prefs.getBoolean("buscarloc", false)) {
            userLocationClient = com.google.android.gms.location.f.b(activity);
            if(androidx.core.a.a_2.a(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                requestLocationUpdates();
            } else{
                loadBusinesses();
            }
        } else{
            loadBusinesses();
        }

        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.f(2);
        recycler.setLayoutManager(staggeredGridLayoutManager);

        // Gives the recycler an adapter over the current list right away; the async load replaces
        // it later.
        adapter = new CommerceAdapter(businesses, context, userLocation, false);
        recycler.setAdapter(adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar belongs to the activity, so the search item is shown only between this
        // fragment's resume and stop.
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
