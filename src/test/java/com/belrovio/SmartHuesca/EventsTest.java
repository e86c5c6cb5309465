/*
 * Tests the events section of MainActivity under Robolectric, working from data seeded into the
 * Firebase database. Each test writes events through put, which idles the main looper so the write
 * lands before the activity starts. openEvents reaches the list through the drawer and a bottom
 * tab. rows and filled read the laid-out row views back for assertions. Start and end dates are
 * written with the shared dd/MM/yyyy HH:mm format, and expected labels are built from that same
 * format. bind inflates a standalone EventAdapter, reused across calls, to check the price and
 * time labels one row at a time.
 */
package com.belrovio.SmartHuesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.MainActivity;
import com.belrovio.SmartHuesca.adapters.EventAdapter;
import com.belrovio.SmartHuesca.fragments.EventSheet;
import com.belrovio.SmartHuesca.utils.Event;
import com.gberti.SmartHuesca.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.web.WebStandIn;

/** The events section (list, votes, favourites, cinema tab, event sheet) and its labels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class EventsTest {

    /**
     * One hour in milliseconds; DAY is 24 of these, 86,400,000 ms, and every event time is an
     * offset from the test's own now.
     */
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;
    /**
     * Event dates and expected labels share this pattern, so "dd/MM/yyyy " is 11 characters and
     * substring(11) leaves just HH:mm.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    @Before
    public void setUp() {
        // Resets shared state before each test so that events, votes and favourites do not leak
        // from one test to the next.
        TestSupport.fresh();
    }

    /**
     * Copied into a HashMap because Map.of is immutable and the tests add and remove keys
     * afterwards; Map.of also rejects nulls, so price must be non-null here.
     */
    private Map<String, Object> event(String name, long start, long end, Object price) {
        return new HashMap<>(Map.of("nombre", name, "descripcion", "Desc " + name, "lugar", "Lugar " + name,
                "fecha", format.format(new Date(start)), "fecha-fin", format.format(new Date(end)), "precio", price));
    }

    private void put(String path, Object value) {
        // The write only reaches the app once the looper has run, which is why idle follows it
        // before any screen reads the node.
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        TestSupport.idle();
    }


    /** Opens the events section from the drawer, on the given bottom tab. */
    private View openEvents(int tab) {
        // A fresh MainActivity is started for each call, so every openEvents returns a new
        // fragment that reloads its data.
        MainActivity main = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
        // Selecting the drawer item directly runs the same handler a tap would, then idle lets the
        // fragment transaction commit.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_eventos));
        TestSupport.idle();
        ((BottomNavigationView) main.findViewById(R.id.navbar_eventos)).setSelectedItemId(tab);
        TestSupport.idle();
        // The section's content lives in this container, and callers look up their list inside it.
        return main.findViewById(R.id.espacioFragment);
    }

    private static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        // Assumes the adapter is set and every position has a laid-out holder;
        // findViewHolderForAdapterPosition returns null for positions not on screen, which would
        // throw here.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** The rows once the listing thread has set the adapter. */
    private static List<View> filled(RecyclerView list) throws InterruptedException {
        // Polls for at most 100 rounds of settle(100) until the background listing sets an
        // adapter; if none appears, rows throws on the null adapter.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            TestSupport.settle(100);
        }
        return rows(list);
    }

    private static String favourites() {
        // Favourites are kept as one JSON string under "listaEvs"; null means nothing has ever
        // been saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("eventos", Context.MODE_PRIVATE)
                .getString("listaEvs", null);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void futureEventsSortedWithVotesAndFavouriteStar() {
        long now = System.currentTimeMillis();
        // Two likes and two dislikes, so both counters read 2; the vote keyed ana_b belongs to the
        // user signed up below, which makes the dislike that user's own vote.
        Map<String, Object> later = event("Concierto", now + 3 * DAY, now + 3 * DAY + HOUR, 10);
        later.put("valores", Map.of("luis", "L", "marta", "D", "pepe", "L", "ana_b", "D"));
        put("eventos/a", later);
        // One like and no dislike: the dislike bar gets width 0 of the row.
        Map<String, Object> feria = event("Feria", now + DAY, now + 2 * DAY, 0);
        feria.put("valores", Map.of("luis", "L"));
        put("eventos/b", feria);
        // Ended two days ago, so it is left out and only two rows remain.
        put("eventos/c", event("Pasado", now - 3 * DAY, now - 2 * DAY, 0));
        // Signing up before the section opens is what makes the vote buttons and the star appear.
        TestSupport.signUp("ana.b@example.com", "secreto1");

        RecyclerView list = openEvents(R.id.action_eventos).findViewById(R.id.rvEventos);
        List<View> rows = rows(list);
        assertEquals(2, rows.size());
        // Rows are ordered by start: Feria at now + 1 day comes before Concierto at now + 3 days.
        assertEquals("Feria", text(rows.get(0), R.id.evento_titulo));
        assertEquals("Concierto", text(rows.get(1), R.id.evento_titulo));
        View concert = rows.get(1);
        assertEquals("2", text(concert, R.id.btn_MGEv));
        assertEquals("2", text(concert, R.id.btn_noMGEv));
        // the user's own earlier vote shows tinted
        assertEquals(ContextCompat.getColor(list.getContext(), R.color.rojo),
                ((TextView) concert.findViewById(R.id.btn_noMGEv)).getCurrentTextColor());
        // the bars split the row by the counts: 1 like and no dislike give the like bar all of it
        assertEquals(0, rows.get(0).findViewById(R.id.barra_nomgEv).getWidth());

        // the vote is kept under the mail's name part, dots as underscores; a second tap takes it back
        concert.findViewById(R.id.btn_MGEv).performClick();
        // A like replaces the user's earlier dislike under the same key rather than adding a
        // second vote.
        assertEquals("L", TestSupport.read("eventos/a/valores/ana_b"));
        concert.findViewById(R.id.btn_noMGEv).performClick();
        assertEquals("D", TestSupport.read("eventos/a/valores/ana_b"));
        concert.findViewById(R.id.btn_noMGEv).performClick();
        // Tapping the vote the user already holds removes the key altogether.
        assertNull(TestSupport.read("eventos/a/valores/ana_b"));
        // each row acts on its own event's vote, whichever row was drawn last
        concert.findViewById(R.id.btn_MGEv).performClick();
        // The Feria row was bound first, yet its click still writes under eventos/b, not under the
        // concert's path.
        rows.get(0).findViewById(R.id.btn_MGEv).performClick();
        assertEquals("L", TestSupport.read("eventos/b/valores/ana_b"));

        View star = concert.findViewById(R.id.evento_btnguardar);
        assertEquals(View.VISIBLE, star.getVisibility());
        star.performClick();
        // The saved entry carries the event's title as a JSON field, and only the starred event is
        // stored.
        assertTrue(favourites().contains("\"title\":\"Concierto\"") && !favourites().contains("Feria"));
        star.performClick();
        // Unstarring leaves an empty JSON array rather than removing the key.
        assertEquals("[]", favourites());
    }

    @Test
    public void eventsWithoutTextOrPriceAreListedAndWithoutDatesLeftOut() {
        long now = System.currentTimeMillis();
        Map<String, Object> bare = event("Charla", now + DAY, now + 2 * DAY, 0);
        // Description, place and price are optional: the event still lists, with its price label
        // hidden.
        bare.keySet().removeAll(Arrays.asList("descripcion", "lugar", "precio"));
        put("eventos/a", bare);
        Map<String, Object> undated = event("Sin fin", now + DAY, now + 2 * DAY, 0);
        // Without an end date the event is dropped from the list.
        undated.remove("fecha-fin");
        put("eventos/b", undated);

        List<View> rows = rows(openEvents(R.id.action_eventos).findViewById(R.id.rvEventos));
        assertEquals(1, rows.size());
        assertEquals("Charla", text(rows.get(0), R.id.evento_titulo));
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.evento_precio).getVisibility());
    }

    @Test
    public void cinemaTabShowsTodaysCachedListingOrFetchesANewOne() throws Exception {
        // Same day format as the cache's date key, so a cached listing stamped today counts as
        // current.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        SharedPreferences cache = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Cartelera", Context.MODE_PRIVATE);
        // The listing is stored with the date of its last download, and a match with today means
        // no fetch.
        cache.edit().putString("UltimaModificacionCartelera", today)
                .putString("Cartelera", "[{\"name\":\"Guardada\",\"times\":[\"18:00\"]}]").commit();
        // Serves a different listing, so the test can tell a cached row apart from a fetched one;
        // finally stops the server even when an assertion fails.
        WebStandIn web = WebStandIn.start("{\"cinema\": [{\"title\": \"Nueva\", \"showtimes\": [\"17:00\", \"21:30\"]},"
                + " {\"title\": \"Sin sesiones\", \"showtimes\": []}]}");
        try {
            RecyclerView films = openEvents(R.id.action_cartelera).findViewById(R.id.rv_pelis);
            assertEquals(View.VISIBLE, films.getVisibility());
            // filled is needed because the listing is set on the list from another thread.
            List<View> rows = filled(films);
            // Only the cached film shows, which proves the web listing was not used.
            assertEquals(1, rows.size());
            assertEquals("Guardada", text(rows.get(0), R.id.pelicula_titulo));

            // Any date other than today marks the cache stale, so the next opening fetches the
            // listing.
            cache.edit().putString("UltimaModificacionCartelera", "01/01/2000").commit();
            rows = filled(openEvents(R.id.action_cartelera).findViewById(R.id.rv_pelis));
            assertEquals("Nueva", text(rows.get(0), R.id.pelicula_titulo));
            ViewGroup hours = rows.get(0).findViewById(R.id.pelicula_horas);
            // Each showtime is its own child view, in order, so index 1 is the second session.
            assertEquals("21:30", ((TextView) hours.getChildAt(1)).getText().toString());
            // a film without showtimes is listed all the same
            hours = rows.get(1).findViewById(R.id.pelicula_horas);
            // With no showtimes the row holds a single placeholder label instead of an empty list.
            assertEquals("No hay horarios disponibles", ((TextView) hours.getChildAt(0)).getText().toString());
            // A successful fetch rewrites both the date stamp and the stored listing.
            assertEquals(today, cache.getString("UltimaModificacionCartelera", null));
            assertTrue(cache.getString("Cartelera", "").contains("Nueva"));
        } finally {
            web.stop();
        }
    }

    @Test
    public void signedOutRowOpensEventSheetWithActsBuyAndShare() {
        long now = System.currentTimeMillis();
        Map<String, Object> fest = event("Festival", now + DAY, now + 2 * DAY, 15);
        fest.put("web", "entradas.example/festival");
        // The acts come as a list of maps with hora and titulo, and each becomes a row in the
        // sheet.
        fest.put("grupo", Arrays.asList(Map.of("hora", "18:00", "titulo", "Apertura")));
        put("eventos/fest1", fest);

        RecyclerView list = openEvents(R.id.action_eventos).findViewById(R.id.rvEventos);
        // The list's context is the hosting activity, which owns the sheet's fragment manager.
        MainActivity main = (MainActivity) list.getContext();
        // signed out: no votes, no star
        View row = rows(list).get(0);
        assertEquals(View.GONE, row.findViewById(R.id.layoutLikeEv).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.evento_btnguardar).getVisibility());
        row.performClick();
        TestSupport.idle();
        // The sheet is looked up by the tag it is shown with.
        EventSheet sheet = (EventSheet) main.getSupportFragmentManager().findFragmentByTag("BottomSheetEvento");
        View v = sheet.getView();
        assertEquals("Festival", text(v, R.id.titulo_modal_evento));
        // The end date is prefixed with "Hasta: " in the shared format.
        assertEquals("Hasta: " + format.format(new Date(now + 2 * DAY)), text(v, R.id.hasta_modal_evento));
        assertEquals(View.VISIBLE, v.findViewById(R.id.tit_actosdeesteevento).getVisibility());
        // Each act row shows the hour first and the title second.
        ViewGroup actRow = (ViewGroup) ((LinearLayout) v.findViewById(R.id.linear_actos_modal)).getChildAt(0);
        assertEquals("18:00", ((TextView) actRow.getChildAt(0)).getText().toString());
        assertEquals("Apertura", ((TextView) actRow.getChildAt(1)).getText().toString());

        v.findViewById(R.id.fab_comprar_entrada).performClick();
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The stored web value has no scheme, and the buy intent gains an http scheme in front of
        // it.
        assertEquals("http://entradas.example/festival", buy.getDataString());
        v.findViewById(R.id.b_share).performClick();
        // Sharing goes through a chooser, so the real share intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with a path that uses the event's database key, fest1.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(": https://city-guide.example/evento/fest1"));
    }

    /**
     * Backing list handed to the adapter once; bind clears and refills it, so notifyDataSetChanged
     * is enough to show the new event.
     */
    private final List<Event> shown = new ArrayList<>();
    /**
     * Created on the first bind and reused, so later binds rebind a recycled row.
     */
    private RecyclerView single;

    /** Binds one event into the one row of EventAdapter (no user), the row of the last call, and returns it. */
    private View bind(long start, float price) {
        shown.clear();
        // The price under test goes in as the float, and the event always ends one hour after
        // start.
        shown.add(new Event("E", "d", "p", null, start, start + HOUR, price, null, new HashMap<>(), "eventos/e"));
        if (single == null) {
            // Row layouts need theme attributes, so the application context is wrapped with
            // AppTheme.
            Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
            single = new RecyclerView(context);
            single.setLayoutManager(new LinearLayoutManager(context));
            // The null arguments leave the adapter without a user, so no vote or star controls
            // apply.
            single.setAdapter(new EventAdapter(shown, null, null, context, false));
        }
        single.getAdapter().notifyDataSetChanged();
        // An exact 720×1200 measure and layout make the list create and bind its row without any
        // window.
        single.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        single.layout(0, 0, 720, 1200);
        return single.getChildAt(0);
    }

    @Test
    public void priceAndTimeLabels() {
        long now = System.currentTimeMillis();
        long start = now + DAY;
        assertEquals("Gratis", text(bind(start, 0f), R.id.evento_precio));
        // Under a cent still counts as free: 0.004 reads "Gratis", like 0.
        assertEquals("Gratis", text(bind(start, 0.004f), R.id.evento_precio));
        // A negative price hides the label rather than printing it.
        assertEquals(View.GONE, bind(start, -1f).findViewById(R.id.evento_precio).getVisibility());
        assertEquals(View.VISIBLE, bind(start, 12.5f).findViewById(R.id.evento_precio).getVisibility());
        // Two decimals, a dot separator and a trailing euro sign: 12.5 becomes "12.50 €" and 3
        // becomes "3.00 €".
        assertEquals("12.50 €", text(bind(start, 12.5f), R.id.evento_precio));
        assertEquals("3.00 €", text(bind(start, 3f), R.id.evento_precio));

        // started already: only the time
        long started = now - 2 * HOUR;
        // For an event started two hours ago the label is just HH:mm, the format's characters from
        // index 11 on.
        assertEquals(format.format(new Date(started)).substring(11), text(bind(started, 1f), R.id.evento_hora));
        // a later year (not on today's day and month): the full date
        long nextYear = now + 367 * DAY;
        assertEquals(format.format(new Date(nextYear)), text(bind(nextYear, 1f), R.id.evento_hora));
        // another day: day/month " a las " time, or the full date when that day is next year
        long later = now + 2 * DAY;
        String full = format.format(new Date(later));
        // The expected label depends on the calendar: from 30 December, two days later is in the
        // next year and needs the full date.
        String expected = new Date(later).getYear() > new Date(now).getYear()
                ? full : full.substring(0, 5) + " a las " + full.substring(11);
        assertEquals(expected, text(bind(later, 1f), R.id.evento_hora));
    }
}
