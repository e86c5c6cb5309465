/*
 * Checks the transport rules directly on AppUtils, Buses3 and BusTimes, and then drives the stop
 * QR button on the main screen to see how returned codes become stop names. clock(..) moves the
 * app's clock to an exact minute, so the next-bus answers can be traced minute by minute. Because
 * the clock cannot go back, the instants within each test are set in ascending order.
 */
package com.belrovio.SmartHuesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.belrovio.SmartHuesca.activities.MainActivity;
import com.belrovio.SmartHuesca.utils.AppUtils;
import com.belrovio.SmartHuesca.utils.BusTimes;
import com.belrovio.SmartHuesca.utils.Buses3;
import com.gberti.SmartHuesca.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The rules under the transport screen: stop names to timetable keys, day types, the next bus of
 * line 3 (Buses3) and of lines 1 and 2 (BusTimes), and the stop codes a QR or link gives.
 * <p>
 * The app's utils and fragments2 packages are instrumented so that their System.currentTimeMillis()
 * reads Robolectric's clock (SystemClock.setCurrentTimeMillis, forward only). Instants on 6/12/2018,
 * one of the app's listed holidays, make the day type FESTIVOS_ whatever the real date is. The
 * looper's clock also runs on a little (under a second) while the screens idle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi",
        instrumentedPackages = {"com.belrovio.SmartHuesca.utils", "com.belrovio.SmartHuesca.fragments2"})
public class BusRulesTest {

    // A prefix for clock(..): a holiday date followed by a space, so HOLIDAY + "10:32" parses with
    // the dd/MM/yyyy HH:mm pattern.
    private static final String HOLIDAY = "06/12/2018 ";

    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    /** Moves the app's clock to "dd/MM/yyyy HH:mm" plus some milliseconds. */
    static long clock(String dateTime, int plusMillis) throws Exception {
        // Parsed in the default time zone, so the wall-clock hour given is the one a default
        // Calendar reads back.
        long at = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(dateTime).getTime() + plusMillis;
        assertTrue("the clock only moves forward", SystemClock.setCurrentTimeMillis(at));
        // Returned so that tests can compute expected arrivals from it, e.g. 08:05 plus 9 minutes.
        return at;
    }

