/*
 * Tests the home screen of MainActivity: hour-based suggestion cards, promotions limited to a time
 * window, drawer badges read from the database's menu node, weather fetched over HTTP with a
 * forecast cached per day, and the signed-in header and new-post button. setUp resets state,
 * grants INTERNET, saves the default time zone and sends HTTP through a local proxy port, so no
 * test reaches the web unless it starts a WebStandIn. tearDown puts the zone and proxy back.
 * atHour fixes the local hour by changing the JVM's default zone, and rows lays out a list and
 * flattens each row into a string.
 */
package com.belrovio.SmartHuesca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.CambiarDatosActivity;
import com.belrovio.SmartHuesca.activities.MainActivity;
import com.belrovio.SmartHuesca.activities.UsuarioActivity;
import com.belrovio.SmartHuesca.adapters.ForecastAdapter;
import com.belrovio.SmartHuesca.adapters.IdeaAdapter;
import com.belrovio.SmartHuesca.fragments.PostUploadSheet;
import com.belrovio.SmartHuesca.fragments2.ComerciosFragment;
import com.belrovio.SmartHuesca.fragments2.HomeFragment;
import com.belrovio.SmartHuesca.utils.CardItem;
import com.belrovio.SmartHuesca.utils.Forecast;
import com.gberti.SmartHuesca.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.web.WebStandIn;

