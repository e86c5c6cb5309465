/*
 * Shows the signed-in Firebase user's greeting, email-verification badge and photo, and lists
 * events stored as JSON in the "eventos" preferences file. onCreateView wires the four buttons to
 * onClick, which signs out, opens the data-change screen, wipes the stored events or shows the
 * user's id as a QR code. The user field is read once when the fragment is built, and showQrDialog
 * reads it again. loadSavedEvents needs prefs and eventsRecycler set first, and onCreateView sets
 * both before calling it.
 */
package com.belrovio.SmartHuesca.fragments2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.CambiarDatosActivity;
import com.belrovio.SmartHuesca.activities.MainActivity;
import com.belrovio.SmartHuesca.adapters.EventAdapter;
import com.belrovio.SmartHuesca.utils.Event;
import com.bumptech.glide.Glide;
import com.gberti.SmartHuesca.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AccountFragment extends Fragment implements View.OnClickListener {
    Context context;
    Activity activity;
    private RecyclerView eventsRecycler;
    private EventAdapter eventsAdapter;
    private CircleImageView profileImage;
    private SharedPreferences prefs;
    private FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    private FloatingActionButton scanQrButton;
    private List<Event> events = new ArrayList<>();

    /**
     * Copies each module of the matrix into the pixel at the same position, black where set and
     * white elsewhere. A 480 by 480 matrix gives a 480 by 480 bitmap and 230,400 setPixel calls.
     */
    private Bitmap toBitmap(BitMatrix matrix){
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++){
            for (int y = 0; y < height; y++){
                bmp.setPixel(x, y, matrix.get(x,y) ?  Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    /**
     * Builds a fresh adapter over the events list each time it runs. With prefs null it does
     * nothing, so callers must set prefs first.
     */
    private void loadSavedEvents() {
        if(prefs != null) {
            String savedEvents = prefs.getString("listaEvs", null);
            // A missing or blank "listaEvs" value leaves events unchanged, so the list shown is
            // whatever events held before the call.
            if(savedEvents != null && savedEvents.trim().length() > 0) {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                final Type listType = new com.google.gson.reflect.TypeToken<ArrayList<Event>>() {}.getType();
                events = gson.fromJson(savedEvents, listType);
            }

            eventsAdapter = new EventAdapter(events, getFragmentManager(), null, context, false);
            eventsRecycler.setLayoutManager(new LinearLayoutManager(context));
            eventsRecycler.setNestedScrollingEnabled(false);
            eventsRecycler.setAdapter(eventsAdapter);
        }
    }

    private void showQrDialog(){
        // Read again so the code shows the account that is signed in now; after a sign-out there
        // is none and no code to show.
        user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage("Escanea este código en Opciones > Escanear QR");
        builder.setPositiveButton("Ya está", null);
        androidx.appcompat.app.AlertDialog dialog = builder.create();

        ImageView qrImage = new ImageView(context);
        qrImage.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // If encoding throws, the catch swallows it and no dialog appears.
        try {
            com.google.zxing.qrcode.QRCodeWriter writer = new com.google.zxing.qrcode.QRCodeWriter();
            // The QR payload is the bare user id, drawn at 480 by 480 pixels.
            BitMatrix m = writer.encode(user.getUid(),
                    BarcodeFormat.QR_CODE, 480, 480);
            Bitmap bitmap = toBitmap(m);
            qrImage.setImageBitmap(bitmap);

            dialog.setView(qrImage);
            // This is set before show(), since a dialog's window features must be requested before
            // its content is created.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
        } catch (WriterException e){

        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_cerrar_sesion:
                // The sign-out runs before MainActivity is started, and this fragment's activity
                // is not finished here.
                FirebaseAuth.getInstance().signOut();

                startActivity(new Intent(activity, MainActivity.class));
                break;
            case R.id.btn_cambiar_datos:
                startActivity(new Intent(activity, CambiarDatosActivity.class));
                break;
            case R.id.boton_borrar_evsSaved:
                // commit() writes synchronously, and clear() drops every key in "eventos", not
                // just "listaEvs".
                this.prefs = context.getSharedPreferences("eventos", Context.MODE_PRIVATE);
                this.prefs.edit().clear().commit();

                // Emptied here because the cleared preference no longer yields a stored list to
                // replace the old one.
                events = new ArrayList<>();
                loadSavedEvents();
                eventsAdapter.notifyDataSetChanged();
                break;
            case R.id.fab_scanQR:
                showQrDialog();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cuenta, container, false);

        context = getContext();
        activity = getActivity();

        Button signOut = (Button) root.findViewById(R.id.btn_cerrar_sesion);
        signOut.setOnClickListener(this);
        Button changeData = (Button) root.findViewById(R.id.btn_cambiar_datos);
        changeData.setOnClickListener(this);
        Button borrarEvsSaved = (Button) root.findViewById(R.id.boton_borrar_evsSaved);
        borrarEvsSaved.setOnClickListener(this);

        profileImage = (CircleImageView) root.findViewById(R.id.imagen_cuentaFrag);
        scanQrButton = (FloatingActionButton) root.findViewById(R.id.fab_scanQR);
        scanQrButton.setOnClickListener(this);

        TextView welcomeHues = (TextView) root.findViewById(R.id.textView_holanombre);
        TextView verifiedText = (TextView) root.findViewById(R.id.txt_bool_verificado);

        eventsRecycler = (RecyclerView) root.findViewById(R.id.rvEvsSaved);

        // With no signed-in user, MainActivity is started, but the inflated view is still returned
        // with its texts unset by this code and no adapter on the list.
        if(user != null) {
            String nombre = user.getDisplayName();

            welcomeHues.setText(getString(R.string.string_holaesp) + nombre +
                    getString(R.string.string_huescateespera));

            // The badge text and its background colour both follow isEmailVerified on the user
            // object held since this fragment was built.
            if(user.isEmailVerified()) {
                verifiedText.setText(R.string.string_verificadosi);
                verifiedText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary));
            } else {
                verifiedText.setText(R.string.string_verificadono);
                verifiedText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.rojo));
            }

            // Glide loads the profile photo URL asynchronously into the round image view.
            Glide.with(context).load(user.getPhotoUrl()).into(profileImage);

            prefs = context.getSharedPreferences("eventos", Context.MODE_PRIVATE);
            loadSavedEvents();
        } else {
            startActivity(new Intent(activity, MainActivity.class));
        }

        return root;
    }
}
