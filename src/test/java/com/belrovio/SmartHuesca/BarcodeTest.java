/*
 * Exercises BarcodeActivity in two modes. Started from the main menu, a scanned code is treated as
 * a user id and opens that profile. Started with tipo "parada", it accepts only stop codes and
 * returns them as its result. Each test builds the scanner, fires the preview's surfaceCreated
 * callbacks by hand, grants or denies the camera permission, then feeds a decoded value through
 * CameraSource.show and idles before asserting.
 */
package com.belrovio.SmartHuesca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.belrovio.SmartHuesca.activities.BarcodeActivity;
import com.belrovio.SmartHuesca.activities.MainActivity;
import com.belrovio.SmartHuesca.activities.PerfilActivity;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.vision.CameraSource;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The QR scanner. What the camera sees is given with the camera stand-in's show(..). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class BarcodeTest {

    @Before
    public void setUp() {
        TestSupport.fresh();
        CameraSource.show((String) null); // the camera's state outlives a test
    }

    private static BarcodeActivity scanner(Intent intent) {
        // setup() runs the scanner to resumed, but the camera waits for the surfaceCreated call
        // made in surfaceCreated(..) below.
        BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, intent).setup().get();
        TestSupport.idle();
        return scanner;
    }

    /** The system creates the preview's surface, which starts the camera when it may. */
    private static void surfaceCreated(BarcodeActivity scanner) {
        SurfaceView preview = scanner.findViewById(R.id.vista_camara);
        // Robolectric never creates a real surface, so every callback registered on the fake
        // holder is invoked here, in registration order.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        TestSupport.idle();
    }

    @Test
    public void userCodeOpensThatProfile() {
        TestSupport.signUp("ana@example.com", "secreto1");
        Map<String, Object> user = new HashMap<>();
        user.put("nick", "lucia");
        user.put("nombre", "Lucía");
        // The scanned uid must exist under social/usuarios for the profile screen to show its
        // nick.
        FirebaseDatabase.getInstance().getReference().child("social/usuarios/u42").setValue(user);
        TestSupport.idle();

        MainActivity main = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
        shadowOf(main).clickMenuItem(R.id.action_escanear);
        BarcodeActivity scanner = scanner(shadowOf(main).getNextStartedActivity());
        // Permission is granted before the surface appears, so surfaceCreated starts the camera
        // without asking for it.
        shadowOf(scanner.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        surfaceCreated(scanner);
        CameraSource.show("u42");
        TestSupport.idle();

        // A user code finishes the scanner and starts PerfilActivity with the code as its uid
        // extra; the profile then shows the nick with an @ prefix.
        assertTrue(scanner.isFinishing());
        Intent profile = shadowOf(scanner).getNextStartedActivity();
        assertEquals(PerfilActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u42", profile.getStringExtra("uid"));
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class, profile).setup().get();
        TestSupport.idle();
        assertEquals("@lucia", ((TextView) perfil.findViewById(R.id.tvPerfilNick)).getText().toString());
    }

    @Test
    public void stopCodeIsReturnedOnceTheCameraIsAllowed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeActivity.class).putExtra("tipo", "parada");
        BarcodeActivity scanner = scanner(intent);
        // no camera permission: it is asked for; a denial says so and leaves the scanner open
        surfaceCreated(scanner);
        // The request uses code 1, and the result calls below must pass the same code.
        assertEquals(1, shadowOf(scanner).getLastRequestedPermission().requestCode);
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Has denegado el permiso para usar la cámara.", ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());

        shadowOf(scanner.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not deliver permission results on its own, so the test calls the
        // handler itself. The grant is recorded on the application first, so later permission
        // checks pass.
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // a code that is not a stop's is passed over
        CameraSource.show("https://example.com/parada?id=12");
        TestSupport.idle();
        assertFalse(scanner.isFinishing());
        // the stop's code: its last two characters, "=" read as "0"
        CameraSource.show("http://www.urbanosdehuesca.com/parada.php?id=7");
        TestSupport.idle();
        assertTrue(scanner.isFinishing());
        // RESULT_OK, with the code under numeroP, is how the caller receives the stop.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("07", shadowOf(scanner).getResultIntent().getStringExtra("numeroP"));
    }
}
