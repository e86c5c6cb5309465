/*
 * Drives the account flows through Robolectric against the app's Firebase auth and database. It
 * covers signing in and up from the login fragment, the signed-in account fragment with its saved
 * events and QR code, and the change-data screen for password reset, renaming, deletion and the
 * social profile. Every test begins with TestSupport.fresh(). After each start or click,
 * TestSupport.idle() is called before the assertions that depend on it. Small helpers find views
 * by id to type, read and click. nextStarted consumes the activities the application has started,
 * in order.
 */
package com.belrovio.SmartHuesca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.CambiarDatosActivity;
import com.belrovio.SmartHuesca.activities.MainActivity;
import com.belrovio.SmartHuesca.activities.UsuarioActivity;
import com.belrovio.SmartHuesca.fragments2.AccountFragment;
import com.belrovio.SmartHuesca.fragments2.LoginFragment;
import com.belrovio.SmartHuesca.utils.Event;
import com.gberti.SmartHuesca.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The account screen signed out and in, and the change-data screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AccountTest {

    /**
     * Robolectric's application, used both to build intents and to read which activity was started
     * next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    /**
     * Returns null when no one is signed in; the assertions use this to tell whether a sign-in,
     * sign-up, sign-out or deletion took effect.
     */
    private static FirebaseUser user() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Pops the next started intent, so each call consumes one start and a test expecting two
     * starts calls it twice in order. If nothing was started, getNextStartedActivity returns null
     * and this throws.
     */
    private String nextStarted() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Builds the activity from its own explicit intent and runs it through setup(), from create to
     * resume. It then idles so the first load has finished before the test reads any view.
     */
    private <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * The result is cast to TextInputLayout at the call site, so the id must belong to one or a
     * ClassCastException is thrown.
     */
    private static TextInputLayout field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void type(Activity activity, int id, String text) {
        field(activity, id).getEditText().setText(text);
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Accepts both input layouts and plain text views, reading the inner EditText of a layout,
        // so either kind of id can be passed.
        return (view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (TextView) view).getText().toString();
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener synchronously; the idle afterwards lets any work the
        // listener posted finish before the caller asserts.
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    /**
     * Takes the most recently shown dialog, so it must be called right after the click that opened
     * it. button is one of DialogInterface's BUTTON_ constants.
     */
    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.idle();
    }


    /**
     * Writes a social profile node with fixed name and photo fields and the given nick. Tests use
     * it to give a user an existing profile, or to make a nick taken by another uid.
     */
    private static void writeProfile(String uid, String nick) {
        Map<String, Object> data = new HashMap<>();
        data.put("nombre", "Someone");
        data.put("nick", nick);
        data.put("dirfoto", "https://img.example/p.png");
        // setValue replaces the whole node. Nothing is idled here; in the test below, the
        // start(..) that follows is what idles before the screen is read.
        FirebaseDatabase.getInstance().getReference().child("social/usuarios/" + uid).setValue(data);
    }

    @Test
    public void signedOutTheMenuOpensTheLoginThatRefusesAWrongPassword() {
        // Signing up and then out leaves an account with a known password and no current user.
        TestSupport.signUp("ana@correo.example", "secreto1");
        FirebaseAuth.getInstance().signOut();
        MainActivity main = TestSupport.startMain(new Intent(app, MainActivity.class));
        shadowOf(main).clickMenuItem(R.id.action_cuenta);
        // The menu click only records the intent; the activity is built from that intent by hand,
        // because Robolectric does not launch it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        UsuarioActivity usuario = Robolectric.buildActivity(UsuarioActivity.class, intent).setup().get();
        TestSupport.idle();
        assertTrue(usuario.getSupportFragmentManager().findFragmentById(R.id.espacioUsuario) instanceof LoginFragment);

        type(usuario, R.id.tilMail, "ana@correo.example");
        type(usuario, R.id.tilPassword, "otraclave");
        // A wrong password leaves no current user and keeps the screen open, so the retry below
        // runs on the same activity.
        click(usuario, R.id.btnLogin);
        assertNull(user());
        assertFalse(usuario.isFinishing());

        type(usuario, R.id.tilPassword, "secreto1");
        click(usuario, R.id.btnLogin);
        assertEquals("ana@correo.example", user().getEmail());
        assertTrue(usuario.isFinishing());
    }

    @Test
    public void signUpChecksTheMailAndPasswordBeforeMakingTheAccount() {
        // With both fields empty, one click sets both errors, so both checks run on every click.
        UsuarioActivity usuario = start(UsuarioActivity.class);
        click(usuario, R.id.btnSignup);
        assertEquals("Correo electrónico no válido", field(usuario, R.id.tilMail).getError().toString());
        assertEquals("La contraseña debe tener al menos 6 caracteres", field(usuario, R.id.tilPassword).getError().toString());

        // a mail needs "@", "." and more than 8 characters; a password at least 6
        for (String[] input : new String[][] {{"a@b.es", "123456"}, {"ana@correo", "123456"}, {"ana@correo.example", "12345"}}) {
            // Errors are cleared by hand each round, because a stale error from the previous case
            // would otherwise satisfy the non-null check.
            field(usuario, R.id.tilMail).setError(null);
            field(usuario, R.id.tilPassword).setError(null);
            type(usuario, R.id.tilMail, input[0]);
            type(usuario, R.id.tilPassword, input[1]);
            click(usuario, R.id.btnSignup);
            // Each case breaks exactly one rule. In the two cases with a six-character password,
            // the mail is the bad field: the first mail is only 6 characters, not more than 8, and
            // the second has no dot. With the five-character password, only the password field
            // errs.
            assertEquals(input[1].length() == 6, field(usuario, R.id.tilMail).getError() != null);
            assertEquals(input[1].length() == 5, field(usuario, R.id.tilPassword).getError() != null);
            // No account is made while any rule fails.
            assertNull(user());
        }
        // an empty login is refused by the service and leaves the screen as it is
        type(usuario, R.id.tilMail, "");
        // Only the mail was cleared; the password still holds the five-character value from the
        // last case, so this login sends an empty mail with a short password.
        click(usuario, R.id.btnLogin);
        assertFalse(usuario.isFinishing());

        type(usuario, R.id.tilMail, "nuevo@correo.example");
        type(usuario, R.id.tilPassword, "123456");
        // With both rules met, sign-up signs the new account in at once and closes the screen.
        click(usuario, R.id.btnSignup);
        assertEquals("nuevo@correo.example", user().getEmail());
        assertTrue(usuario.isFinishing());
    }

    @Test
    public void signedInTheAccountScreenGreetsListsSavedEventsAndShowsTheQr() throws Exception {
        TestSupport.signUp("ana@correo.example", "secreto1");
        user().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Ana").build());
        // Both events start one day (86400000 ms) from now and end one hour (3600000 ms) after
        // that.
        long start = System.currentTimeMillis() + 86400000L;
        // The saved favourites are seeded as Gson JSON of a list of Event, in the preferences file
        // and key the account screen reads, before that screen starts.
        app.getSharedPreferences("eventos", Context.MODE_PRIVATE).edit().putString("listaEvs", new Gson().toJson(Arrays.asList(
                new Event("Concierto", "Rock", "Plaza", null, start, start + 3600000L, 5f, null, null, "eventos/e1"),
                new Event("Teatro", "Obra", "Olimpia", null, start, start + 3600000L, 0f, null, null, "eventos/e2")))).commit();
        TestSupport.idle();

        UsuarioActivity usuario = start(UsuarioActivity.class);
        // When signed in, the same activity hosts AccountFragment in place of the login.
        assertTrue(usuario.getSupportFragmentManager().findFragmentById(R.id.espacioUsuario) instanceof AccountFragment);
        // The greeting embeds the display name set through updateProfile above, and a fresh
        // sign-up is reported as unverified.
        assertEquals("¡Hola, Ana! Huesca te espera.", text(usuario, R.id.textView_holanombre));
        assertEquals("Cuenta sin verificar", text(usuario, R.id.txt_bool_verificado));
        RecyclerView list = usuario.findViewById(R.id.rvEvsSaved);
        // The adapter count is checked at once, but child views are read only after another idle,
        // once the list has laid out its rows.
        assertEquals(2, list.getAdapter().getItemCount());
        TestSupport.idle();
        assertEquals("Concierto", ((TextView) list.getChildAt(0).findViewById(R.id.evento_titulo)).getText().toString());

        // Clearing empties the list and removes the preference key itself, not just its contents.
        click(usuario, R.id.boton_borrar_evsSaved);
        assertEquals(0, ((RecyclerView) usuario.findViewById(R.id.rvEvsSaved)).getAdapter().getItemCount());
        assertFalse(app.getSharedPreferences("eventos", Context.MODE_PRIVATE).contains("listaEvs"));

        // the QR dialog's picture decodes to the uid
        click(usuario, R.id.fab_scanQR);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picture is the first child of the dialog's custom view container; this cast chain
        // depends on that layout.
        ImageView qr = (ImageView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        // Pixels are copied row by row with a stride equal to the width, the ARGB layout that
        // RGBLuminanceSource takes.
        int[] pixels = new int[width * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(width, bitmap.getHeight(), pixels);
        // HybridBinarizer turns luminance into black and white before QRCodeReader decodes it.
        // decode throws if no code is found, which fails the test through the throws clause.
        assertEquals(user().getUid(), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        dialog.dismiss();

        // Each button's start is consumed in order: first the change-data screen, then
        // MainActivity after sign-out.
        click(usuario, R.id.btn_cambiar_datos);
        assertEquals(CambiarDatosActivity.class.getName(), nextStarted());
        click(usuario, R.id.btn_cerrar_sesion);
        assertNull(user());
        assertEquals(MainActivity.class.getName(), nextStarted());
        // back on the account screen after signing out: no account, no code
        click(usuario, R.id.fab_scanQR);
        // getLatestDialog still returns the dismissed QR dialog, so a dialog that is not showing
        // means no new one was opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changeDataSendsTheResetMailRenamesAndDeletesTheAccount() {
        TestSupport.signUp("ana@correo.example", "secreto1");
        CambiarDatosActivity datos = start(CambiarDatosActivity.class);
        // The reset asks for confirmation first. The positive button sends the mail to the
        // signed-in account's address, shows a toast and closes the screen.
        click(datos, R.id.boton_cambiarPW);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Exactly one address is in the sent list, so one confirmation sends one mail.
        assertEquals(Arrays.asList("ana@correo.example"), FirebaseAuth.getInstance().getSentPasswordResetEmails());
        assertEquals("Te hemos enviado un correo para cambiar la contraseña", ShadowToast.getTextOfLatestToast());
        assertTrue(datos.isFinishing());

        // A finished activity is not reused; each step below builds a new one.
        datos = start(CambiarDatosActivity.class);
        ((TextView) datos.findViewById(R.id.editText_nombre)).setText("Ana María");
        // Saving updates the Firebase display name, which the next screen shows already filled in.
        click(datos, R.id.boton_ok_todo);
        assertEquals("Ana María", user().getDisplayName());

        // "no" keeps the account; "yes" deletes it and signs out
        datos = start(CambiarDatosActivity.class);
        assertEquals("Ana María", text(datos, R.id.editText_nombre));
        click(datos, R.id.boton_borrarUsuario);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("ana@correo.example", user().getEmail());
        click(datos, R.id.boton_borrarUsuario);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(user());
        assertEquals("Lo sentimos, tu cuenta ha sido eliminada", ShadowToast.getTextOfLatestToast());
        // the account is gone: signing in with it again leaves nobody signed in
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.example", "secreto1");
        TestSupport.idle();
        assertNull(user());
    }

    @Test
    public void changeDataSavesTheSocialProfileRefusingATakenOrShortNick() {
        TestSupport.signUp("ana@correo.example", "secreto1");
        String uid = user().getUid();
        // Another uid owns one nick, and this user's own profile starts with a different one; the
        // screen loads the latter into its fields.
        writeProfile("u2", "pepe");
        writeProfile(uid, "ana");
        CambiarDatosActivity datos = start(CambiarDatosActivity.class);
        assertEquals("ana", text(datos, R.id.socialNickname));
        assertEquals("https://img.example/p.png", text(datos, R.id.socialDirFoto));

        // Case is ignored when checking for a taken nick, so the capitalised form of the other
        // user's nick is refused.
        type(datos, R.id.socialNickname, "Pepe");
        click(datos, R.id.socialSubirTodo);
        assertEquals("Este alias no está disponible", field(datos, R.id.socialNickname).getError().toString());
        // Two characters is too short. Neither refusal writes anything, so the stored nick is
        // still the original one and the screen stays open.
        type(datos, R.id.socialNickname, "ab");
        click(datos, R.id.socialSubirTodo);
        assertEquals("Usa un alias más largo", field(datos, R.id.socialNickname).getError().toString());
        assertEquals("ana", TestSupport.<Map<String, Object>>read("social/usuarios/" + uid).get("nick"));
        assertFalse(datos.isFinishing());

        // the nick loses spaces, "@" and case; a blank photo address gets the default picture
        type(datos, R.id.socialNickname, " @ANA ");
        type(datos, R.id.socialNombre, "Ana Pérez");
        // A single space counts as a blank photo address.
        type(datos, R.id.socialDirFoto, " ");
        click(datos, R.id.socialSubirTodo);
        Map<String, Object> stored = TestSupport.read("social/usuarios/" + uid);
        assertEquals("Ana Pérez", stored.get("nombre"));
        assertEquals("ana", stored.get("nick"));
        assertEquals("https://goo.gl/F7Z8Bm", stored.get("dirfoto"));
        // A successful save closes the screen.
        assertTrue(datos.isFinishing());

        // a nick that only begins another user's is free
        datos = start(CambiarDatosActivity.class);
        type(datos, R.id.socialNickname, "pep");
        click(datos, R.id.socialSubirTodo);
        assertEquals("pep", TestSupport.<Map<String, Object>>read("social/usuarios/" + uid).get("nick"));
    }
}