/** The home screen (cards, promotions, drawer badges, weather, the signed-in parts). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class HomeTest {

    private static final long HOUR = 3600000L;

    /**
     * Saved so that tearDown can undo the default zone that atHour changes, keeping the shifted
     * zone from leaking into other tests.
     */
    private TimeZone savedZone;

    @Before
    public void setUp() {
        TestSupport.fresh();
        // Granted because the weather fetch needs network permission before it will run at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        savedZone = TimeZone.getDefault();
        // No web stand-in unless a test starts one: the weather requests go to a closed port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
    }

    @After
    public void tearDown() {
        // Restored after every test, since TimeZone.setDefault affects the whole JVM.
        TimeZone.setDefault(savedZone);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A time zone in which the local time now is hour:30, so the hour-based cards are known. */
    private static void atHour(int hour) {
        long day = 24 * HOUR;
        // Offset from UTC that puts local time at hour:30. For example, at 08:00 UTC with hour 11
        // the offset is +3.5 h; at 20:00 UTC floorMod gives 15.5 h.
        long offset = Math.floorMod(hour * HOUR + HOUR / 2 - System.currentTimeMillis() % day, day);
        // Offsets over 12 h are moved back a day, so 15.5 h becomes −8.5 h; the result always lies
        // within ±12 h and fits the int the zone needs.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 * HOUR ? offset - day : offset), "test"));
    }

    private static MainActivity startMain() {
        return TestSupport.startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static Fragment shown(MainActivity main) {
        // The screen shown in the content container, used to tell the home screen from a section
        // opened by a card.
        return main.getSupportFragmentManager().findFragmentById(R.id.espacioFragment);
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Hidden views read as "", so a GONE label and an empty text give the same result.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The shown rows of a list, each as the texts of the given views joined with '|'. */
    private static List<String> rows(RecyclerView list, int... ids) {
        // A 2000 by 2000 layout makes the list create a child for each row that fits; only
        // laid-out children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                // The separator is added only between fields, so a row with one id has no '|'.
                row.append(row.length() > 0 ? "|" : "").append(text(list.getChildAt(i), id));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static Map<String, Object> promo(String title, long start, long end) {
        Map<String, Object> promo = new HashMap<>();
        promo.put("titulo", title);
        promo.put("descripcion", "Solo esta semana");
        promo.put("etiqueta", "Oferta");
        // inicio and fin are epoch milliseconds, the window in which the promotion is shown.
        promo.put("inicio", start);
        promo.put("fin", end);
        promo.put("colorTag", "#FF8800");
        return promo;
    }

    @Test
    public void homeShowsHourCardsPromotionsInTheirWindowAndDrawerBadges() {
        // The cards below are only stable when local time is 11:30.
        atHour(11);
        long now = System.currentTimeMillis();
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        // Only p1's window contains now; p2 ended a minute ago and p3 starts in an hour, so
        // neither is listed.
        db.child("promocionados/p1").setValue(promo("Feria del libro", now - HOUR, now + HOUR));
        db.child("promocionados/p2").setValue(promo("Rebajas pasadas", now - 2 * HOUR, now - 60000));
        db.child("promocionados/p3").setValue(promo("Mercado del sábado", now + HOUR, now + 2 * HOUR));
        // A "*" value gives item 2 a plain dot with no text, while a word is shown as a text badge
        // on item 5.
        db.child("menu/2").setValue("*");
        db.child("menu/5").setValue("Nuevo");
        TestSupport.idle();

        MainActivity main = startMain();
        RecyclerView cards = main.findViewById(R.id.rvInicio);
        // Order: the join card with its "Tu cuenta" label, the three suggestions for 11:30, then
        // the live promotion with its tag.
        assertEquals(Arrays.asList("Únete|Tu cuenta", "Ir de compras|", "Ir de tapas|", "Dar un paseo|",
                "Feria del libro|Oferta"), rows(cards, R.id.idea_titulo, R.id.idea_etiqueta));

        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        ViewGroup dot = (ViewGroup) drawer.getItem(2).getActionView();
        assertEquals(1, dot.getChildCount());
        assertFalse(dot.getChildAt(0) instanceof TextView);
        assertEquals("Nuevo", ((TextView) ((ViewGroup) drawer.getItem(5).getActionView()).getChildAt(0)).getText().toString());
        // A menu index with no value in the database gets no action view at all.
        assertNull(drawer.getItem(3).getActionView());

        // a promotion opens nothing, the join card the account, a suggestion its section
        cards.getChildAt(4).performClick();
        cards.getChildAt(0).performClick();
        TestSupport.idle();
        assertEquals(UsuarioActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The account opens as a new activity, leaving the home fragment in place.
        assertTrue(shown(main) instanceof HomeFragment);
        cards.getChildAt(2).performClick();
        TestSupport.idle();
        assertTrue(shown(main) instanceof ComerciosFragment);
        // The tapas card opens the shops section filtered by a one-element tag array.
        assertArrayEquals(new String[]{"tapas"}, shown(main).getArguments().getStringArray("tag"));
    }

    @Test
    public void suggestionCardsFollowTheHourOfTheDay() {
        // 10 to 12 is in the home screen's test
        int[] hours = {9, 13, 16, 21};
        // At 9:30 only the join card shows, and at 21:30 the list has no Eventos card.
        List<List<String>> expected = Arrays.asList(
                Collections.<String>emptyList(),
                Arrays.asList("Comer bien", "Comer barato", "Eventos"),
                Arrays.asList("Ir de tapas", "Dar un paseo", "Eventos"),
                Arrays.asList("Comer bien", "Comer barato"));
        for (int i = 0; i < hours.length; i++) {
            atHour(hours[i]);
            // Each hour needs a new MainActivity, because the cards are chosen when the screen is
            // built.
            List<String> titles = rows((RecyclerView) startMain().findViewById(R.id.rvInicio), R.id.idea_titulo);
            assertEquals("Únete", titles.remove(0));
            assertEquals("at " + hours[i] + ":30", expected.get(i), titles);
        }
    }

    @Test
    public void signedInHomeShowsTheUserAndTheNewPostButton() {
        TestSupport.signUp("ana@example.com", "secreto1");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Sets a display name so the drawer header has one to show; idle applies the change first.
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Ana Pérez").build());
        TestSupport.idle();

        MainActivity main = startMain();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ana Pérez", text(header, R.id.txt_navHnombre));
        assertEquals("ana@example.com", text(header, R.id.txt_navHmail));
        // A signed-in user gets no join card.
        assertFalse(rows((RecyclerView) main.findViewById(R.id.rvInicio), R.id.idea_titulo).contains("Únete"));
        View fab = main.findViewById(R.id.fab_nuevoPost);
        assertEquals(View.VISIBLE, fab.getVisibility());

        // without a social profile the button asks for one first
        fab.performClick();
        TestSupport.idle();
        assertEquals(CambiarDatosActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A nick under the user's social node is what the button checks; once it is set, the
        // second click opens the post sheet.
        FirebaseDatabase.getInstance().getReference().child("social/usuarios/" + user.getUid() + "/nick").setValue("ana");
        fab.performClick();
        TestSupport.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("nuevoPost") instanceof PostUploadSheet);
    }

    /** The stand-in's weather data: current temperature, and the first day's high. */
    private static String weather(double temp, int firstHigh) {
        // temp_c goes in as a number while the other values are strings; three forecast days
        // follow.
        return "{\"weather\": {\"current_observation\": {\"icon\": \"rain\", \"temp_c\": " + temp
                + ", \"feelslike_c\": \"19\", \"relative_humidity\": \"71%\", \"precip_1hr_metric\": \"1.5\"},"
                + " \"forecastday\": [{\"high\": \"" + firstHigh + "\", \"low\": \"8\", \"icon\": \"rain\", \"qpf_allday_mm\": 4.5},"
                + " {\"high\": \"18\", \"low\": \"7\", \"icon\": \"clear\", \"qpf_allday_mm\": 0},"
                + " {\"high\": \"17\", \"low\": \"6\", \"icon\": \"chancerain\", \"qpf_allday_mm\": 1}]}}";
    }

    @Test
    public void weatherComesFromTheWebAndTheForecastIsCachedForTheDay() throws Exception {
        // without the web the weather stays blank
        MainActivity main = startMain();
        // Leaves time for the fetch to fail against the closed proxy port before checking that
        // nothing was filled in.
        TestSupport.settle(1000);
        assertEquals("", text(main.getWindow().getDecorView(), R.id.tvTemp));
        RecyclerView days = main.findViewById(R.id.rv10diasTiempo);
        // With no forecast at all the day list never receives an adapter.
        assertNull(days.getAdapter());

        WebStandIn web = WebStandIn.start(weather(21.6, 20));
        try {
            main.findViewById(R.id.btnRefreshTiempo).performClick();
            TestSupport.settle(1500);
            View screen = main.getWindow().getDecorView();
            // The temperature is cut, not rounded: 21.6 shows as 21ºC and 9.2 later as 9ºC.
            assertEquals("21ºC", text(screen, R.id.tvTemp));
            assertEquals("Sensación térmica: 19ºC", text(screen, R.id.tvSensTerm));
            assertEquals("Humedad: 71%", text(screen, R.id.tvHumedad));
            assertEquals("Lluvia: 1.5mm", text(screen, R.id.tvLluviaHora));
            LocalDate third = LocalDate.now().plusDays(2);
            // Day labels run Hoy, Mañana, then day/month without zero padding; 4.5 mm of rain
            // shows, 0 leaves the label empty, and 1.0 prints as "1mm".
            assertEquals(Arrays.asList("Hoy|20ºC\n8ºC|4.5mm", "Mañana|18ºC\n7ºC|",
                    third.getDayOfMonth() + "/" + third.getMonthValue() + "|17ºC\n6ºC|1mm"),
                    rows(days, R.id.tvRVdia, R.id.tvRVmaxMin, R.id.tvRVlluvia));
        } finally {
            web.stop();
        }

        // later the same day: conditions are fetched again, the forecast comes from the cache
        web = WebStandIn.start(weather(9.2, 30));
        try {
            main.findViewById(R.id.btnRefreshTiempo).performClick();
            TestSupport.settle(1500);
            assertEquals("9ºC", text(main.getWindow().getDecorView(), R.id.tvTemp));
            // Same-day refreshes only renew the current conditions.
            assertEquals("Hoy|20ºC\n8ºC", rows(days, R.id.tvRVdia, R.id.tvRVmaxMin).get(0));
        } finally {
            web.stop();
        }
    }

    @Test
    public void aFailedFirstDownloadOfTheDayKeepsNoStaleForecast() throws Exception {
        // yesterday's forecast is cached, and today's first download finds no web
        RuntimeEnvironment.getApplication().getSharedPreferences("tiempo", Context.MODE_PRIVATE).edit()
                .putLong("timestamp", System.currentTimeMillis() - 24 * HOUR).putString("10dias", "{}").commit();
        MainActivity main = startMain();
        TestSupport.settle(1000);
        WebStandIn web = WebStandIn.start(weather(21.6, 20));
        try {
            main.findViewById(R.id.btnRefreshTiempo).performClick();
            TestSupport.settle(1500);
            // After the failed first download the refresh still fetches today's forecast, and does
            // not fall back to the stale "{}".
            assertEquals(Arrays.asList("Hoy|20ºC\n8ºC", "Mañana|18ºC\n7ºC"),
                    rows(main.findViewById(R.id.rv10diasTiempo), R.id.tvRVdia, R.id.tvRVmaxMin).subList(0, 2));
        } finally {
            web.stop();
        }
    }

    @Test
    public void rainLabelDropsFractionsUnderATenthAndHidesDryDays() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        // 2.05 drops to "2mm" because its fraction is under a tenth, 2.3 keeps its decimal, and 0
        // or −1 hide the label.
        double[] rain = {3.0, 2.05, 2.3, 0, -1};
        String[] label = {"3mm", "2mm", "2.3mm", "", ""};
        List<Forecast> days = new ArrayList<>();
        for (double mm : rain) {
            days.add(new Forecast("Hoy", "20ºC\n8ºC", "", mm));
        }
        ForecastAdapter adapter = new ForecastAdapter(days, context);
        // one holder bound again and again, as a recycled row is
        ForecastAdapter.ForecastHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        for (int i = 0; i < rain.length; i++) {
            adapter.onBindViewHolder(holder, i);
            assertEquals("rain " + rain[i], label[i], text(holder.itemView, R.id.tvRVlluvia));
        }
    }

    @Test
    public void cardRowBoundAfterAPromotionShowsItsIcon() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        // The first card has no icon (−1), the second has a drawable resource.
        IdeaAdapter adapter = new IdeaAdapter(Arrays.asList(new CardItem("Feria", "", "", -1, 0, "", null),
                new CardItem("Ir de tapas", "", "", R.drawable.ic_tomaralgo, 0, "bar", null)), null, context);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        // The second card is bound after the icon-less promotion, so its icon must become visible
        // again on the reused view.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.icono_idea).getVisibility());
    }
}
