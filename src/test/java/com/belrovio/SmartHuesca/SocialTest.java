/*
 * Exercises the social section of MainActivity and BarrioActivity against the Firebase Realtime
 * Database and Firestore, emptied by TestSupport.fresh before each test. Each test writes its data
 * first and then opens the news section through openNews, so the screen starts from those initial
 * reads; writes made afterwards reach it only once TestSupport.idle runs the queued callbacks.
 * Signed out, only the news carousel is filled. Signed in, posts and upcoming meetups appear too,
 * along with a communities tab that lists communities or, once the user has an entry in one, opens
 * that community directly.
 */
package com.belrovio.SmartHuesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.BarrioActivity;
import com.belrovio.SmartHuesca.activities.MainActivity;
import com.gberti.SmartHuesca.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The news carousel, users' posts, meetups and the communities with BarrioActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class SocialTest {

    /**
     * One day in milliseconds, 86,400,000, used to place post and meetup dates whole days before
     * or after now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private DatabaseReference root;
    private CollectionReference communities;

    @Before
    public void setUp() {
        TestSupport.fresh();
        // Root of the Realtime Database, which holds news, users' posts and meetups; communities
        // are kept in Firestore instead.
        root = FirebaseDatabase.getInstance().getReference();
        communities = FirebaseFirestore.getInstance().collection("comunidades");
    }

    @Test
    public void signedOutSeesNewsOnly() {
        // Two news items are pushed; the one whose title is only spaces is expected to be dropped,
        // leaving a single card.
        root.child("noticias").push().setValue(map("titulo", "Corte de agua", "mensaje", "Calle Mayor, de 9 a 12",
                "fuente", "Ayuntamiento", "fecha", "03/05/2024"));
        root.child("noticias").push().setValue(map("titulo", "  ", "mensaje", "sin titulo"));
        MainActivity main = openNews();

        RecyclerView news = main.findViewById(R.id.rvNoticias);
        assertEquals(1, news.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns a holder only for laid-out positions, which is
        // why each later position is scrolled to and idled before it is read.
        View card = news.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Corte de agua", text(card, R.id.noticia_titulo));
        assertEquals("Calle Mayor, de 9 a 12", text(card, R.id.noticia_cuerpo));
        assertEquals("Ayuntamiento", text(card, R.id.noticia_fuente));
        assertEquals("03/05/2024", text(card, R.id.noticia_fecha));
        // more news: each one shows in its own place
        for (String title : new String[]{"Dos", "Tres", "Cuatro"}) {
            root.child("noticias").push().setValue(map("titulo", title));
        }
        TestSupport.idle();
        String[] titles = {"Corte de agua", "Dos", "Tres", "Cuatro"};
        for (int i = 0; i < titles.length; i++) {
            news.scrollToPosition(i);
            TestSupport.idle();
            assertEquals(titles[i], text(news.findViewHolderForAdapterPosition(i).itemView, R.id.noticia_titulo));
        }

        // Signed out, the bottom navigation has no communities item and the posts list never gets
        // an adapter.
        BottomNavigationView tabs = main.findViewById(R.id.bottom_social);
        assertNull(tabs.getMenu().findItem(R.id.soc_coms));
        assertNull(((RecyclerView) main.findViewById(R.id.tweetsHuesca)).getAdapter());
    }

    @Test
    public void signedInSeesPostsDeletesOwnAndUpcomingMeetups() {
        // The signed-up user's node has a name and a post dated now; the other node has only an
        // alias and a post three days old, covering both ways the author is labelled.
        TestSupport.signUp("ana@example.com", "secreto1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        root.child("social/usuarios/" + uid).setValue(map("nombre", "Ana", "posts",
                map("p1", map("fecha", System.currentTimeMillis(), "texto", "Hola Huesca"))));
        root.child("social/usuarios/otro").setValue(map("alias", "pepe", "posts",
                map("p2", map("fecha", System.currentTimeMillis() - 3 * DAY, "texto", "Buenas"))));
        // Meetup dates are stored as text in day/month/year hour:minute form. Worked: q1 starts in
        // three days, q2 ended two days ago, q3 starts tomorrow.
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        long now = System.currentTimeMillis();
        root.child("social/quedadas/q1").setValue(map("nombre", "Ruta larga", "lugar", "Plaza Navarra",
                "fecha", f.format(new Date(now + 3 * DAY)), "fecha-fin", f.format(new Date(now + 4 * DAY))));
        root.child("social/quedadas/q2").setValue(map("nombre", "Pasada", "lugar", "Coso",
                "fecha", f.format(new Date(now - 3 * DAY)), "fecha-fin", f.format(new Date(now - 2 * DAY))));
        root.child("social/quedadas/q3").setValue(map("nombre", "Cafe", "lugar", "Porches",
                "fecha", f.format(new Date(now + DAY)), "fecha-fin", f.format(new Date(now + 2 * DAY))));
        MainActivity main = openNews();

        // The past meetup is dropped and the other two are ordered by start, so q3, due tomorrow,
        // comes before q1 although it was written last.
        RecyclerView meetups = main.findViewById(R.id.quedsHuesca);
        assertEquals(View.VISIBLE, main.findViewById(R.id.wrapperQued).getVisibility());
        assertEquals(2, meetups.getAdapter().getItemCount());
        assertEquals("Cafe", text(meetups.findViewHolderForAdapterPosition(0).itemView, R.id.evento_titulo));
        assertEquals("Ruta larga", text(meetups.findViewHolderForAdapterPosition(1).itemView, R.id.evento_titulo));

        // The order of the posts is not fixed, so the loop finds the user's own row by its author
        // text rather than by position.
        RecyclerView posts = main.findViewById(R.id.tweetsHuesca);
        assertEquals(2, posts.getAdapter().getItemCount());
        View own = null;
        for (int i = 0; i < 2; i++) {
            View row = posts.findViewHolderForAdapterPosition(i).itemView;
            if (text(row, R.id.post_usuario).equals("Ana")) {
                own = row;
                assertEquals("Hola Huesca", text(row, R.id.post_texto));
                // A post dated now is labelled with the hoy string, and the delete button shows
                // only on the signed-in user's own post.
                assertEquals(main.getString(R.string.hoy), text(row, R.id.post_fecha));
                assertEquals(View.VISIBLE, row.findViewById(R.id.post_borrar).getVisibility());
            } else {
                // A user with no name is shown as @ followed by the alias, with no delete button.
                assertEquals("@pepe", text(row, R.id.post_usuario));
                assertEquals(View.GONE, row.findViewById(R.id.post_borrar).getVisibility());
            }
        }
        // After the delete, the list is looked up again and must hold only the other user's post.
        own.findViewById(R.id.post_borrar).performClick();
        TestSupport.idle();
        posts = main.findViewById(R.id.tweetsHuesca);
        assertEquals(1, posts.getAdapter().getItemCount());
        assertEquals("@pepe", text(posts.findViewHolderForAdapterPosition(0).itemView, R.id.post_usuario));

        // once the section is left, its posts list is no longer fed
        RecyclerView.Adapter<?> shown = posts.getAdapter();
        // After switching to another section a new post is written; the adapter must still be the
        // very same object, which shows the list was not rebuilt after leaving.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_verdes_park));
        TestSupport.idle();
        root.child("social/usuarios/otro/posts/p3").setValue(map("fecha", System.currentTimeMillis(), "texto", "Otra"));
        TestSupport.idle();
        assertSame(shown, posts.getAdapter());
    }

    @Test
    public void noUpcomingMeetupHidesTheirSection() {
        TestSupport.signUp("ana@example.com", "secreto1");
        // A meetup with no dates does not count as upcoming, so with no other meetup the whole
        // wrapper is hidden.
        root.child("social/quedadas/q1").setValue(map("nombre", "Sin fecha", "lugar", "Coso"));
        MainActivity main = openNews();
        assertEquals(View.GONE, main.findViewById(R.id.wrapperQued).getVisibility());
    }

    @Test
    public void communitiesLetOthersAskToJoinAndMembersReadNews() {
        TestSupport.signUp("ana@example.com", "secreto1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Two communities; c2 already has another verified entry, while the signed-up user has no
        // entry in either.
        communities.document("c1").set(map("nombre", "Barrio del Perpetuo Socorro"));
        communities.document("c2").set(map("nombre", "San Lorenzo"));
        communities.document("c2").collection("propietarios").document("otro").set(map("verificado", true));
        MainActivity main = openNews();

        // With no entry on record, the tab hides the global content, lists one row per community
        // and starts no activity.
        main.findViewById(R.id.soc_coms).performClick();
        TestSupport.idle();
        assertEquals(View.GONE, main.findViewById(R.id.content_global).getVisibility());
        LinearLayout list = main.findViewById(R.id.content_coms);
        assertEquals(2, list.getChildCount());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TextView second = (TextView) list.getChildAt(1);
        assertEquals("San Lorenzo", second.getText().toString());
        // Tapping a row starts BarrioActivity; Robolectric only records that intent, so the test
        // builds the activity from it by hand.
        second.performClick();
        Intent toBarrio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BarrioActivity.class.getName(), toBarrio.getComponent().getClassName());

        // not a member: the button asks to join and records the request unverified
        BarrioActivity barrio = Robolectric.buildActivity(BarrioActivity.class, toBarrio).setup().get();
        TestSupport.idle();
        assertEquals("San Lorenzo", ((TextView) barrio.findViewById(R.id.nombre_barrio)).getText().toString());
        View join = barrio.findViewById(R.id.but_join_barrio);
        // Joining disables the button and writes a propietarios document under the user's uid with
        // verificado false and the account email.
        join.performClick();
        TestSupport.idle();
        assertFalse(join.isEnabled());
        // fetch runs the looper before reading the task, since the Firestore read completes
        // through queued callbacks.
        DocumentSnapshot request = fetch(communities.document("c2").collection("propietarios").document(uid).get());
        assertTrue(request.exists());
        assertEquals(Boolean.FALSE, request.get("verificado"));
        assertEquals("ana@example.com", request.getString("email"));

        // a member: the tab opens the community, which shows its news
        communities.document("c2").collection("noticias").document("n1").set(map("titulo", "Fiestas",
                "descripcion", "Sabado en la plaza", "fecha", "10/08/2024"));
        // Leaving the tab and coming back reads it again; the user's entry in c2 is still
        // unverified, yet the tab now opens c2 directly and keeps the global content shown instead
        // of listing.
        main.findViewById(R.id.soc_global).performClick();
        main.findViewById(R.id.soc_coms).performClick();
        TestSupport.idle();
        Intent toOwn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("c2", toOwn.getStringExtra("id"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_global).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.content_coms).getVisibility());
        barrio = Robolectric.buildActivity(BarrioActivity.class, toOwn).setup().get();
        TestSupport.idle();
        // The join button is disabled for a user who already has an entry, and the community's
        // news show the community name as their source.
        assertFalse(barrio.findViewById(R.id.but_join_barrio).isEnabled());
        RecyclerView news = barrio.findViewById(R.id.rv_barrio);
        View item = news.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Fiestas", text(item, R.id.noticia_titulo));
        assertEquals("San Lorenzo", text(item, R.id.noticia_fuente));
    }

    /**
     * Starts MainActivity with no intent, opens the news section and clears the activity queue so
     * later reads see only what the test's taps start.
     */
    private MainActivity openNews() {
        MainActivity main = TestSupport.startMain(null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_noticias));
        TestSupport.idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    /**
     * Task.getResult throws if the task has not completed, so idle must run first.
     */
    private static <T> T fetch(com.google.android.gms.tasks.Task<T> task) {
        TestSupport.idle();
        return task.getResult();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds a map from alternating keys and values; values may be maps too, giving nested nodes.
     * An odd count throws ArrayIndexOutOfBoundsException, a non-string key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }
}
