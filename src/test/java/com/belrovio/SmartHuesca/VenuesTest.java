/*
 * Tests the shop and bar lists, the venue sheet and its reviews against the running app under
 * Robolectric, with data written to the local Firestore and Realtime Database before the activity
 * starts. Each test stores venues through store, then starts the activity and picks a drawer
 * section with open, then reads rows through rows or names and opens a venue sheet with openVenue.
 * Location order depends on three things set before open: the saved preference, the granted
 * permission and the last known position. Permission prompts and the location settings request are
 * answered by handing results back to the activity through Robolectric's shadow.
 */
package com.belrovio.SmartHuesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.MainActivity;
import com.belrovio.SmartHuesca.fragments.PhotoFragment;
import com.belrovio.SmartHuesca.fragments.VenueSheet;
import com.gberti.SmartHuesca.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shops and bars (list, search, chips, distance order), the venue sheet and its reviews. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class VenuesTest {

    private MainActivity main;

    @Before
    public void setUp() {
        // Clears stored data and app state, so venues written by one test never appear in another.
        TestSupport.fresh();
    }

    /**
     * Copied into a HashMap because Map.of gives an immutable map and tests add fields such as
     * geopunto or promo afterwards; Map.of also rejects null values, so every argument must be
     * non-null.
     */
    private static Map<String, Object> venue(String name, String type, String address, String... tags) {
        return new HashMap<>(Map.of("nombre", name, "tipo", type, "direccion", address, "tags", Arrays.asList(tags)));
    }

    /** Stores a venue and returns its reviews collection. */
    private static CollectionReference store(String collection, String id, Map<String, Object> fields) {
        // The write is not awaited; the idle that follows lets it finish before the activity reads
        // the collection.
        FirebaseFirestore.getInstance().collection(collection).document(id).set(fields);
        TestSupport.idle();
        return FirebaseFirestore.getInstance().collection(collection).document(id).collection("valoraciones");
    }

    private void open(int navId) {
        // granted at install on a device (else MainActivity asks for the camera at start)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // A new activity starts on each call, so calling open again after a permission change
        // reloads the list with the new state.
        main = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(navId));
        TestSupport.idle();
    }

    /** The given text of each row of the list. */
    private List<String> rows(int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.recycler_comercios);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this only
        // works while every row fits on the configured screen height.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(list.findViewHolderForAdapterPosition(i).itemView, id));
        }
        return texts;
    }

    private List<String> names() {
        return rows(R.id.comercio_nombre);
    }

    private void type(String query) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_buscar).getActionView()).setQuery(query, false);
        TestSupport.idle();
    }

    private void chip(String text) {
        ChipGroup chips = main.findViewById(R.id.suger);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Clicking a chip toggles it, so calling this twice with the same text checks and then
            // unchecks that tag.
            if (((Chip) chips.getChildAt(i)).getText().toString().equals(text)) {
                chips.getChildAt(i).performClick();
            }
        }
        TestSupport.idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        TestSupport.idle();
    }

    /** Clicks a row and returns the venue sheet it opens. */
    private VenueSheet openVenue(int row) {
        ((RecyclerView) main.findViewById(R.id.recycler_comercios)).findViewHolderForAdapterPosition(row)
                .itemView.performClick();
        TestSupport.idle();
        // The sheet is only found once the click's transaction has run, which the idle above
        // ensures.
        return (VenueSheet) main.getSupportFragmentManager().findFragmentByTag("InfoComercio");
    }

    private static View info(VenueSheet sheet) {
        // The sheet shows its tabs' content in a child container; this returns the view of
        // whatever tab is showing now.
        return sheet.getChildFragmentManager().findFragmentById(R.id.container_bottomsheet).getView();
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static Intent started() {
        // Robolectric queues started activities on the application, and each read removes the
        // oldest, so every assertion consumes exactly one start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertStarted(String action, String data) {
        Intent intent = started();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    /** Taps the call button without the permission and answers the request it makes. */
    private void answerCallPermission(View info, int answer) {
        click(info, R.id.btn_modal_llamar);
        Intent asked = started();
        // Robolectric records the permission request as an intent to the system's permission
        // activity carrying the names asked for.
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.CALL_PHONE, names[0]);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The grant goes in before the result is delivered, so a later permission check by the
            // app sees it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        }
        // Answers the request as the system's permission activity would, with one result for the
        // one permission asked.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {answer}));
        TestSupport.idle();
    }

    @Test
    public void barsInDistanceOrderOnlyWithLocationPermission() {
        Map<String, Object> far = venue("Bar Lejos", "Bar", "Calle Lejos");
        // A venue without geopunto (r3) tests that one with no position can still be listed.
        far.put("geopunto", new GeoPoint(42.20, -0.40));
        Map<String, Object> near = venue("Bar Cerca", "Bar", "Calle Cerca");
        near.put("geopunto", new GeoPoint(42.1405, -0.4089));
        store("restaurantes", "r1", far);
        store("restaurantes", "r2", near);
        store("restaurantes", "r3", venue("Bar Sin Sitio", "Bar", "Calle Nada"));
        // The stored preference turns on ordering by distance; without it, the permission alone
        // would not be tested.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("buscarloc", true).commit();
        Location here = at(42.1401, -0.4089);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // permission denied: the stored order, no distances
        open(R.id.nav_restaurantes_bares);
        // Without the location permission the order is the stored one and no address carries a
        // distance.
        assertEquals(Arrays.asList("Bar Lejos", "Bar Cerca", "Bar Sin Sitio"), names());
        assertEquals("Calle Cerca", rows(R.id.comercio_direccion).get(1));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(R.id.nav_restaurantes_bares);
        // With the permission the nearer venue comes first, and the venue with no position goes
        // last.
        assertEquals(Arrays.asList("Bar Cerca", "Bar Lejos", "Bar Sin Sitio"), names());
        // The expected distance is computed with the same Location.distanceTo and cut to a whole
        // number of metres; the two points are 0.0004 degrees of latitude apart, about 44 m.
        assertEquals((int) here.distanceTo(at(42.1405, -0.4089)) + " m - Calle Cerca",
                rows(R.id.comercio_direccion).get(0));
        // The venue with no position shows its address with no distance in front.
        assertEquals("Calle Nada", rows(R.id.comercio_direccion).get(2));
    }

    @Test
    public void shopsWithLocationOffAskToTurnItOnAndLoadEitherWay() {
        Map<String, Object> far = venue("Lejos", "Tienda", "Calle Lejos");
        far.put("geopunto", new GeoPoint(42.20, -0.40));
        Map<String, Object> near = venue("Cerca", "Tienda", "Calle Cerca");
        near.put("geopunto", new GeoPoint(42.1405, -0.4089));
        store("comercios", "c1", far);
        store("comercios", "c2", near);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("buscarloc", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(42.1401, -0.4089));
        // With the network provider off as well, switching off GPS leaves no location source,
        // which makes the app ask for location to be turned on.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // the prompt declined: the stored order; accepted, location on: nearest first
        for (int answer : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            // GPS is switched off before every open so each pass triggers the request to turn
            // location on.
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            open(R.id.nav_comercios);
            // The provider state is set to match the answer before the result arrives, as if the
            // user had turned location on in the prompt.
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, answer == Activity.RESULT_OK);
            // The result is returned with the request code of the last IntentSender request, which
            // is how the activity knows it answers the location settings prompt.
            shadowOf(main).callOnActivityResult(shadowOf(main).getLastIntentSenderRequest().requestCode, answer, null);
            TestSupport.idle();
            // Declining still loads the list, in stored order; accepting sorts it by distance.
            assertEquals(answer == Activity.RESULT_OK ? Arrays.asList("Cerca", "Lejos") : Arrays.asList("Lejos", "Cerca"), names());
        }
    }

    @Test
    public void barsLoadWhenTheLocationSettingsDialogIsCancelled() {
        store("restaurantes", "r1", venue("Bar Cerca", "Bar", "Calle Cerca"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("buscarloc", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(false);
        open(R.id.nav_restaurantes_bares);
        // The list stays empty while the location settings prompt is waiting for an answer.
        assertEquals(0, names().size());
        shadowOf(main).callOnActivityResult(shadowOf(main).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        TestSupport.idle();
        // Cancelling the prompt must still load the list, without distances.
        assertEquals(Arrays.asList("Bar Cerca"), names());
    }

    @Test
    public void venueSheetContactsEventsAndShare() {
        Map<String, Object> cafe = venue("Café Central", "Cafetería", "Calle Coso Alto 1");
        cafe.putAll(Map.of("telefono", "974000111", "email", "hola@cafe.example", "web", "cafe.example",
                "foto", "http://img.example/cafe.png",
                "telfs", Arrays.asList("974000222"), "telDescs", Arrays.asList("Reservas")));
        store("comercios", "c1", cafe);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // The event dates are 24 and 25 hours ahead of now, so both events lie in the future
        // whatever day the test runs.
        long now = System.currentTimeMillis();
        Map<String, Object> tasting = new HashMap<>(Map.of("descripcion", "d", "lugar", "Café Central", "precio", 0,
                "id-local", "c1", "fecha", format.format(new Date(now + 86400000L)), "fecha-fin", format.format(new Date(now + 90000000L))));
        // an event with only its place and dates is listed all the same
        FirebaseDatabase.getInstance().getReference().child("eventos/e2").setValue(new HashMap<>(Map.of("id-local", "c1",
                "fecha", tasting.get("fecha"), "fecha-fin", tasting.get("fecha-fin"))));
        tasting.put("nombre", "Cata de café");
        // The full event is written after the minimal one and under a different key, so the sheet
        // must list both.
        FirebaseDatabase.getInstance().getReference().child("eventos/e1").setValue(tasting);

        open(R.id.nav_comercios);
        VenueSheet sheet = openVenue(0);
        View head = sheet.getView();
        assertEquals("Café Central", text(head, R.id.txt_modal_titulo));
        // The tab bar is hidden for this venue, so the info content is reached without choosing a
        // tab.
        assertEquals(View.GONE, head.findViewById(R.id.bottomsheet_tabs).getVisibility());
        View info = info(sheet);
        assertEquals("Calle Coso Alto 1", text(info, R.id.txt_modal_direccion));

        click(info, R.id.btn_modal_ruta);
        // The map search is built from the venue name and the city, with spaces replaced by '+'.
        assertStarted(Intent.ACTION_VIEW, "http://maps.google.com/maps?q=Café+Central,+Huesca");
        assertEquals("Llamar al 974000111", text(info, R.id.btn_modal_llamar));
        // the call permission is asked for: denied, nothing is dialled; granted, the call goes out
        answerCallPermission(info, PackageManager.PERMISSION_DENIED);
        assertEquals("Has denegado el permiso para llamar", ShadowToast.getTextOfLatestToast());
        // After the denial, nothing more is started.
        assertEquals(null, started());
        answerCallPermission(info, PackageManager.PERMISSION_GRANTED);
        assertStarted(Intent.ACTION_CALL, "tel:974000111");
        click(info, R.id.btn_modal_contactar);
        assertStarted(Intent.ACTION_SENDTO, "mailto:hola@cafe.example");
        click(info, R.id.btn_modal_web);
        assertStarted(Intent.ACTION_VIEW, "http://cafe.example");

        ViewGroup contacts = info.findViewById(R.id.contact_layout);
        // The contacts layout holds, in this order, one button per extra phone, the heading of the
        // venue's events, then their list.
        TextView extra = (TextView) contacts.getChildAt(0);
        assertEquals("Llamar al 974000222 - Reservas", extra.getText().toString());
        // An extra phone's button calls its own number, not the main one.
        extra.performClick();
        assertStarted(Intent.ACTION_CALL, "tel:974000222");
        assertEquals("Agenda", ((TextView) contacts.getChildAt(1)).getText().toString());
        RecyclerView events = (RecyclerView) contacts.getChildAt(2);
        assertEquals("Cata de café", text(events.findViewHolderForAdapterPosition(0).itemView, R.id.evento_titulo));
        // Both events whose id-local matches the venue are listed, the one with only dates as
        // well.
        assertEquals(2, events.getAdapter().getItemCount());

        // signed out: a prompt to sign in instead of reviews
        assertEquals(View.VISIBLE, info.findViewById(R.id.tvavisovalRegistrado).getVisibility());

        // Sharing starts a chooser whose wrapped intent carries the text, which must end with the
        // venue's link.
        click(head, R.id.b_share);
        assertTrue(started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(": https://city-guide.example/comercio/c1"));
    }

    @Test
    public void venueReviewsForSignedInUser() {
        Map<String, Object> bar = venue("Bar Plaza", "Bar", "Plaza López Allué 2");
        bar.putAll(Map.of("foto", "http://img.example/bar.png", "email", "bar@plaza.example",
                "telfs", Arrays.asList("974000333"), "telDescs", Arrays.asList("Pedidos")));
        CollectionReference reviews = store("restaurantes", "r1", bar);
        // Two reviews have values (5 and 4); the third has no valor and no respuesta.
        reviews.document("a").set(Map.of("nombre", "Luis", "texto", "Muy bueno", "valor", 5, "respuesta", "Gracias"));
        reviews.document("b").set(Map.of("nombre", "Marta", "texto", "", "valor", 4, "respuesta", ""));
        // One vote under the second review is why its like count shows 1.
        reviews.document("b").collection("votos").add(Map.of("email", "luis@example.com"));
        reviews.document("c").set(Map.of("nombre", "Pepe", "texto", "Sin nota"));
        // Signs a user in before the activity starts, so the sheet offers the review form instead
        // of the sign-in prompt.
        TestSupport.signUp("ana@example.com", "secreto1");

        open(R.id.nav_restaurantes_bares);
        VenueSheet sheet = openVenue(0);
        View info = info(sheet);
        // the review without a value is left out of the list and the average
        assertEquals("4.5", text(info, R.id.txt_modal_media));
        RecyclerView list = info.findViewById(R.id.recyclervaloraciones);
        assertEquals(2, list.getAdapter().getItemCount());
        View luis = list.findViewHolderForAdapterPosition(0).itemView;
        View marta = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Luis", text(luis, R.id.tvValName));
        assertEquals("Muy bueno", text(luis, R.id.tvValVal));
        assertEquals("Gracias", text(luis, R.id.respuestaValProp));
        // a like goes to the review it is tapped on
        assertEquals("1", text(marta, R.id.btnLikeVal));
        click(luis, R.id.btnLikeVal);
        // The like raises only the tapped row's count, from 0 to 1; the other row keeps its own
        // vote.
        assertEquals("1", text(luis, R.id.btnLikeVal));
        assertEquals("1", text(marta, R.id.btnLikeVal));

        // no stars: refused
        ((EditText) info.findViewById(R.id.editTextValoracion)).setText("Bien");
        click(info, R.id.btn_modal_subir_val);
        assertEquals("Valora de 1 a 5 estrellas", ShadowToast.getTextOfLatestToast());
        ((RatingBar) info.findViewById(R.id.ratingBar)).setRating(3);
        click(info, R.id.btn_modal_subir_val);
        // Any rating from 1 to 5 is accepted along with the text.
        assertEquals("Tu reseña se ha subido", ShadowToast.getTextOfLatestToast());

        // the sheet reloads with the stored review
        info = info(sheet);
        // The new review joins the average: (5 + 4 + 3) / 3 = 4.0.
        assertEquals("4.0", text(info, R.id.txt_modal_media));
        // A user who has already reviewed sees their review instead of the form.
        assertEquals(View.GONE, info.findViewById(R.id.linear_valorar).getVisibility());
        assertEquals("Bien", text(info, R.id.textViewValoracion));
        click(info, R.id.btn_modal_editar_val);
        // Editing brings back the form, filled with the text already stored.
        assertEquals(View.VISIBLE, info.findViewById(R.id.linear_valorar).getVisibility());
        assertEquals("Bien", text(info, R.id.editTextValoracion));

        // paused (as behind the share chooser) and resumed, the tabs still switch
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(sheet, Lifecycle.State.STARTED).commitNow();
        main.getSupportFragmentManager().beginTransaction().setMaxLifecycle(sheet, Lifecycle.State.RESUMED).commitNow();
        ((TabLayout) sheet.getView().findViewById(R.id.bottomsheet_tabs)).getTabAt(1).select();
        TestSupport.idle();
        // The second tab puts the photo fragment in the same container that held the info view.
        assertTrue(sheet.getChildFragmentManager().findFragmentById(R.id.container_bottomsheet) instanceof PhotoFragment);
        // back on the info tab: the same mail and extra phones as at first
        ((TabLayout) sheet.getView().findViewById(R.id.bottomsheet_tabs)).getTabAt(0).select();
        TestSupport.idle();
        info = info(sheet);
        // Switching tabs rebuilds the info view; the first contact row is still the single extra
        // phone, so it was not added a second time.
        assertEquals("Llamar al 974000333 - Pedidos",
                ((TextView) ((ViewGroup) info.findViewById(R.id.contact_layout)).getChildAt(0)).getText().toString());
        click(info, R.id.btn_modal_contactar);
        assertStarted(Intent.ACTION_SENDTO, "mailto:bar@plaza.example");
        click(sheet.getView(), R.id.b_share);
        // The bars section shares a link under its own path, unlike the shops section.
        assertTrue(started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(": https://city-guide.example/bar/r1"));
    }

    @Test
    public void bothListsSearchAsYouTypeAndRankChips() {
        int[] sections = {R.id.nav_comercios, R.id.nav_restaurantes_bares};
        String[] titles = {"Comercios", "Restaurantes y bares"};
        // The same checks run once for shops and once for bars, each from a cleared store.
        for (int i = 0; i < 2; i++) {
            TestSupport.fresh();
            String collection = i == 0 ? "comercios" : "restaurantes";
            store(collection, "v1", venue("Café Central", "Cafetería", "Calle Coso Alto 1", "Desayunos"));
            store(collection, "v2", venue("Libros Alba", "Librería", "Plaza Navarra 3", "libros", "regalos"));
            store(collection, "v3", venue("Flores Sol", "Floristería", "Calle Mayor 2", "regalos"));
            store(collection, "v4", venue("Regalos y libros", "regalos", "Calle Libros 4", "regalos", "libros"));
            open(sections[i]);
            assertEquals(titles[i], main.getTitle().toString());
            // With no query and no chip the rows keep the stored order.
            assertEquals(Arrays.asList("Café Central", "Libros Alba", "Flores Sol", "Regalos y libros"), names());

            // search ignores case and accents, over name, type, address and tags
            type("CAFÉ");
            assertEquals(Arrays.asList("Café Central"), names());
            type("floristeria");
            assertEquals(Arrays.asList("Flores Sol"), names());
            type("navarra");
            assertEquals(Arrays.asList("Libros Alba"), names());
            type("desayu");
            assertEquals(Arrays.asList("Café Central"), names());
            type("zzz");
            // A query that matches nothing empties the list.
            assertEquals(0, names().size());
            type("");
            // Clearing the query brings every venue back.
            assertEquals(4, names().size());

            // one point per field holding each checked tag: v4 6, v2 3, v3 1, v1 none
            chip("regalos");
            chip("libros");
            // Venues that score nothing under the checked tags are left out, and the rest are
            // ranked by score, highest first.
            assertEquals(Arrays.asList("Regalos y libros", "Libros Alba", "Flores Sol"), names());
            chip("regalos");
            // With only libros left checked, v3 (tagged regalos alone) drops out.
            assertEquals(Arrays.asList("Regalos y libros", "Libros Alba"), names());
            chip("libros");
            // With no chip checked the filter is off and all four rows show again.
            assertEquals(4, names().size());
        }
    }

    @Test
    public void reviewAverageSaysWhenThereAreNone() {
        store("comercios", "c1", venue("Sol", "Floristería", "Calle Mayor 2"));
        TestSupport.signUp("ana@example.com", "secreto1");
        open(R.id.nav_comercios);
        // With no reviews, the average field shows a message instead of a number.
        assertEquals("Aún no hay valoraciones", text(info(openVenue(0)), R.id.txt_modal_media));
    }

    @Test
    public void rowBoundAfterOneWithoutPromoShowsItsPromo() {
        store("comercios", "c1", venue("Sol", "Floristería", "Calle Mayor 2"));
        Map<String, Object> moon = venue("Luna", "Librería", "Calle Coso 3");
        moon.put("promo", "2x1");
        store("comercios", "c2", moon);
        open(R.id.nav_comercios);
        RecyclerView.Adapter adapter = ((RecyclerView) main.findViewById(R.id.recycler_comercios)).getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(main), 0);
        // Venue c1, stored first and without promo, is bound first, then c2 with one into the same
        // holder, so its promo must be shown again and made visible.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("2x1", text(holder.itemView, R.id.comercio_promo));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.comercio_promo).getVisibility());
    }
}