    @Test
    public void stopNamesNormaliseToTimetableKeys() {
        // The rule, as these cases show: trim, upper-case, strip accents, drop parentheses, and
        // turn runs of spaces, "/" and "." into single underscores, e.g. "C/ Aragón" becomes
        // C_ARAGON.
        assertEquals("PLAZA_NAVARRA_CENTRO", AppUtils.normalizeName(" Plaza Navarra (Centro) "));
        assertEquals("ESTACION_INTERMODAL", AppUtils.normalizeName("Estación Intermodal"));
        assertEquals("C_ARAGON", AppUtils.normalizeName("C/ Aragón"));
        assertEquals("STA_ANA_SAN_VIATOR_Y_SANTA_ROSA", AppUtils.normalizeName("Sta. Ana San Viator y Santa Rosa"));
        assertEquals("COLEGIO_PEDRO_J_RUBIO", AppUtils.normalizeName("Colegio Pedro J. Rubio"));
        // every line 3 stop of the screen has a timetable row on every day type
        for (String stop : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.paradasC3lab_array)) {
            for (String day : new String[]{"LABORABLES_", "SABADOS_", "FESTIVOS_", "VERANO_"}) {
                // substring(5) drops the first five characters of each array entry. valueOf throws
                // IllegalArgumentException for a missing row, which fails the test.
                Buses3.Paradas.valueOf(day + AppUtils.normalizeName(stop.substring(5)));
            }
        }
    }

    @Test
    public void dayTypeFromHolidaysAndCalendar() throws Exception {
        clock("25/12/2018 09:00", 0);
        assertEquals("FESTIVOS_", AppUtils.getDayType());
        // the listed holidays come back every year, and Good Friday moves with Easter
        clock("19/04/2019 09:00", 0);
        assertEquals("FESTIVOS_", AppUtils.getDayType());
        clock("01/05/2019 09:00", 0);
        assertEquals("FESTIVOS_", AppUtils.getDayType());
        // Today's real date at noon, so the expected type must be worked out from the calendar.
        // This runs last in the test because the clock cannot go back from here.
        clock(new SimpleDateFormat("dd/MM/yyyy ").format(new Date()) + "12:00", 0);
        Calendar today = Calendar.getInstance();
        int weekday = today.get(Calendar.DAY_OF_WEEK);
        int month = today.get(Calendar.MONTH);
        // Sunday is checked first, then Saturday, then July and August give VERANO_, e.g. a
        // Saturday in August is SABADOS_.
        String expected = weekday == Calendar.SUNDAY ? "FESTIVOS_" : weekday == Calendar.SATURDAY ? "SABADOS_"
                : month == Calendar.JULY || month == Calendar.AUGUST ? "VERANO_" : "LABORABLES_";
        assertEquals(expected, AppUtils.getDayType());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nextDepartureOfLine3() throws Exception {
        Buses3 buses = new Buses3();
        // An instant on the holiday, so Buses3 reads the FESTIVOS_ rows.
        clock(HOLIDAY + "10:32", 0);
        // Cementerio has no bus in the first column on holidays: the next one is the 11:35
        Map<String, Object> next = buses.getNextDeparture("Cementerio");
        assertEquals("11:35", next.get("horaPrevista"));
        // ruta names the stops that have a real time in the chosen column, as underscore-prefixed
        // row suffixes, starting from the first stop.
        List<String> route = (List<String>) next.get("ruta");
        assertEquals("_HOSPITAL_SAN_JORGE_Y_COLEGIO_ALCORAZ", route.get(0));
        assertTrue(route.contains("_CEMENTERIO"));
        assertTrue(route.contains("_C_MARTINEZ_DE_VELASCO_II"));
        assertFalse(route.contains("_CENTRO_COMERCIAL_SUR")); // "99:99" in that column
        // a row of "99:99" only, and a name with no row: no time and no route
        next = buses.getNextDeparture("Centro Comercial Este");
        // The key is present with a null value, so callers must test get(..) for null, not
        // containsKey, to detect that there is no bus.
        assertTrue(next.containsKey("horaPrevista"));
        assertNull(next.get("horaPrevista"));
        assertFalse(next.containsKey("ruta"));
        // An unknown stop name also gives a null time rather than an exception.
        assertNull(buses.getNextDeparture("Calle Mayor").get("horaPrevista"));

        // the first time at or after now wins, so every row lists its times in ascending order
        for (Buses3.Paradas row : Buses3.Paradas.values()) {
            String last = "00:00";
            for (String time : row.getStopTimes()) {
                // "99:99" marks no bus in that column and is skipped. The check uses string order,
                // which matches time order for zero-padded HH:mm.
                if (time.equals("99:99")) continue;
                assertTrue(row + " " + time, time.compareTo(last) >= 0);
                last = time;
            }
        }

        // a bus due this very minute is still next; a millisecond later it has gone
        clock(HOLIDAY + "11:35", 0);
        assertEquals("11:35", buses.getNextDeparture("Cementerio").get("horaPrevista"));
        clock(HOLIDAY + "11:35", 1);
        // One millisecond past 11:35 skips to the next column, one hour later.
        assertEquals("12:35", buses.getNextDeparture("Cementerio").get("horaPrevista"));

        // the last bus of the day, then nothing until tomorrow
        clock(HOLIDAY + "21:59", 0);
        assertEquals("21:59", buses.getNextDeparture("C/ Martínez de Velasco II").get("horaPrevista"));
        clock(HOLIDAY + "21:59", 1);
        next = buses.getNextDeparture("C/ Martínez de Velasco II");
        // After the last bus the result looks like the all-"99:99" case: a null time and no route.
        assertNull(next.get("horaPrevista"));
        assertFalse(next.containsKey("ruta"));
    }

    @Test
    public void nextArrivalOfEachLine() throws Exception {
        BusTimes times = new BusTimes(RuntimeEnvironment.getApplication());
        // now is exactly the instant that was set, so each expected value is now plus whole
        // minutes.
        long now = clock(HOLIDAY + "08:05", 0);
        // line 1 leaves every 20 minutes from 07:10; Coso Alto is 4 minutes on: 07:14 ... 08:14
        assertEquals(now + 9 * 60000L, times.getNextArrival("03 - C/ Coso Alto", 1));
        // line 2 from 07:20; Calatayud I is 2 minutes on: ... 08:02, 08:22
        assertEquals(now + 17 * 60000L, times.getNextArrival("25 - C/ Calatayud I", 2));
        // line 3 reads the holiday timetable: Cementerio's first bus is the 11:35
        assertEquals(now + (3 * 60 + 30) * 60000L, times.getNextArrival("Cementerio", 3));
        // -1 means the stop is known but has no bus left; here its row is all "99:99".
        assertEquals(-1L, times.getNextArrival("Centro Comercial Este", 3));
        // an unknown stop or line
        assertEquals(0L, times.getNextArrival("99 - Calle Mayor", 1));
        // 0 is kept apart from -1: 0 for an unknown stop or line number, -1 for a known stop with
        // no bus left.
        assertEquals(0L, times.getNextArrival("03 - C/ Coso Alto", 4));

        // between the morning and afternoon services line 1 waits for the 12:00 departure
        now = clock(HOLIDAY + "10:30", 0);
        // 94 minutes from 10:30 is 12:04: the 12:00 departure plus Coso Alto's 4-minute offset.
        assertEquals(now + 94 * 60000L, times.getNextArrival("03 - C/ Coso Alto", 1));

        // after the day's service
        clock(HOLIDAY + "22:00", 0);
        // -1 on all three lines once no bus is left that day.
        assertEquals(-1L, times.getNextArrival("03 - C/ Coso Alto", 1));
        assertEquals(-1L, times.getNextArrival("25 - C/ Calatayud I", 2));
        assertEquals(-1L, times.getNextArrival("Cementerio", 3));
    }

    @Test
    public void stopCodesArePaddedAndRemapped() {
        MainActivity main = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Opens the transport section by calling the navigation handler directly rather than
        // tapping the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_desplazar));
        TestSupport.idle();
        TextView input = main.findViewById(R.id.autoCompletarParada);
        // Single digits are zero-padded, and codes 46, 50, 44 and 31 are remapped to other stops.
        // An unknown code leaves the field as the previous case set it, which is why 99 follows
        // 34.
        String[][] cases = {
                {"7", "07 - C/ Sancho Ramírez"}, {"07", "07 - C/ Sancho Ramírez"},
                {"46", "07 - C/ Sancho Ramírez"}, {"50", "03 - C/ Coso Alto"},
                {"44", "10 - C/ Ramiro el Monje"}, {"31", "25 - C/ Calatayud I"},
                {"34", "34 - Avda. Pirineos"}, {"99", "34 - Avda. Pirineos"}, // no stop 99: unchanged
        };
        for (String[] c : cases) {
            // each code comes back from its own scan, as the stop QR button starts it
            main.findViewById(R.id.btnStopQR).performClick();
            Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals("parada", scan.getStringExtra("tipo"));
            // receiveResult delivers the result to the activity as if the scanner had returned it
            // with numeroP set.
            shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("numeroP", c[0]));
            TestSupport.idle();
            // c[0] is the failure message, naming the code that went wrong.
            assertEquals(c[0], c[1], input.getText().toString());
        }
    }
}
