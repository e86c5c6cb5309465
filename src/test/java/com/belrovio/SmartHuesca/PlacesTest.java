/*
 * Checks the places section opened from the drawer's nav_verdes_park item. In that section, bottom
 * tabs switch one list, recycler_otros, between green spaces, monuments and parkings, and each
 * row's button opens a maps route through an ACTION_VIEW intent. openPlaces sets the main field
 * that the tab, list and row helpers use, so it must run first in each test. Parking rows take
 * their free spots from the realtime database node parkings, keyed estacion, sanantonio,
 * universidad and ayuntamiento. The test writes to that node before and after the screen opens to
 * check live updates.
 */
package com.belrovio.SmartHuesca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.MainActivity;
import com.gberti.SmartHuesca.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

/** Green spaces, monuments and parkings with their free spots, each with "cómo llegar". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class PlacesTest {

    /**
     * Shadow of the application, used to read the route intents the rows start and to clear
     * earlier ones.
     */
    private ShadowApplication app;
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.fresh();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void greenSpacesAndMonumentsOpenTheirRoute() {
        openPlaces();
        assertEquals(main.getString(R.string.string_zonasverdes), main.getTitle().toString());
        View park = row(0);
        assertEquals("Parque Miguel Servet", text(park, R.id.texto_parque_titulo));
        assertEquals("Calle del Parque, 22", text(park, R.id.texto_parque_descripcion));
        // A green space has no free-spot count, so that field is hidden in its row.
        assertEquals(View.GONE, park.findViewById(R.id.parking_plazaslibres).getVisibility());
        // The second green space has no address, so its whole description field is hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.texto_parque_descripcion).getVisibility());
        park.findViewById(R.id.btn_itemparque_llegar).performClick();
        Intent route = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The route query is the place name plus the city, with spaces turned into plus signs.
        // Green-space routes also add a mode parameter that the monument route lacks.
        assertEquals("http://maps.google.com/maps?q=Parque+Miguel+Servet,+Huesca&mode=w", route.getDataString());

        tab(R.id.action_monumentos);
        assertEquals(main.getString(R.string.string_monumentos), main.getTitle().toString());
        View townHall = row(0);
        assertEquals("Ayuntamiento", text(townHall, R.id.texto_parque_titulo));
        // A monument with an address shows the address, then a line break, then its description
        // text.
        assertEquals("Plaza de la Catedral\n" + main.getString(R.string.descripcion_ayuntamiento),
                text(townHall, R.id.texto_parque_descripcion));
        // without an address only the description shows
        assertEquals(main.getString(R.string.descripcion_iglesia_sanlorenzo), text(row(1), R.id.texto_parque_descripcion));
        row(1).findViewById(R.id.btn_itemparque_llegar).performClick();
        assertEquals("http://maps.google.com/maps?q=Basílica+de+San+Lorenzo,+Huesca", app.getNextStartedActivity().getDataString());
    }

    @Test
    public void parkingsShowLiveFreeSpotsAndHideUnknownOnes() {
        DatabaseReference parkings = FirebaseDatabase.getInstance().getReference().child("parkings");
        // spots gives the counts in row order: 120, 0, -1 and 35. Of these, -1 must hide the row's
        // count while 0 is still shown.
        parkings.setValue(spots(120L, 0L, -1L, 35L));
        openPlaces();
        tab(R.id.action_parking);
        assertEquals(main.getString(R.string.string_parkings), main.getTitle().toString());
        // Four rows, one for each key written.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Parking Huesca-Estación Intermodal", text(row(0), R.id.texto_parque_titulo));
        assertEquals("Calle José Gil Cávez, 10", text(row(0), R.id.texto_parque_descripcion));
        assertEquals("120", text(row(0), R.id.parking_plazaslibres));
        assertEquals("0", text(row(1), R.id.parking_plazaslibres));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.parking_plazaslibres).getVisibility());
        assertEquals(View.GONE, row(2).findViewById(R.id.parking_plazaslibres).getVisibility());
        assertEquals("35", text(row(3), R.id.parking_plazaslibres));

        // a new count reaches the open list
        parkings.child("estacion").setValue(7L);
        // Writing 7 to estacion while the parking tab is shown must change row 0 from 120 to 7
        // without reopening the tab.
        TestSupport.idle();
        assertEquals("7", text(row(0), R.id.parking_plazaslibres));
        row(3).findViewById(R.id.btn_itemparque_llegar).performClick();
        assertEquals("http://maps.google.com/maps?q=Calle+Santiago,+11,+Huesca", app.getNextStartedActivity().getDataString());

        // on another tab a new count leaves that tab's list alone
        tab(R.id.action_monumentos);
        // 8 is written while monuments are shown; the list must keep the monument rows and not
        // switch back to parkings.
        parkings.child("estacion").setValue(8L);
        TestSupport.idle();
        assertEquals("Ayuntamiento", text(row(0), R.id.texto_parque_titulo));

        // shown again from the back stack after the parkings tab, the screen starts on green spaces
        tab(R.id.action_parking);
        // Putting an empty fragment in front on the back stack and popping it rebuilds the places
        // view. The rebuilt view must start on green spaces even though parkings was the last tab.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.espacioFragment, new Fragment()).addToBackStack(null).commit();
        TestSupport.idle();
        main.getSupportFragmentManager().popBackStack();
        TestSupport.idle();
        assertEquals("Parque Miguel Servet", text(row(0), R.id.texto_parque_titulo));
        tab(R.id.action_parking);
        // Back on parkings, row 0 shows the 8 written while another tab was shown, so the latest
        // count is read when the tab opens.
        assertEquals("8", text(row(0), R.id.parking_plazaslibres));
    }

    private void openPlaces() {
        main = TestSupport.startMain(null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the selection handler directly with the drawer's menu item, without opening the
        // drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_verdes_park));
        TestSupport.idle();
        // Drops any intents started while opening, so the next getNextStartedActivity returns the
        // route a row started.
        app.clearNextStartedActivities();
    }

    private void tab(int id) {
        main.findViewById(id).performClick();
        TestSupport.idle();
    }

    private RecyclerView list() {
        return main.findViewById(R.id.recycler_otros);
    }

    private View row(int position) {
        // Only rows already laid out have a view holder; for any other position the lookup gives
        // null and itemView throws NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Counts are boxed as Long values and keyed in the order of the parameters, which is the row
     * order the tests assert.
     */
    private static Map<String, Object> spots(long estacion, long sanAntonio, long universidad, long ayuntamiento) {
        Map<String, Object> m = new HashMap<>();
        m.put("estacion", estacion);
        m.put("sanantonio", sanAntonio);
        m.put("universidad", universidad);
        m.put("ayuntamiento", ayuntamiento);
        return m;
    }
}
