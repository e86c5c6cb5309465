/*
 * start is a single flow with no assertions, meant to be read by a person: each activity is built
 * from the intent the previous one started, and settle gives the app's background threads time
 * between steps. The link and section system properties change that flow; link replaces the intent
 * SplashActivity produced, and section opens a drawer entry before the screen is captured.
 * WebStandIn runs for the whole flow and is stopped in the finally block even when a step throws.
 */
package com.belrovio.SmartHuesca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrovio.SmartHuesca.activities.MainActivity;
import com.belrovio.SmartHuesca.activities.SplashActivity;
import com.belrovio.SmartHuesca.activities.TourActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseSeed;
import com.gberti.SmartHuesca.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import standin.web.WebStandIn;

/**
 * The start: the host's part of running the app, under Robolectric. It loads the stand-ins'
 * sample data, starts the local web stand-in, launches SplashActivity the way the launcher does,
 * follows it to MainActivity (past the first-run tour), prints the screen's title and visible
 * texts and saves a PNG of it.
 * <p>
 * mvn test -Dtest=StartApp -Dmaven.test.redirectTestOutputToFile=false [-Dsection=eventos] [-Dlink=https://city-guide.example/parada/12]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // FirebaseSeed.load fills the Firebase data before any activity is built, so the first
        // reads already find it.
        FirebaseSeed.load();
        WebStandIn web = WebStandIn.start();
        try {
            // SplashActivity only records the intent it starts; that intent is then used to build
            // MainActivity by hand, as the launcher would.
            Robolectric.buildActivity(SplashActivity.class).setup();
            Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            String link = System.getProperty("link");
            // An empty link counts as absent, the same rule as for section.
            if (link != null && !link.isEmpty()) {
                // the system hands a link straight to MainActivity's intent filter
                toMain = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
            }
            // setup runs the whole create-to-resume sequence; settle then lets MainActivity's
            // threads and posted work finish before checking whether it started the tour.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
            settle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only a started TourActivity is followed; its texts are printed, then onSkipPressed
            // with null leaves it.
            if (next != null && TourActivity.class.getName().equals(next.getComponent().getClassName())) {
                TourActivity tour = Robolectric.buildActivity(TourActivity.class, next).setup().get();
                settle();
                System.out.println("== first run: " + tour.getClass().getSimpleName() + " ==");
                printTexts(tour.getWindow().getDecorView());
                tour.onSkipPressed(null);
            }
            String section = System.getProperty("section");
            if (section != null && !section.isEmpty()) {
                // The drawer item is found by resource name: section=eventos resolves the id named
                // nav_eventos, and a name with no such id gives 0.
                int id = main.getResources().getIdentifier("nav_" + section, "id", main.getPackageName());
                NavigationView nav = main.findViewById(R.id.nav_view);
                main.onNavigationItemSelected(nav.getMenu().findItem(id));
            }
            settle();
            // The title comes from the support action bar, so the shown activity must have one.
            AppCompatActivity shown = main;
            System.out.println("== " + shown.getSupportActionBar().getTitle() + " ==");
            printTexts(shown.getWindow().getDecorView());
            // The PNG goes into the directory named by the start.out property, or target when it
            // is unset.
            File png = new File(System.getProperty("start.out", "target"), "start.png");
            save(shown, png);
            System.out.println("screen saved to " + png.getAbsolutePath());
        } finally {
            web.stop();
        }
    }

    /** Runs the main looper while the app's own threads (weather, listings) finish. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of idle plus a 100 ms sleep give the app's threads about three seconds;
        // the last idle runs what they posted during the final sleep.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        // A hidden view is skipped with its whole subtree; isShown is also false when any ancestor
        // is not visible.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text is printed; blank texts are
        // left out.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a zero width or
        // height, so the window must already be laid out, which setup and settle provide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        AtomicInteger result = new AtomicInteger(-1);
        // PixelCopy reports through a handler on the main looper, so the idle right after it lets
        // the copy finish before the bitmap is written.
        PixelCopy.request(activity.getWindow(), bitmap, result::set, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
    }
}
