/*
 * Drives the main screen end to end under Robolectric. It covers the launch from the splash to
 * home, and the tour shown on first run or after the stored version changes. It also covers the
 * drawer swapping sections in the espacioFragment container, view links that open an event sheet,
 * a venue sheet or a stop, state kept when the activity is recreated, and the toolbar options
 * menu. Each test begins with TestSupport.fresh(), INTERNET granted and a new WebStandIn, which
 * tearDown stops again. The helpers open builds the launch intent, shown reads the current section
 * and nextStarted takes one recorded start at a time, and the assertions are built on these three.
 */
package com.belrovio.SmartHuesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Looper;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belrovio.SmartHuesca.activities.BarcodeActivity;
import com.belrovio.SmartHuesca.activities.InformacionActivity;
import com.belrovio.SmartHuesca.activities.MainActivity;
import com.belrovio.SmartHuesca.activities.ShortenActivity;
import com.belrovio.SmartHuesca.activities.SplashActivity;
import com.belrovio.SmartHuesca.activities.TourActivity;
import com.belrovio.SmartHuesca.activities.UsuarioActivity;
import com.belrovio.SmartHuesca.fragments2.BusinessListFragment;
import com.belrovio.SmartHuesca.fragments2.ComerciosFragment;
import com.belrovio.SmartHuesca.fragments2.EventsFragment;
import com.belrovio.SmartHuesca.fragments2.HomeFragment;
import com.belrovio.SmartHuesca.fragments2.PlacesFragment;
import com.belrovio.SmartHuesca.fragments2.ServiciosFragment;
import com.belrovio.SmartHuesca.fragments2.SocialFragment;
import com.belrovio.SmartHuesca.fragments2.TransportFragment;
import com.gberti.SmartHuesca.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.web.WebStandIn;

