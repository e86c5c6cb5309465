/*
 * Shared helpers that the test classes call in a fixed order: fresh in setUp, then startMain, with
 * idle or settle while the test runs. Everything runs on the test thread, and Firebase callbacks
 * and posted work reach it only when idle drains the main looper. That is why every helper that
 * writes or reads ends with idle.
 */
package com.belrovio.SmartHuesca;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belrovio.SmartHuesca.activities.MainActivity;
import com.google.firebase.FirebaseSeed;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.robolectric.RuntimeEnvironment;

/** Small shared steps of the tests: fresh stand-in data, the main looper, a signed-in user. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Empties the stand-ins (their state is static and outlives a test) and skips the tour. No
     * test reaches the outside web: unless a test starts the web stand-in, requests go to a
     * closed local port.
     */
    public static void fresh() {
        FirebaseSeed.reset();
        // The socket is opened only to learn a free loopback port and is closed at the end of the
        // block, leaving nothing there to accept connections.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            for (String scheme : new String[]{"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "localhost");
                System.setProperty(scheme + ".proxyPort", String.valueOf(closed.getLocalPort()));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // commit writes synchronously, so an activity built right after already reads primera
        // false and version at Integer.MAX_VALUE.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                .edit().putBoolean("primera", false).putInt("version", Integer.MAX_VALUE).commit();
    }

    /** Runs what is queued on the main looper (stand-in callbacks come that way). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's own worker threads finish. */
    public static void settle(int millis) throws InterruptedException {
        // Rounds of 50 ms: settle(100) sleeps twice, settle(120) three times, and settle(0) only
        // idles once.
        for (int waited = 0; waited < millis; waited += 50) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    /** Creates the account and leaves it signed in. */
    public static void signUp(String email, String password) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
    }

    /** The Realtime Database value at this path, read the way the app reads it. */
    @SuppressWarnings("unchecked")
    public static <T> T read(String path) {
        // A one-element array, because the anonymous listener can capture only effectively final
        // locals.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The callback runs only during this idle; if it never comes, or the read is cancelled,
        // null is returned. The unchecked cast means a wrong T fails at the caller.
        idle();
        return (T) value[0];
    }

    /** MainActivity as the launcher or a link starts it, with its home screen up. */
    public static MainActivity startMain(Intent intent) {
        // A null intent is accepted, and the tests pass one to open MainActivity as the launcher
        // would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }
}
