/*
 * Exercises the services section of MainActivity under Robolectric: the pharmacy on duty read over
 * HTTP from a local WebStandIn, the emergency and extra phone numbers, and the route button. Each
 * test opens the section through openServices, which waits until the pharmacy text changes from
 * the lay_farmacia_guardia string. Dialogs are answered through confirm, and started activities
 * are read from the shadow application's queue. Between setUp and tearDown every HTTP and HTTPS
 * request goes to a loopback proxy port where nothing listens, so without a running WebStandIn the
 * pharmacy fetch fails, as the second test expects.
 */
package com.belrovio.SmartHuesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrovio.SmartHuesca.activities.MainActivity;
import com.gberti.SmartHuesca.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import standin.web.WebStandIn;

/** The pharmacy on duty (fetched, cached per day, reloaded), the phone numbers and the route. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class ServicesTest {

    /**
     * Shadow of the application, used to grant permissions and to read and clear the queue of
     * started activities.
     */
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.fresh();
        app = shadowOf(RuntimeEnvironment.getApplication());
        // no outside web: every request goes to a loopback proxy address where nothing listens
        int closedPort;
        // Binding port 0 lets the system pick a free port; the socket closes at the end of the
        // block, so the port number is known but nothing accepts connections on it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        // Overrides the proxy that TestSupport.fresh set, now naming the loopback address in
        // numeric form; both schemes are set because the JVM reads the proxy separately for each.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
            System.setProperty(scheme + ".proxyPort", String.valueOf(closedPort));
        }
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide and outlive the test, so they are cleared here or a later
        // test class in the same JVM could still route through the dead port.
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }

    @Test
    public void pharmacyOnDutyIsCachedForTheDayAndReloaded() throws Exception {
        // The first WebStandIn serves one pharmacy and is stopped before the second starts, so
        // anything showing the first pharmacy later must come from the day's stored copy.
        WebStandIn web = WebStandIn.start(pharmacy("Farmacia Mayor", "Calle Mayor 3", "974 111 222"));
        MainActivity main;
        try {
            main = openServices();
            assertEquals("Farmacia Mayor\nCalle Mayor 3\n974 111 222\nHUESCA", pharmacyText(main));
        } finally {
            web.stop();
        }
        web = WebStandIn.start(pharmacy("Farmacia Coso", "Coso Bajo 40", "974 333 444"));
        try {
            // opened again the same day: the stored pharmacy, no fetch
            open(main, R.id.nav_inicio);
            open(main, R.id.nav_servicios);
            String cached = awaitPharmacy(main, main.getString(R.string.lay_farmacia_guardia));
            assertEquals("Farmacia Mayor\nCalle Mayor 3\n974 111 222\nHUESCA", cached);
            // The reload button fetches anew; passing the cached text as the before value makes
            // awaitPharmacy return once the second server's pharmacy replaces it.
            main.findViewById(R.id.reloadFarm).performClick();
            assertEquals("Farmacia Coso\nCoso Bajo 40\n974 333 444\nHUESCA", awaitPharmacy(main, cached));
        } finally {
            web.stop();
        }

        // The route follows the reloaded pharmacy: its address is put into the map query with
        // spaces turned into plus signs and the town appended.
        main.findViewById(R.id.btn_ir_farmacia).performClick();
        Intent route = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("http://maps.google.com/maps?q=Coso+Bajo+40,+Huesca", route.getDataString());

        // Granting CALL_PHONE before the click lets the positive answer dial at once; the shown
        // phone 974 333 444 is dialled as 974333444, with the spaces dropped.
        app.grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.btn_llamar_farmacia).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent call = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:974333444", call.getDataString());
    }

    @Test
    public void withoutThePharmacyPageTheFailureShowsAndButtonsOpenTheWeb() throws Exception {
        // No WebStandIn runs here, so the fetch reaches the closed proxy port and the failure
        // message takes the place of the pharmacy.
        MainActivity main = openServices();
        assertEquals("No se ha podido recuperar la farmacia", pharmacyText(main));

        // With no pharmacy known, the call button shows no confirmation dialog and, like the route
        // button, starts the same fallback web page.
        main.findViewById(R.id.btn_llamar_farmacia).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("https://diariodelaltoaragon.es/Farmacias.aspx", app.getNextStartedActivity().getDataString());
        main.findViewById(R.id.btn_ir_farmacia).performClick();
        assertEquals("https://diariodelaltoaragon.es/Farmacias.aspx", app.getNextStartedActivity().getDataString());
    }

    @Test
    public void phoneNumbersAskFirstAndNeedTheCallPermission() throws Exception {
        // granted at install on a device (else MainActivity's own request is still open)
        app.grantPermissions(Manifest.permission.INTERNET);
        MainActivity main = openServices();

        // The first tap is declined: the dialog shows the string_segurollamar text and the
        // negative button starts nothing.
        main.findViewById(R.id.btn_112).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.string_segurollamar),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertNull(app.getNextStartedActivity());

        // permission not granted: it is asked for and nothing is dialled
        main.findViewById(R.id.btn_112).performClick();
        // Accepting while CALL_PHONE is not held makes the activity request it; the loop then
        // drains every started intent and checks that none is a call.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        for (Intent next = app.getNextStartedActivity(); next != null; next = app.getNextStartedActivity()) {
            assertNotEquals(Intent.ACTION_CALL, next.getAction());
        }

        app.grantPermissions(Manifest.permission.CALL_PHONE);
        // the granted answer places the waiting call
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Robolectric records the permission request without answering it, so the recorded request
        // code and permissions are fed back with a granted result, which is what makes the app
        // place the call it held back.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:112", app.getNextStartedActivity().getDataString());
        // With the permission now held, the next button goes straight from the confirmation to an
        // ACTION_CALL.
        main.findViewById(R.id.btn_bomberos).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent call = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:974220000", call.getDataString());

        // the extra numbers are listed "name - number" from the arrays and call the same way
        LinearLayout extra = main.findViewById(R.id.layoutMasTelfs);
        // The two arrays are paired by index, so numbers must have at least as many entries as
        // names; the layout holds one row per name.
        String[] names = main.getResources().getStringArray(R.array.mastelfs);
        String[] numbers = main.getResources().getStringArray(R.array.mastnums);
        assertEquals(names.length, extra.getChildCount());
        // Checking the last row covers the end of both arrays; its text is the name, a spaced
        // dash, then the number.
        TextView last = (TextView) extra.getChildAt(names.length - 1);
        assertEquals(names[names.length - 1] + " - " + numbers[names.length - 1], last.getText().toString());
        last.performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:" + numbers[names.length - 1], app.getNextStartedActivity().getDataString());
    }

    /**
     * Starts MainActivity without an intent, opens the services section, clears the activity queue
     * so later reads see only what the test's taps start, and returns once the pharmacy text has
     * changed or the wait ran out.
     */
    private MainActivity openServices() throws InterruptedException {
        MainActivity main = TestSupport.startMain(null);
        open(main, R.id.nav_servicios);
        app.clearNextStartedActivities();
        awaitPharmacy(main, main.getString(R.string.lay_farmacia_guardia));
        return main;
    }

    /** Waits for the loader thread to replace the text before; returns the new text. */
    private static String awaitPharmacy(MainActivity main, String before) throws InterruptedException {
        // Up to 100 rounds of settle(100), each sleeping about 100 ms, so the wait gives up after
        // roughly ten seconds and returns whatever text is shown then.
        for (int i = 0; i < 100 && pharmacyText(main).equals(before); i++) {
            TestSupport.settle(100);
        }
        return pharmacyText(main);
    }

    private static void open(MainActivity main, int navId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the navigation callback directly with the menu item instead of tapping the drawer;
        // idle then runs what the selection posted.
        main.onNavigationItemSelected(nav.getMenu().findItem(navId));
        TestSupport.idle();
    }

    private static void confirm(int button) {
        // Always answers the most recent dialog, so it must follow right after the click that
        // opened it; the cast expects an androidx AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        TestSupport.idle();
    }

    private static String pharmacyText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.farmacia_hoy)).getText().toString();
    }

    /**
     * Builds the JSON body WebStandIn serves; the values are pasted in unescaped, so they must not
     * contain quotes or backslashes, and the town is fixed to HUESCA, which every expected
     * pharmacy text ends with.
     */
    private static String pharmacy(String name, String address, String phone) {
        return "{\"pharmacy\": {\"name\": \"" + name + "\", \"address\": \"" + address
                + "\", \"phone\": \"" + phone + "\", \"town\": \"HUESCA\"}}";
    }
}
