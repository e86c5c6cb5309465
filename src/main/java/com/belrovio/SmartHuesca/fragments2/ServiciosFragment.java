/*
 * Shows the pharmacy on duty and a list of phone numbers, and places a phone call only after the
 * user confirms it in a dialog. The pharmacy is loaded on a worker thread. It is cached in the
 * "Farmacia" SharedPreferences as JSON together with the date it was stored, and that cache is
 * reused only on the same calendar day unless a reload is forced. Tapping a number goes through
 * confirmCall. If CALL_PHONE is missing, the number waits in the phoneNumber field until
 * onRequestPermissionsResult answers request 2002. The pharmacy field is shared by the loader
 * thread and the click handlers that call or navigate to it.
 */
package com.belrovio.SmartHuesca.fragments2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belrovio.SmartHuesca.utils.AppUtils;
import com.belrovio.SmartHuesca.utils.ButtonCompatible;
import com.belrovio.SmartHuesca.utils.Pharmacy;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServiciosFragment extends Fragment implements View.OnClickListener {

    /**
     * Carries the number from confirmCall to onRequestPermissionsResult, so it must be set before
     * the permission request is made.
     */
    private String phoneNumber;
    private TextView farmaciaText;
    private String farmaciaInfo = "";
    // Tenemos que comprobar que la farmacia se haya cargado una vez al dia
    private SharedPreferences preferences = null;
    /**
     * Formats only the day, so two loads on the same calendar day give equal strings and the
     * cached pharmacy stays valid until the date changes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Stays null until a load succeeds; the call and directions handlers treat null as "not
     * loaded" and open the web page instead.
     */
    private Pharmacy pharmacy = null;
    private Context context;
    private Activity activity;


    public ServiciosFragment() {
    }

    /**
     * Expects a full "tel:" URI, because the value goes straight into Uri.parse when the call is
     * placed.
     */
    private void confirmCall(String number) {
        phoneNumber = number;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.string_segurollamar);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.string_si, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The fragment's own requestPermissions is used so the answer reaches this
                // fragment's onRequestPermissionsResult, which then places the call with the
                // stored phoneNumber.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Self permission is not granted
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 2002);
                } else {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
                    startActivity(callIntent);
                }
            }
        });
        builder.setNegativeButton(R.string.string_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //no pasa nada...
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }


    /**
     * Starts a new thread on every call; aRecargar true skips the cache and always fetches again.
     */
    private void loadPharmacy(final boolean aRecargar) {

        Thread cargadorFarmacias = new Thread(new Runnable() {
            @Override
            public void run() {
                Gson jsonParser = new Gson();
                String fechaActual = dateFormat.format(new Date(System.currentTimeMillis()));
                // Assigned here rather than at the field because context is only set in
                // onCreateView.
                preferences = context.getSharedPreferences("Farmacia", Context.MODE_PRIVATE);
                try {
                    if (preferences != null) {
                        String fechaAlmacenada = preferences.getString("UltimaModificacionFarmacia", null);
                        // A missing date, a date other than today, or a forced reload clears
                        // pharmacy so the fetch below runs. For example, a value stored yesterday
                        // no longer equals today's string.
                        if (fechaAlmacenada == null || !fechaAlmacenada.equals(fechaActual)|| aRecargar) {
                            pharmacy = null;
                        } else {
                            String jsonFarmacia = preferences.getString("Farmacia", null);
                            // A blank cached value skips parsing, and the fetch below runs only if
                            // pharmacy is still null.
                            if (jsonFarmacia != null && jsonFarmacia.trim().length() > 0) {
                                pharmacy = jsonParser.fromJson(jsonFarmacia, new TypeToken<Pharmacy>() {
                                }.getType());
                            }
                        }
                    }
                    // A successful fetch stores the JSON and today's date together, so the next
                    // load on the same day hits the cache. A failed fetch leaves the stored values
                    // untouched.
                    if (pharmacy == null) {
                        AppUtils appUtils = new AppUtils();
                        pharmacy = appUtils.fetchPharmacyOnDuty();
                        if (pharmacy == null) {
                            farmaciaInfo = "No se ha podido recuperar la farmacia";
                        } else {
                            SharedPreferences.Editor editor = preferences.edit();
                            String jsonFarmacia = jsonParser.toJson(pharmacy);

                            editor.putString("Farmacia", jsonFarmacia);
                            editor.putString("UltimaModificacionFarmacia", fechaActual);
                            editor.apply();
                            farmaciaInfo = pharmacy.toString();
                        }
                    } else {
                        //esta actualizado no hay mas...
                        farmaciaInfo = pharmacy.toString();
                    }

                } catch (Exception e) {
                    // Any exception, including a failed JSON parse, ends in the same failure text.
                    farmaciaInfo = "No se ha podido recuperar la farmacia";
                }
                // Views may only be touched on the UI thread; farmaciaInfo is written by the
                // worker and read in this runnable.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Ponemos texto...
                        farmaciaText.setText(farmaciaInfo);
                    }
                });
            }
        });
        cargadorFarmacias.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity and context must be set before loadPharmacy and confirmCall run, since both
        // read them.
        activity = getActivity();
        activity.setTitle(getString(R.string.string_otrosservicios));
        // Cambiamos foco en el menu
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_servicios);

        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_servicios, container, false);
        farmaciaText = inflatedView.findViewById(R.id.farmacia_hoy);
        context = getContext();

        // The first load uses the same-day cache when one exists.
        loadPharmacy(false);

        AdView mAdView = inflatedView.findViewById(R.id.adViewServicios);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        ButtonCompatible llamarfarmacia = inflatedView.findViewById(R.id.btn_llamar_farmacia);
        llamarfarmacia.setOnClickListener(this);
        ButtonCompatible irfarmacia = inflatedView.findViewById(R.id.btn_ir_farmacia);
        irfarmacia.setOnClickListener(this);
        androidx.appcompat.widget.AppCompatImageButton recargarfarmacia = inflatedView.findViewById(R.id.reloadFarm);
        recargarfarmacia.setOnClickListener(this);
        LinearLayout llamar112 = inflatedView.findViewById(R.id.btn_112);
        llamar112.setOnClickListener(this);
        LinearLayout llamar061 = inflatedView.findViewById(R.id.btn_061);
        llamar061.setOnClickListener(this);
        LinearLayout llamar091 = inflatedView.findViewById(R.id.btn_091);
        llamar091.setOnClickListener(this);
        LinearLayout llamar092 = inflatedView.findViewById(R.id.btn_092);
        llamar092.setOnClickListener(this);
        LinearLayout llamarbomberos = inflatedView.findViewById(R.id.btn_bomberos);
        llamarbomberos.setOnClickListener(this);
        LinearLayout llamarcruzroja = inflatedView.findViewById(R.id.btn_cruzroja);
        llamarcruzroja.setOnClickListener(this);
        LinearLayout llamar062 = inflatedView.findViewById(R.id.btn_062);
        llamar062.setOnClickListener(this);

        // Generar vistas a partir de arrays.
        LinearLayout rootLayout = inflatedView.findViewById(R.id.layoutMasTelfs);
        // The two arrays are parallel: entry i of numeros is the number for name i, so numeros
        // needs at least as many entries as nombres.
        final String[] nombres = getResources().getStringArray(R.array.mastelfs);
        final String[] numeros = getResources().getStringArray(R.array.mastnums);

        for (int i = 0; i < nombres.length; i++) {
            final TextView textView = new TextView(context);
            //Estilo de fondo (puro cristal)
            TypedValue typedValue = new TypedValue();
            // Resolves the theme's selectable background so the plain TextView shows touch
            // feedback like a button.
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            textView.setBackgroundResource(typedValue.resourceId);
            textView.setClickable(true);

            textView.setTextColor(ContextCompat.getColor(context, R.color.blanco));
            // Converts 10dp to pixels because setPadding takes pixels.
            int pixeles = AppUtils.dpToPx(10);
            textView.setPadding(pixeles, pixeles, pixeles, pixeles);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setText(nombres[i] + " - " + numeros[i]);
            // The anonymous listener needs a final copy of the loop index. It prefixes "tel:" as
            // confirmCall expects.
            final int finalI = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmCall("tel:" + numeros[finalI]);
                }
            });
            rootLayout.addView(textView);
        }

        return inflatedView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 2002, sent by confirmCall, is handled. An empty grantResults, as when the
        // request is interrupted, counts as denied.
        switch (requestCode) {
            case 2002: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
                    startActivity(callIntent);

                } else {
                    Toast.makeText(context, "Has denegado el permiso para llamar", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }


    @Override
    public void onClick(View v) {
        String phoneNumber;
        // Cases that break fall through to confirmCall with this local number, which shadows the
        // field. Cases that return do their own work and never ask for a call.
        switch (v.getId()) {
            case R.id.btn_112:
                phoneNumber = "tel:112";
                break;
            case R.id.btn_062:
                phoneNumber = "tel:062";
                break;
            case R.id.btn_061:
                phoneNumber = "tel:061";
                break;
            case R.id.btn_091:
                phoneNumber = "tel:091";
                break;
            case R.id.btn_092:
                phoneNumber = "tel:092";
                break;
            case R.id.btn_bomberos:
                phoneNumber = "tel:974220000";
                break;
            case R.id.btn_cruzroja:
                phoneNumber = "tel:974221186";
                break;
            case R.id.btn_llamar_farmacia:


                // Without a phone number, the newspaper's pharmacy page is opened instead of a
                // call.
                if (pharmacy == null || pharmacy.getPhone() == null) {
                    Toast.makeText(context, "No se ha podido encontrar el teléfono", Toast.LENGTH_SHORT).show();
                    Intent navigate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://diariodelaltoaragon.es/Farmacias.aspx"));
                    startActivity(navigate);
                    return;
                } else {
                    // Spaces are stripped so the URI holds only the digits; "974 12 34 56" becomes
                    // "tel:974123456".
                    phoneNumber = "tel:" + pharmacy.getPhone().replace(" ", "");
                }
                break;
            case R.id.btn_ir_farmacia:
                Intent navigate;
                if (pharmacy == null || pharmacy.getAddress() == null) {
                    Toast.makeText(context, "No se ha podido encontrar el teléfono", Toast.LENGTH_SHORT).show();
                    navigate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://diariodelaltoaragon.es/Farmacias.aspx"));
                } else {
                    // Spaces become plus signs and the town is appended, so "Calle Mayor 1"
                    // becomes q=Calle+Mayor+1,+Huesca.
                    navigate = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + pharmacy.getAddress().replace(" ", "+") + ",+Huesca"));
                }

                startActivity(navigate);

                return;
            case R.id.reloadFarm:
                // A manual reload bypasses the same-day cache.
                loadPharmacy(true);
                return;
            default:
                return;
        }
        confirmCall(phoneNumber);
    }
}