/** Start and first run, the drawer, the links, the options menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class MainFlowTest {

    /**
     * Created in setUp and kept so tearDown stops the same instance the test used.
     */
    private WebStandIn web;

    @Before
    public void setUp() {
        TestSupport.fresh();
        // granted at install on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The home screen and some sections read the web: the stand-in answers them.
        web = WebStandIn.start();
    }

    @After
    public void tearDown() {
        // JUnit runs this method even when the test fails, so every test's instance is stopped
        // before the next one starts another.
        web.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each call removes the oldest start the shadow application recorded and returns null once
     * none are left, which is how the tests prove that nothing was started.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * With a null link the intent carries no action or data, as a launcher start would. Otherwise
     * it becomes an ACTION_VIEW whose data is the parsed link, as a tapped link delivers it.
     */
    private static MainActivity open(String link) {
        Intent intent = new Intent(app(), MainActivity.class);
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        return TestSupport.startMain(intent);
    }

    private static Fragment shown(MainActivity main) {
        // The section chosen in the drawer is whatever fragment currently fills the
        // espacioFragment container, so the tests compare its class.
        return main.getSupportFragmentManager().findFragmentById(R.id.espacioFragment);
    }

    private static String text(View root, int id) {
        // The view must exist under root and be a TextView; otherwise the cast or the null view
        // throws and the test fails there.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the drawer's slide finish: frames are drawn while the clock runs. */
    private static void drawFrames(MainActivity main) {
        // Forty steps of 20 ms move the main looper's clock on by 800 ms in all. Drawing the decor
        // view at each step lets the frame-driven drawer slide advance, so isDrawerOpen reports
        // its final state.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(new Canvas());
        }
    }

    /** Pages through the tour with NEXT and gives each slide's title. */
    private static List<String> slideTitles(TourActivity tour) {
        List<String> titles = new ArrayList<>();
        View next = tour.findViewById(R.id.appintro_next);
        while (true) {
            // The title is read as the first child of the slide's root inside appintro_frame, so
            // this depends on the slide layout placing its title view first.
            ViewGroup slide = (ViewGroup) ((ViewGroup) tour.findViewById(R.id.appintro_frame)).getChildAt(0);
            titles.add(((TextView) slide.getChildAt(0)).getText().toString());
            // NEXT is hidden on the last slide, and that slide's title is added before the loop
            // stops. A tour of n slides therefore gives n titles after n - 1 clicks.
            if (next.getVisibility() != View.VISIBLE) {
                return titles;
            }
            next.performClick();
            TestSupport.idle();
        }
    }

    @Test
    public void launcherOpensHomeAndTheTourOnlyOnFirstRunOrNewVersion() {
        // Clearing the app's PREFERENCE file makes this run look like a first launch, since the
        // version kept there decides whether the tour appears.
        SharedPreferences prefs = app().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();

        // setup() carries the splash through create, start and resume. By then it must have asked
        // for MainActivity and be finishing.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent toMain = nextStarted();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The captured intent is started unchanged, so MainActivity receives exactly what the
        // splash sent.
        MainActivity main = TestSupport.startMain(toMain);
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals("Inicio", main.getSupportActionBar().getTitle().toString());

        // first run: six feature slides, then the three news slides
        Intent toTour = nextStarted();
        assertEquals(TourActivity.class.getName(), toTour.getComponent().getClassName());
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, toTour).setup().get();
        TestSupport.idle();
        List<String> titles = slideTitles(tour);
        // Nine titles: indices 0 to 5 are the feature slides and index 6 is the first news slide,
        // which the title checks below rely on.
        assertEquals(9, titles.size());
        // the call permission is asked at the second slide
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(nextStarted()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        assertEquals("Mira los horarios de autobús", titles.get(0));
        assertEquals("Nuevas funciones sociales", titles.get(6));
        // DONE ends the tour, and the activity must be finishing right after the click.
        tour.findViewById(R.id.appintro_done).performClick();
        assertTrue(tour.isFinishing());

        // the next start has no tour
        open(null);
        // A null here means the queue is empty, so this second start launched no TourActivity and
        // the first run was recorded.
        assertNull(nextStarted());

        // a newer versionCode shows it once more, with the news slides only
        prefs.edit().putInt("version", 11).commit();
        // With the stored version changed, one more start shows the tour with only the three news
        // slides, in this order.
        open(null);
        tour = Robolectric.buildActivity(TourActivity.class, nextStarted()).setup().get();
        TestSupport.idle();
        assertEquals(Arrays.asList("Nuevas funciones sociales", "Interfaz más clara y más teléfonos de utilidad",
                "Mejoramos el acortador de direcciones"), slideTitles(tour));
        // The following start shows nothing again, so the changed version was written back and the
        // tour appears once per version.
        open(null);
        assertNull(nextStarted());
    }

    @Test
    public void drawerSectionsReplaceTheScreenAndBackClosesTheDrawerFirst() throws Exception {
        MainActivity main = open(null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Items and screens are paired by index. nav_inicio comes last so the loop ends back on
        // the home section.
        int[] items = {R.id.nav_desplazar, R.id.nav_eventos, R.id.nav_comercios, R.id.nav_restaurantes_bares,
                R.id.nav_noticias, R.id.nav_servicios, R.id.nav_verdes_park, R.id.nav_inicio};
        Class<?>[] screens = {TransportFragment.class, EventsFragment.class, BusinessListFragment.class,
                ComerciosFragment.class, SocialFragment.class, ServiciosFragment.class, PlacesFragment.class,
                HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            // The drawer is opened without animation so it is fully open before the item is
            // chosen.
            drawer.openDrawer(GravityCompat.START, false);
            // performIdentifierAction with flag 0 runs the same selection path a tap on the menu
            // item runs.
            nav.getMenu().performIdentifierAction(items[i], 0);
            TestSupport.settle(200);
            assertEquals(screens[i], shown(main).getClass());
            // The drawer closes with an animation, so frames are drawn before checking that it is
            // closed.
            drawFrames(main);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }

        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, the first back press only closes it and must not finish the
        // activity.
        main.onBackPressed();
        drawFrames(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        // With the drawer already closed, the second back press finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void linksOpenTheEventSheetTheVenueSheetOrTheStop() {
        // One event is written at eventos/ev1 in the realtime database. One shop and one bar are
        // written under the same id v1, in the Firestore collections comercios and restaurantes.
        Map<String, Object> act = new HashMap<>();
        act.put("hora", "20:00");
        act.put("titulo", "Apertura");
        Map<String, Object> event = new HashMap<>();
        event.put("nombre", "Concierto de primavera");
        event.put("descripcion", "Orquesta en el parque");
        event.put("lugar", "Palacio de Congresos");
        event.put("fecha-fin", "5/3/2031 9:05");
        // grupo holds a list of activity maps, each with hora and titulo; this event has one
        // entry.
        event.put("grupo", new ArrayList<>(Collections.singletonList(act)));
        FirebaseDatabase.getInstance().getReference().child("eventos/ev1").setValue(event);
        Map<String, Object> shop = new HashMap<>();
        shop.put("nombre", "Librería Central");
        shop.put("tipo", "Librería");
        FirebaseFirestore.getInstance().collection("comercios").document("v1").set(shop);
        Map<String, Object> bar = new HashMap<>();
        bar.put("nombre", "Bar El Tubo");
        bar.put("tipo", "Tapas");
        FirebaseFirestore.getInstance().collection("restaurantes").document("v1").set(bar);
        TestSupport.idle();

        // An evento link opens the event's bottom sheet, found by the tag BottomSheetEvento and
        // filled from the stored event.
        MainActivity main = open("https://city-guide.example/evento/ev1");
        View sheet = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BottomSheetEvento")).getView();
        assertEquals("Concierto de primavera", text(sheet, R.id.titulo_modal_evento));
        assertEquals("Palacio de Congresos", text(sheet, R.id.lugar_modal_evento));
        // The end line is the st_hasta text followed by fecha-fin, with the single-digit day,
        // month and hour padded to two digits.
        assertEquals(main.getString(R.string.st_hasta) + "05/03/2031 09:05", text(sheet, R.id.hasta_modal_evento));

        main = open("https://city-guide.example/comercio/v1");
        sheet = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("InfoComercio")).getView();
        assertEquals("Librería Central", text(sheet, R.id.txt_modal_titulo));

        // Both venues share the id v1, so this link must read the restaurantes collection: seeing
        // the shop's name here would mean comercios was read.
        main = open("https://city-guide.example/bar/v1");
        sheet = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("InfoComercio")).getView();
        assertEquals("Bar El Tubo", text(sheet, R.id.txt_modal_titulo));
        // a bar link opens the bar as a bar: its share link is the bar's
        sheet.findViewById(R.id.b_share).performClick();
        // Share starts a chooser whose EXTRA_INTENT carries the text. The link at the end of that
        // text must use the bar path, not the comercio path.
        assertTrue(nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(": https://city-guide.example/bar/v1"));

        // A parada link switches to the transport section with the stop field showing the code 05
        // and its stop name.
        main = open("https://city-guide.example/parada/05");
        assertTrue(shown(main) instanceof TransportFragment);
        assertEquals("05 - Universidad", text(main.getWindow().getDecorView(), R.id.autoCompletarParada));

        // an event that does not exist opens nothing over the home screen
        main = open("https://city-guide.example/evento/nada");
        // An id with no stored event must leave no event sheet behind and keep the home section
        // shown.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("BottomSheetEvento"));
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void aRotatedScreenKeepsTheChosenSectionAndDoesNotFollowTheLinkAgain() throws Exception {
        // The controller is kept so this very activity can be recreated, as a rotation would do.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://city-guide.example/parada/05"))).setup();
        TestSupport.idle();
        ((NavigationView) screen.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_eventos, 0);
        TestSupport.settle(200);
        // recreate() rebuilds the activity from its saved state. The events section chosen before
        // must come back rather than the stop screen the link asked for.
        MainActivity main = screen.recreate().get();
        TestSupport.settle(200);
        Fragment events = shown(main);
        assertTrue(events instanceof EventsFragment);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.nav_eventos, 0);
        TestSupport.idle();
        // Choosing the section that is already shown keeps the same fragment instance instead of
        // replacing it.
        assertSame(events, shown(main));
        menu.performIdentifierAction(R.id.nav_inicio, 0);
        TestSupport.idle();
        assertTrue(shown(main) instanceof HomeFragment);
    }

    private static Intent choose(Menu menu, int item) {
        // Each choice returns the one intent it started and consumes it; a choice that started
        // nothing returns null.
        menu.performIdentifierAction(item, 0);
        TestSupport.idle();
        return nextStarted();
    }

    @Test
    public void optionsMenuSharesTheAppAndOpensAccountInformationShortenerAndScan() {
        MainActivity main = open(null);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Sharing the app sends plain text made of the string_compartir_descargarapp text
        // unchanged.
        Intent share = choose(menu, R.id.action_compartir);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.string_compartir_descargarapp), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(UsuarioActivity.class.getName(), choose(menu, R.id.action_cuenta).getComponent().getClassName());
        assertEquals(InformacionActivity.class.getName(), choose(menu, R.id.action_informacion_app).getComponent().getClassName());
        assertEquals(ShortenActivity.class.getName(), choose(menu, R.id.action_acortar).getComponent().getClassName());
        // The scanner is opened with the extra tipo set to usuario, the kind used for scanning a
        // user's code.
        Intent scan = choose(menu, R.id.action_escanear);
        assertEquals(BarcodeActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("usuario", scan.getStringExtra("tipo"));
    }
}
