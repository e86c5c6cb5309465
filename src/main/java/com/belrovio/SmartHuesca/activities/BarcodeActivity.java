/*
 * Scans codes from the camera preview and, depending on the "tipo" extra of the launching intent,
 * either returns a stop number to the caller or opens a user profile. onCreate builds the detector
 * and the camera source, then setupScanner registers the surface callback and the detection
 * processor. The camera starts only once the preview surface exists and camera permission is
 * granted, either directly in surfaceCreated or later in onRequestPermissionsResult. The detected
 * flag is shared across detection callbacks, which keep arriving frame after frame.
 */
package com.belrovio.SmartHuesca.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gberti.SmartHuesca.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

// La actividad de escanear un código QR (para acceder al usuario o a una parada concreta)
public class BarcodeActivity extends AppCompatActivity {

    // Variables necesarias
    private SurfaceView preview;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private Context context;
    private Activity activity;
    /**
     * Set to true in the "usuario" branch before the profile is launched; receiveDetections checks
     * it so later frames that still show the code don't start more screens.
     */
    private boolean detected = false;

    // Método de configuración del lector de códigos QR
    private void setupScanner(){
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Configurar el escáner
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is the value onRequestPermissionsResult matches in order to
                    // start the camera once access is granted; until then the preview stays empty.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    try {
                        cameraSource.start(preview.getHolder());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stops the camera when the surface goes away; the camera is released later in
                // onDestroy.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Detections arrive for each processed frame, and an empty array means no code is
                // in view.
                if (barcodes.size() != 0 && !detected){
                    // The caller must pass "tipo": switching on a null String throws a
                    // NullPointerException. Any value other than the two cases below is ignored.
                    String type = getIntent().getStringExtra("tipo");
                    switch (type){
                        case "parada":
                            // El código QR contiene el ID de la parada
                            Intent returnParada = new Intent();
                            // Only the first detected code is used when several are in view.
                            String codigoQRParada = barcodes.valueAt(0).rawValue;
                            // Si el código QR es de una parada, contendrá la url urbanosdehuesca; sino se pasa de largo.
                            if (codigoQRParada.contains("urbanosdehuesca.com")){
                                // Aquí se obtiene y se reemplaza del final (para normalizarlo de 00 a 99) el identificador de la parada
                                returnParada.putExtra("numeroP", codigoQRParada.substring(codigoQRParada.length()-2) .replace("=", "0"));
                                setResult(RESULT_OK, returnParada);
                            } else {
                                // A code without that host leaves the activity open, and scanning
                                // continues with the next frame.
                                break;
                            }
                            // Procedemos a cerrar la actividad
                            finish();
                            break;

                        case "usuario":
                            // El código QR contiene el ID de usuario en Firebase
                            String uid = barcodes.valueAt(0).rawValue.replace(".", "").replace("#", "").replace("$", "").replace("[", "").replace("]", "");
                            detected = true;
                            Intent perfil = new Intent(context, PerfilActivity.class);
                            perfil.putExtra("uid", uid);
                            startActivity(perfil);
                            finish();
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_barcode);

        preview = findViewById(R.id.vista_camara);
        context = this;
        activity = this;
        // ALL_FORMATS lets every barcode type reach the processor, not only QR codes.
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        // The requested preview size is a hint; the camera picks the closest size it supports.
        cameraSource = new CameraSource.Builder(context, barcodeDetector).setAutoFocusEnabled(true).setRequestedPreviewSize(720, 1080).build();
        // Must come last, because the callbacks it registers use preview, context, activity,
        // detector and camera source.
        setupScanner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native camera and detector resources; after this, neither object can be
        // started again.
        cameraSource.release();
        barcodeDetector.release();
    }

    // Conseguir los permisos necesarios al utilizar el escáner (éste necesita el uso de la cámara)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        switch(requestCode) {
            case 1: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // CameraSource.start requires the CAMERA permission, so it is checked
                        // again just before the call.
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        cameraSource.start(preview.getHolder());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Also reached when the request is cancelled, since results is then empty.
                    Toast.makeText(context, "Has denegado el permiso para usar la cámara.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
