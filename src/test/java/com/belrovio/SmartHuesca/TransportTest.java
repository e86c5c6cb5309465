package com.belrovio.SmartHuesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.MainActivity;
import com.belrovio.SmartHuesca.adapters.StopAdapter;
import com.belrovio.SmartHuesca.fragments.BusLineSheet;
import com.belrovio.SmartHuesca.fragments2.StopFragment;
import com.belrovio.SmartHuesca.utils.BusTime;
import com.gberti.SmartHuesca.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * The transport screen. The app's clock is fixed on 6/12/2018, a holiday in the app's list,
 * so line 3 runs its holiday timetable whatever the real date (see BusRulesTest). Lines 1 and 2 are
 * hidden on real weekends and in July and August, so what is expected of them follows the real date.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi",
        instrumentedPackages = {"com.belrovio.SmartHuesca.utils", "com.belrovio.SmartHuesca.fragments2"})
public class TransportTest {

    // Read when JUnit builds the instance for each test, before setUp changes it, so tearDown can
    // restore the zone the JVM started with.
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Clears whatever an earlier test stored, so every test sees the same data.
        TestSupport.fresh();
        // The zone is set before the activity starts, so every time the app formats or compares is
        // read in Madrid time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        main = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Opens the transport section the same way a tap in the drawer would, since the stop
        // search widgets only exist there.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_desplazar));
        // Lets the fragment transaction posted by the navigation run, so the views looked up later
        // are attached.
        TestSupport.idle();
        // half a minute before 17:25, so the few seconds the looper's clock runs on change no minute
        BusRulesTest.clock("06/12/2018 17:24", 30000);
    }

    @After
    public void tearDown() {
        // Restores the zone saved in the field, so tests that run later in the same JVM are not
        // left on Madrid time.
        TimeZone.setDefault(zone);
    }

    private static boolean lines1And2Run() {
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_WEEK);
        int month = today.get(Calendar.MONTH);
        return day != Calendar.SATURDAY && day != Calendar.SUNDAY && month != Calendar.JULY && month != Calendar.AUGUST;
    }

    // Reads a TextView on the whole activity; a wrong id gives a null view and fails the test with
    // a NullPointerException.
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    // Fills the stop field and presses search as a user would, then idles so the cards and the
    // sheet are filled before anything is asserted.
    private void search(String stop) {
        ((TextView) main.findViewById(R.id.autoCompletarParada)).setText(stop);
        main.findViewById(R.id.btnBuscar).performClick();
        TestSupport.idle();
    }

    @Test
    public void stopLookupShowsCardsAndSortedTimetable() {
        // The search uses the full entry text, because the lookup only matches a whole entry (the
        // end of this test shows a partial name matching nothing).
        search("01 - Estación Intermodal");
        // line 3 on holidays: 16:57, then 17:42
        assertEquals(View.VISIBLE, main.findViewById(R.id.tarjetaC3).getVisibility());
        assertEquals("Dirección: 02 - Plaza Navarra", text(R.id.direccionC3));
        assertEquals("Quedan 17 minutos", text(R.id.tiempoC3));
        boolean weekday = lines1And2Run();
        assertEquals(weekday ? View.VISIBLE : View.GONE, main.findViewById(R.id.tarjetaC1).getVisibility());
        assertEquals(weekday ? View.VISIBLE : View.GONE, main.findViewById(R.id.tarjetaC2).getVisibility());
        // every 20 minutes: line 1 from 07:10 (next 17:40), line 2 from 07:20 (next 17:30)
        assertEquals("Dirección: Norte", text(R.id.direccionC1));
        assertEquals("Quedan 15 minutos", text(R.id.tiempoC1));
        assertEquals("Dirección: Sur", text(R.id.direccionC2));
        assertEquals("Quedan 05 minutos", text(R.id.tiempoC2));

        // the bottom sheet: 15 holiday times of line 3, plus 27 of each of lines 1 and 2, in time order
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED,
                BottomSheetBehavior.from(main.findViewById(R.id.bottomBusList)).getState());
        RecyclerView list = main.findViewById(R.id.rvParadaTiempos);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(weekday ? 15 + 27 + 27 : 15, adapter.getItemCount());
        List<String> times = new ArrayList<>();
        List<String> first = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are created and bound one by one instead of read from the laid-out list, so
            // rows scrolled out of view are checked too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            List<String> shown = Arrays.asList(((TextView) row.itemView.findViewById(R.id.stopLinea)).getText().toString(),
                    ((TextView) row.itemView.findViewById(R.id.stopHora)).getText().toString(),
                    ((TextView) row.itemView.findViewById(R.id.stopDir)).getText().toString());
            // Keeps only the first bound row, which the next assertion compares as line, time and
            // direction together.
            first = first == null ? shown : first;
            times.add(shown.get(1));
        }
        assertEquals(weekday ? Arrays.asList("C1", "07:10", "Norte") : Arrays.asList("C3", "11:19", "Norte"), first);
        assertEquals("21:54", times.get(times.size() - 1));
        List<String> sorted = new ArrayList<>(times);
        Collections.sort(sorted);
        // Comparing with a string sort is valid because every time is a zero-padded "HH:mm", so
        // string order and clock order agree (for example "09:50" sorts before "10:10").
        assertEquals(sorted, times);

        // a name that is not a whole entry of the list finds nothing
        search("Intermodal");
        // A search that finds nothing must also hide cards that an earlier search had shown.
        assertEquals(View.GONE, main.findViewById(R.id.tarjetaC1).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tarjetaC3).getVisibility());
    }

    // Shows that a bus more than an hour away is reported as having no service instead of a count
    // of minutes.
    @Test
    public void linesOneAndTwoShowNoServiceForABusOverAnHourAway() throws Exception {
        // at 10:00 the next buses start from 12:00 (line 1) and 11:50 (line 2); the texts are set whatever the day
        BusRulesTest.clock("07/12/2018 10:00", 0);
        search("01 - Estación Intermodal");
        assertEquals("Sin servicio", text(R.id.tiempoC1));
        assertEquals("Sin servicio", text(R.id.tiempoC2));
    }

    @Test
    public void routeButtonsOpenEachLinesStops() {
        // Each row holds the route button, the string array of that line's stops and the colour
        // expected behind the sheet's header.
        int[][] lines = {
                {R.id.botonRutaC1, R.array.paradasC1_array, R.color.azulC1},
                {R.id.botonRutaC2, R.array.paradasC2_array, R.color.rojoC2},
                {R.id.botonRutaC3, R.array.paradasC3lab_array, R.color.colorPrimary},
        };
        for (int[] line : lines) {
            main.findViewById(line[0]).performClick();
            TestSupport.idle();
            // The stop fragment sits in the transport screen's own child container, which sits in
            // the activity's main fragment container.
            StopFragment stops = (StopFragment) main.getSupportFragmentManager().findFragmentById(R.id.espacioFragment)
                    .getChildFragmentManager().findFragmentById(R.id.espacioTransporte);
            // The sheet of every line is found under the same tag, in the fragment manager that
            // holds the stop fragment.
            BusLineSheet sheet = (BusLineSheet) stops.getParentFragmentManager().findFragmentByTag("DialogC2");
            ListView list = sheet.getView().findViewById(R.id.lista_proximas);
            String[] expected = main.getResources().getStringArray(line[1]);
            assertEquals(expected.length, list.getAdapter().getCount());
            // getChildAt(0) is the first visible row, so this only holds once the idle above has
            // laid the list out.
            assertEquals(expected[0], ((TextView) list.getChildAt(0)).getText().toString());
            // Casting to ColorDrawable assumes the header background is a plain colour set by the
            // sheet.
            assertEquals(ContextCompat.getColor(main, line[2]),
                    ((ColorDrawable) sheet.getView().findViewById(R.id.linear_botBUS).getBackground()).getColor());
            // The sheet is dismissed before the next button is tried, so the lookup by tag finds
            // the new sheet and not the old one.
            sheet.dismiss();
            TestSupport.idle();
        }
    }

    // Selecting the taxi item opens a dialog instead of switching content; ShadowDialog returns
    // the most recently shown dialog.
    private AlertDialog taxiDialog() {
        ((BottomNavigationView) main.findViewById(R.id.navbartransporte)).setSelectedItemId(R.id.action_taxi);
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void taxiDialogCallsWithPermissionOrOpensTheWeb() {
        // without CALL_PHONE the call is not placed: the permission is asked for, and a denial says so
        taxiDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Robolectric records a permission request as a started activity, and reading it here
        // removes it from the queue, so the null check further down means the denial started
        // nothing more.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(asked.requestedPermissions));
        // Answers the request as the system would, using the request code and permissions the
        // activity passed.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle();
        assertEquals("Has denegado el permiso para llamar", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The grant stays in force for the rest of the test, so the second press places the call
        // without asking again.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        taxiDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:974595959", call.getDataString());

        // The neutral button opens the taxi web page instead of calling, with no permission
        // involved.
        taxiDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.radiotaxihuesca.com/inicio", web.getDataString());
    }

    @Test
    public void othersTabReplacesTheStopsAndBusTabBringsThemBack() {
        BottomNavigationView bar = main.findViewById(R.id.navbartransporte);
        // The others tab swaps the stop search for a different child fragment, so the stop field
        // is gone while it shows.
        bar.setSelectedItemId(R.id.action_otros);
        TestSupport.idle();
        assertNotNull(main.findViewById(R.id.imgAndar));
        assertNotNull(main.findViewById(R.id.adViewOtros));
        assertNull(main.findViewById(R.id.autoCompletarParada));
        // shown again from the back stack, the screen keeps its child
        main.getSupportFragmentManager().beginTransaction().replace(R.id.espacioFragment, new Fragment()).addToBackStack(null).commit();
        TestSupport.idle();
        main.getSupportFragmentManager().popBackStack();
        TestSupport.idle();
        assertNotNull(main.findViewById(R.id.imgAndar));

        bar.setSelectedItemId(R.id.action_bus);
        TestSupport.idle();
        // Back on the bus tab the stop search returns empty: no card shows until a new search is
        // made.
        assertNull(main.findViewById(R.id.imgAndar));
        assertEquals(View.GONE, main.findViewById(R.id.tarjetaC3).getVisibility());
    }

    @Test
    public void timetableRowBoundToAnEntryWithoutLineKeepsNoOldText() {
        StopAdapter adapter = new StopAdapter(Arrays.asList(new BusTime(1, "17:30", "Norte"), new BusTime(0, "", "")), main);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(main), 0);
        // Binding the full entry first and then the empty one into the same holder checks that a
        // recycled row does not keep the previous entry's text.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        for (int id : new int[] {R.id.stopLinea, R.id.stopDir, R.id.stopHora}) {
            assertEquals("", ((TextView) holder.itemView.findViewById(id)).getText().toString());
        }
    }
}
