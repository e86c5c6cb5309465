/*
 * Exercises the social screens with a user signed up before every test. It covers the toolbar
 * search that lists users by name or nick and opens a profile, and the profile with its posts,
 * follower count and follow button. It also covers profiles opened by link or while signed out,
 * and the sheet that uploads a new post. Data goes into the realtime database under
 * social/usuarios/<uid> through write, which calls TestSupport.idle after the write so screens
 * built later see it, and is read back with TestSupport.read. The profile helpers build
 * PerfilActivity from an intent or a uid extra and idle before returning it.
 */
package com.belrovio.SmartHuesca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.MainActivity;
import com.belrovio.SmartHuesca.activities.PerfilActivity;
import com.belrovio.SmartHuesca.activities.UsuarioActivity;
import com.belrovio.SmartHuesca.fragments.PostUploadSheet;
import com.gberti.SmartHuesca.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** A user's profile, the user search that opens it, and the new post sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class ProfileTest {

    /**
     * The test application, used as the context for every intent built here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.fresh();
        TestSupport.signUp("ana@correo.example", "secreto1");
    }

    private static String me() {
        // Relies on the sign-up in setUp leaving a current user; once signed out, this throws
        // NullPointerException.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        TestSupport.idle();
    }


    /**
     * Arguments alternate key and value. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException when the last key has no value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> user(String nick, String name) {
        // Every test user gets the same three fields, nick, nombre and dirfoto, and nothing else
        // unless a test adds it.
        return map("nick", nick, "nombre", name, "dirfoto", "");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static PerfilActivity profile(Intent intent) {
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class, intent).setup().get();
        TestSupport.idle();
        return perfil;
    }

    private PerfilActivity profile(String uid) {
        return profile(new Intent(app, PerfilActivity.class).putExtra("uid", uid));
    }

    /**
     * Sets the text without submitting it, so results come through the text-change path. The
     * result list is returned for the caller to inspect.
     */
    private static ListView query(MainActivity main, SearchView search, String text) {
        search.setQuery(text, false);
        TestSupport.idle();
        return main.findViewById(R.id.lista_resultados);
    }

    @Test
    public void userSearchOpensTheProfileWithPostsNewestFirstAndFollowToggles() {
        Map<String, Object> pepe = user("pepe", "Pepe Pérez");
        pepe.put("posts", map("p1", map("fecha", 1000L, "texto", "Primero"), "p2", map("fecha", 3000L, "texto", "Tercero"),
                "p3", map("fecha", 2000L, "texto", "Segundo")));
        // One existing follower, so the profile starts at 1 and a follow raises it to 2.
        pepe.put("seguidores", map("x1", "S"));
        write("social/usuarios/u2", pepe);
        write("social/usuarios/u3", user("luisa", "Luisa Gil"));

        // the signed-in home screen shown again: its search item only shows once it resumes again
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class));
        home.setup();
        TestSupport.idle();
        // A full pause-to-resume cycle, as when the screen is shown again. The search item is
        // checked only after it.
        home.pause().stop().restart().start().resume();
        TestSupport.idle();
        MainActivity main = home.get();
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_buscar);
        assertTrue(item.isVisible());
        item.expandActionView();
        TestSupport.idle();
        SearchView search = (SearchView) item.getActionView();
        // the name matches too; blank text clears the list; the query loses case and accents
        assertEquals("Luisa Gil (@luisa)", query(main, search, "GIL").getAdapter().getItem(0));
        // Text of spaces only must leave the result list empty, not list every user.
        assertEquals(0, query(main, search, "  ").getAdapter().getCount());
        ListView results = query(main, search, "PÉP");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Pepe Pérez (@pepe)", results.getAdapter().getItem(0));
        // A click at position 0 with a null view opens the only matching user's profile.
        results.performItemClick(null, 0, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PerfilActivity.class.getName(), opened.getComponent().getClassName());
        // every user is searched (luisa comes after fifteen others by nick), whatever the nick's case and the name's accents
        for (int i = 10; i < 25; i++) {
            write("social/usuarios/f" + i, user("b" + i, "Nadie"));
        }
        write("social/usuarios/u4", user("JuanG", "Juan"));
        write("social/usuarios/u5", user("a1", "Ramón"));
        assertEquals("Luisa Gil (@luisa)", query(main, search, "luisa").getAdapter().getItem(0));
        // Lower-case juang finds the nick JuanG, and ramon finds a name written with an accented
        // o.
        assertEquals("Juan (@JuanG)", query(main, search, "juang").getAdapter().getItem(0));
        assertEquals("Ramón (@a1)", query(main, search, "ramon").getAdapter().getItem(0));

        // The profile is built from the very intent the search started, so it receives whatever
        // the search passed.
        PerfilActivity perfil = profile(opened);
        assertEquals("@pepe", text(perfil, R.id.tvPerfilNick));
        assertEquals("Pepe Pérez", ((CollapsingToolbarLayout) perfil.findViewById(R.id.toolbar_layout)).getTitle().toString());
        assertEquals("1", text(perfil, R.id.tvPerfilSeguidores));
        // The post count shows the three posts written under posts.
        assertEquals("3", text(perfil, R.id.tvPerfilHueets));
        // the card's texts are dark on it, and it ends well above the expanded name
        assertEquals(perfil.getColor(R.color.textoDefault), ((TextView) perfil.findViewById(R.id.tvPerfilNick)).getCurrentTextColor());
        CollapsingToolbarLayout bar = perfil.findViewById(R.id.toolbar_layout);
        // The data card must end more than 64 pixels above the expanded title's area, which is the
        // bar height minus its expanded bottom margin.
        assertTrue(perfil.findViewById(R.id.cvPerfilDatos).getBottom() < bar.getHeight() - bar.getExpandedTitleMarginBottom() - 64);
        RecyclerView list = perfil.findViewById(R.id.rvPostsPerfil);
        // Posts with fecha 3000, 2000 and 1000 are listed newest first, unlike the order p1, p2,
        // p3 in which they were stored.
        assertEquals("Tercero", text(list.getChildAt(0), R.id.post_texto));
        assertEquals("Segundo", text(list.getChildAt(1), R.id.post_texto));
        assertEquals("Primero", text(list.getChildAt(2), R.id.post_texto));

        // Following writes S under the user's seguidores, keyed by the signed-in uid, and raises
        // the count from 1 to 2.
        perfil.findViewById(R.id.btnPerfilSeguir).performClick();
        TestSupport.idle();
        assertEquals("Siguiendo", text(perfil, R.id.btnPerfilSeguir));
        assertEquals("S", TestSupport.read("social/usuarios/u2/seguidores/" + me()));
        assertEquals("2", text(perfil, R.id.tvPerfilSeguidores));

        // A second tap removes that entry, so reading it gives null, and the count falls back to
        // 1.
        perfil.findViewById(R.id.btnPerfilSeguir).performClick();
        TestSupport.idle();
        assertEquals("Seguir", text(perfil, R.id.btnPerfilSeguir));
        assertNull(TestSupport.read("social/usuarios/u2/seguidores/" + me()));
        assertEquals("1", text(perfil, R.id.tvPerfilSeguidores));
    }

    @Test
    public void profileOfAnUnknownUidSaysSoAndOnesOwnCannotBeFollowed() {
        // An unknown uid turns the button into a "does not exist" label and shows a toast.
        PerfilActivity unknown = profile("nadie");
        assertEquals("No existe", text(unknown, R.id.btnPerfilSeguir));
        assertEquals("Usuario no encontrado", ShadowToast.getTextOfLatestToast());

        // Gives the signed-in user a profile with no seguidores, so its count shows 0.
        write("social/usuarios/" + me(), user("ana", "Ana"));
        PerfilActivity own = profile(me());
        assertEquals("@ana", text(own, R.id.tvPerfilNick));
        assertEquals("0", text(own, R.id.tvPerfilSeguidores));
        assertEquals("Eres tú", text(own, R.id.btnPerfilSeguir));
        // On one's own profile the button has no click listener at all, so a tap does nothing.
        assertFalse(own.findViewById(R.id.btnPerfilSeguir).hasOnClickListeners());
    }

    @Test
    public void aLinkOpensTheProfileAndALeftProfileStopsFollowingIt() {
        write("social/usuarios/u2", user("pepe", "Pepe Pérez"));
        // Built from a perfil link with no uid extra, so the uid must come from the link's path.
        ActivityController<PerfilActivity> screen = Robolectric.buildActivity(PerfilActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://city-guide.example/perfil/u2"))).setup();
        TestSupport.idle();
        assertEquals("@pepe", text(screen.get(), R.id.tvPerfilNick));

        // After destroy, a changed nick must leave the shown nick as it was, so a left profile no
        // longer follows its data.
        screen.pause().stop().destroy();
        write("social/usuarios/u2/nick", "pepa");
        assertEquals("@pepe", text(screen.get(), R.id.tvPerfilNick));

        // signed out (a user's code scanned from the menu): sign in first
        FirebaseAuth.getInstance().signOut();
        // Signed out, the profile finishes at once and starts UsuarioActivity so the user can sign
        // in.
        PerfilActivity out = Robolectric.buildActivity(PerfilActivity.class, new Intent().putExtra("uid", "u2")).setup().get();
        assertTrue(out.isFinishing());
        assertEquals(UsuarioActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newPostSheetUploadsUpTo300CharactersAndRefusesLonger() {
        write("social/usuarios/" + me(), user("ana", "Ana"));
        MainActivity main = TestSupport.startMain(new Intent(app, MainActivity.class));
        main.findViewById(R.id.fab_nuevoPost).performClick();
        TestSupport.idle();
        PostUploadSheet sheet = (PostUploadSheet) main.getSupportFragmentManager().findFragmentByTag("nuevoPost");
        TextInputLayout til = sheet.getView().findViewById(R.id.tilSubirPost);

        // over 300 characters is refused
        til.getEditText().setText(new String(new char[301]).replace('\0', 'a'));
        // The hint counts down from 300, so 301 characters leave -1.
        assertEquals("Mensaje (quedan -1)", til.getHint().toString());
        // The send is refused: an error is shown, nothing is stored under posts and the sheet
        // stays open.
        sheet.getView().findViewById(R.id.botonSubirPost).performClick();
        TestSupport.idle();
        assertEquals("El mensaje es demasiado largo (máx. 300 caracteres)", til.getError().toString());
        assertNull(TestSupport.read("social/usuarios/" + me() + "/posts"));
        assertTrue(sheet.getDialog().isShowing());

        // Taken before sending, so the stored fecha must be no earlier than this time.
        long before = System.currentTimeMillis();
        til.getEditText().setText("Hola Huesca");
        // The text has 11 characters, which leaves 289 of the 300.
        assertEquals("Mensaje (quedan 289)", til.getHint().toString());
        sheet.getView().findViewById(R.id.botonSubirPost).performClick();
        TestSupport.idle();
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> posts = (Map<String, Map<String, Object>>) TestSupport.read("social/usuarios/" + me() + "/posts");
        assertEquals(1, posts.size());
        Map<String, Object> stored = posts.values().iterator().next();
        assertEquals("Hola Huesca", stored.get("texto"));
        assertTrue((Long) stored.get("fecha") >= before);
        assertEquals("Publicación subida correctamente", ShadowToast.getTextOfLatestToast());
        // After a successful upload the sheet is dismissed and can no longer be found by its tag
        // nuevoPost.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("nuevoPost"));
    }
}
