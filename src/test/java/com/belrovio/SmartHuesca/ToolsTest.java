/*
 * Reaches ShortenActivity and InformacionActivity as a user would: fromMenu picks an options-menu
 * item on MainActivity and returns the intent it started, and each test builds the activity from
 * that intent by hand. The shortener checks go through shorten, which types an address, submits it
 * and reads the result, and through clipboard, which reads what the copy button left.
 */
package com.belrovio.SmartHuesca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.belrovio.SmartHuesca.activities.InformacionActivity;
import com.belrovio.SmartHuesca.activities.MainActivity;
import com.belrovio.SmartHuesca.activities.ShortenActivity;
import com.gberti.SmartHuesca.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The link shortener and the information screen, opened from the options menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class ToolsTest {

    /**
     * The Robolectric application; its shadow records the intents started from it and toggles
     * whether they must resolve.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    /** Picks the options-menu item on the home screen and returns the intent it starts. */
    private Intent fromMenu(int item) {
        MainActivity main = TestSupport.startMain(new Intent(app, MainActivity.class));
        // clickMenuItem runs the activity's options-item handling; the returned intent is null if
        // nothing was started.
        shadowOf(main).clickMenuItem(item);
        return shadowOf(app).getNextStartedActivity();
    }

    private static String shorten(ShortenActivity activity, String typed) {
        EditText input = activity.findViewById(R.id.etLinkEnter);
        input.setText(typed);
        // idle runs queued main-looper work before the output field is read.
        activity.findViewById(R.id.fabDoneLink).performClick();
        TestSupport.idle();
        return ((EditText) activity.findViewById(R.id.etLinkOutput)).getText().toString();
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when nothing has been copied, which lets the first check tell an empty
        // clipboard from a copied empty text.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    @Test
    public void shortenerNormalisesTheAddressMakesTheShortLinkAndCopiesIt() {
        Intent intent = fromMenu(R.id.action_acortar);
        ShortenActivity shortener = Robolectric.buildActivity(ShortenActivity.class, intent).setup().get();
        TestSupport.idle();

        // copy does nothing before a link is made
        shortener.findViewById(R.id.copyShortLink).performClick();
        assertNull(clipboard());

        String first = shorten(shortener, "city-guide.example/evento/7");
        assertEquals("http://city-guide.example/evento/7", ((EditText) shortener.findViewById(R.id.etLinkEnter)).getText().toString());
        assertTrue(first, first.startsWith("https://links.example/"));
        shortener.findViewById(R.id.copyShortLink).performClick();
        assertEquals(first, clipboard());

        // an address with its scheme is kept as typed and gets its own link, which copy then gives
        String second = shorten(shortener, "https://city-guide.example/bar/3");
        assertEquals("https://city-guide.example/bar/3", ((EditText) shortener.findViewById(R.id.etLinkEnter)).getText().toString());
        // A different address must give a different short link, and copy then gives the newer one.
        assertNotEquals(first, second);
        shortener.findViewById(R.id.copyShortLink).performClick();
        assertEquals(second, clipboard());
    }

    @Test
    public void informationShowsTheLogoAndBannerAndOffersTheSuggestionMail() {
        Intent intent = fromMenu(R.id.action_informacion_app);
        InformacionActivity info = Robolectric.buildActivity(InformacionActivity.class, intent).setup().get();
        TestSupport.idle();
        // isShown requires the view and all its ancestors to be visible.
        assertTrue(info.findViewById(R.id.img_info).isShown());
        assertTrue(info.findViewById(R.id.adView2).isShown());

        info.findViewById(R.id.botonInfoSugerir).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The suggestion button starts ACTION_SENDTO with a mailto address.
        assertEquals(Uri.parse("mailto:contacto@correo.example"), mail.getData());

        // with no mail app installed the tap does nothing
        shadowOf(app).clearNextStartedActivities();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, as on a device without a mail app; the tap must absorb it and
        // leave the screen open.
        shadowOf(app).checkActivities(true);
        info.findViewById(R.id.botonInfoSugerir).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(info.isFinishing());
    }
}
