/*
 * Shows three lists in one RecyclerView, picked with a bottom navigation bar: fixed green spaces,
 * fixed monuments whose descriptions come from string resources, and parkings whose counts arrive
 * live from the Realtime Database node "parkings". Every switch follows the same pattern: empty
 * the shared places list, notify the current adapter, build a new list and a new ParkAdapter, then
 * swap it into the view. The parkings listener is the only database subscription, and it is
 * removed on every tab change and when the view is destroyed, so it runs only while that tab is
 * showing. onCreateView sets activity and the first adapter before any show method runs, since
 * those methods use both.
 */
package com.belrovio.SmartHuesca.fragments2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.adapters.ParkAdapter;
import com.belrovio.SmartHuesca.utils.Directions;
import com.belrovio.SmartHuesca.utils.Monument;
import com.belrovio.SmartHuesca.utils.Park;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class PlacesFragment extends Fragment {

    /**
     * Set in onCreateView; the show methods call setTitle on it, so none of them may run before
     * the view exists.
     */
    Activity activity;
    private ParkAdapter adapter;
    /**
     * Raw list shared by the three tabs, holding Directions, Monument or Park items depending on
     * the tab; each rebuild replaces the object, so only the adapter built right after sees the
     * new contents.
     */
    private List places;
    /**
     * Reference to the "parkings" child of the database root, used only to add and remove
     * parkingsListener.
     */
    private DatabaseReference parkingsRef = FirebaseDatabase.getInstance().getReference().child("parkings");
    private RecyclerView recyclerView;

    /**
     * Tab currently shown; the nav listener compares against it to ignore reselection.
     */
    private int selectedTabId = R.id.action_zverdes;

    /**
     * The list exists from construction so the first adapter in onCreateView has something to
     * wrap, though it is empty then.
     */
    public PlacesFragment() {
        places = new ArrayList();
    }

    /**
     * Clearing and notifying first lets the old adapter drop its rows while it still points at the
     * old list; the new ArrayList then backs a fresh adapter, and swapAdapter with true removes
     * and recycles the old item views instead of reusing them across item types.
     */
    private void showGreenSpaces() {
        activity.setTitle(getString(R.string.string_zonasverdes));
        places.clear();
        adapter.notifyDataSetChanged();
        places = new ArrayList();
        // The second argument is an address or null; the third is a map search link for the place.
        places.add(new Directions("Parque Miguel Servet", "Calle del Parque, 22", "http://maps.google.com/maps?q=Parque+Miguel+Servet,+Huesca&mode=w"));
        places.add(new Directions("Parque de las Olas", null, "http://maps.google.com/maps?q=Parque+de+las+Olas,+Huesca&mode=w"));
        places.add(new Directions("Parque Universidad", null, "http://maps.google.com/maps?q=Parque+universidad,+Huesca&mode=w"));
        places.add(new Directions("Parque Mártires de la Libertad", null, "http://maps.google.com/maps?q=Parque+de+los+Mártires,+Huesca&mode=w"));
        places.add(new Directions("Parque La Manzana", null, "http://maps.google.com/maps?q=Parque+De+La+Manzana,+Huesca&mode=w"));
        places.add(new Directions("Parque Plaza Europa", null,"http://maps.google.com/maps?q=42.137894383636386,-0.41699767112731934&mode=w"));
        places.add(new Directions("Parque de Los Olivos", null, "http://maps.google.com/maps?q=Parque+de+los+Olivos,42.1295848,-0.4058749,+Huesca&mode=w"));
        places.add(new Directions("Parque del Isuela", null, "http://maps.google.com/maps?q=Parque+del+Isuela,+Huesca&mode=w"));
        places.add(new Directions("Parque del Encuentro", null, "http://maps.google.com/maps?q=Parque+Del+Encuentro,+Huesca&mode=w"));
        places.add(new Directions("Cerro de San Jorge", null, "http://maps.google.com/maps?q=Cerro+de+San+Jorge,+Huesca&mode=w"));
        places.add(new Directions("Parque Puerta del Pirineo", null, "http://maps.google.com/maps?q=Parque+Puerta+del+Pirineo,+Huesca&mode=w"));
        places.add(new Directions("Parque Padre Querbes", null, "http://maps.google.com/maps?q=Parque+Padre+Querbes,+Huesca&mode=w"));

        // setHasStableIds must be set before the adapter is attached, which is why it comes ahead
        // of swapAdapter here and in the other builders.
        adapter = new ParkAdapter(places, getContext());
        adapter.setHasStableIds(true);
        recyclerView.swapAdapter(adapter, true);
    }

    private void showMonuments() {
        activity.setTitle(getString(R.string.string_monumentos));
        places.clear();
        adapter.notifyDataSetChanged();
        places = new ArrayList();
        places.add(new Monument("Ayuntamiento", "Plaza de la Catedral", getString(R.string.descripcion_ayuntamiento)));
        // An empty string marks a monument with no address given.
        places.add(new Monument("Basílica de San Lorenzo", "", getString(R.string.descripcion_iglesia_sanlorenzo)));
        places.add(new Monument("Casino de Huesca", "", getString(R.string.descripcion_casino)));
        places.add(new Monument("Catedral de Huesca", "Plaza de la Catedral", getString(R.string.ejemplo_catedral)));
        places.add(new Monument("CDAN", "C/ Doctor Artero s/n, 22004 Huesca", getString(R.string.descripcion_cdan)));
        places.add(new Monument("Iglesia de Santo Domingo y San Martín", "Plaza Santo Domingo", getString(R.string.descripcion_iglesiastodomingo)));
        places.add(new Monument("Iglesia y Claustro de San Pedro el Viejo", "", getString(R.string.descripcion_sanpedroclaustro)));
        places.add(new Monument("Museo Pedagógico de Aragón", "Plaza López Allué", getString(R.string.descripcion_museopedagogico)));
        places.add(new Monument("Museo Provincial de Huesca", "", getString(R.string.descripcion_museoprovincial)));
        adapter = new ParkAdapter(places, getContext());
        adapter.setHasStableIds(true);
        recyclerView.swapAdapter(adapter, true);
    }

    /**
     * Only subscribes; the list stays as it was until onDataChange fires with the first snapshot.
     * The instanceof check on the first item skips a second subscription when parkings are already
     * shown, and it needs places to hold at least one item, which the other tabs always leave.
     */
    private void showParkings() {
        activity.setTitle(getString(R.string.string_parkings));
        if (!(places.get(0) instanceof Park)) {
            parkingsRef.addValueEventListener(parkingsListener);
        }
    }

    /**
     * Runs once with the current value on registration and again on every change under "parkings",
     * so the counts on screen follow the database until the listener is removed. Each call
     * rebuilds the four fixed entries; only the last argument comes from the snapshot.
     */
    private ValueEventListener parkingsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            places.clear();
            adapter.notifyDataSetChanged();
            places = new ArrayList<Park>();
            // Each of the children "estacion", "sanantonio", "universidad" and "ayuntamiento" must
            // hold a whole number; the database returns it as Long, which is cast and narrowed to
            // int. Example: a stored 57 arrives as Long 57 and is passed as 57.
            places.add(new Park("Parking Huesca-Estación Intermodal", "Calle José Gil Cávez, 10", "http://maps.google.com/maps?q=Parquin+Estación,+Huesca", ((Long)dataSnapshot.child("estacion").getValue()).intValue()));
            places.add(new Park("Parking Plaza San Antonio", "Plaza San Antonio", "http://maps.google.com/maps?q=Plaza+San+Antonio,+Huesca", ((Long)dataSnapshot.child("sanantonio").getValue()).intValue()));
            places.add(new Park("Parking Universidad", "Plaza de la Constitución, s/n", "http://maps.google.com/maps?q=Parking+Universidad,+Huesca", ((Long)dataSnapshot.child("universidad").getValue()).intValue()));
            places.add(new Park("Parking Ayuntamiento", "Calle Santiago, s/n", "http://maps.google.com/maps?q=Calle+Santiago,+11,+Huesca", ((Long)dataSnapshot.child("ayuntamiento").getValue()).intValue()));
            adapter = new ParkAdapter(places, getContext());
            adapter.setHasStableIds(true);
            recyclerView.swapAdapter(adapter, true);
        }

        // Read errors are ignored; the list keeps whatever it last showed.
        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verdes_parking, container, false);

        // Kept in a field because the show methods and the title updates need it later.
        activity = getActivity();
        BottomNavigationView bottomNav = (BottomNavigationView) rootView.findViewById(R.id.navbarverdespark);
        // The drawer lives in the host activity's layout, so this lookup expects that activity to
        // contain nav_view.
        NavigationView nav_view = ((NavigationView) activity.findViewById(R.id.nav_view));
        nav_view.setCheckedItem(R.id.nav_verdes_park);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_otros);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        // Created before showGreenSpaces runs, because that method calls notifyDataSetChanged on
        // the current adapter before replacing it.
        adapter = new ParkAdapter(places, getContext());
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        AdView ad = (AdView) rootView.findViewById(R.id.adView4);
        AdRequest adRequest = new AdRequest.Builder().build();
        ad.loadAd(adRequest);

        BottomNavigationView.OnNavigationItemSelectedListener navListener =
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Selecting the tab already shown does nothing, which skips a rebuild and
                        // a repeated parkings subscription.
                        if (item.getItemId() == selectedTabId)
                            return false;
                        // Only the parkings tab listens to the database, and each visit adds it anew.
                        parkingsRef.removeEventListener(parkingsListener);
                        switch (item.getItemId()) {
                            case R.id.action_zverdes:
                                selectedTabId = R.id.action_zverdes;
                                showGreenSpaces();
                                break;
                            case R.id.action_monumentos:
                                selectedTabId = R.id.action_monumentos;
                                showMonuments();
                                break;
                            case R.id.action_parking:
                                selectedTabId = R.id.action_parking;
                                showParkings();
                                break;
                            default:
                                // Unknown items are refused, so the bar's selection does not move.
                                return false;
                        }

                        return true;
                    }
                };

        // Fills the first tab before the listener is set, and a recreated view starts on it too.
        selectedTabId = R.id.action_zverdes;
        showGreenSpaces();
        bottomNav.setOnNavigationItemSelectedListener(navListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener here stops database callbacks from rebuilding adapters for a view
        // that no longer exists.
        parkingsRef.removeEventListener(parkingsListener);
    }
}
