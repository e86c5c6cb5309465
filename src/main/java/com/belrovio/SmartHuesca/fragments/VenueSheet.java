/*
 * Bottom sheet for one venue: it copies the venue fields from its arguments and shows name, type
 * and an optional promotion in the header. A PlaceInfoSheet with the contact data goes in the
 * container_bottomsheet child area. A signed-in user with an email, viewing a venue that has a
 * photo, also gets tabs that switch that area between the info sheet and a PhotoFragment. The tab
 * listener is kept in a field so onPause can detach it and onResume can put it back. A share
 * button sends a link whose path depends on the venue type.
 */
package com.belrovio.SmartHuesca.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gberti.SmartHuesca.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class VenueSheet extends BottomSheetDialogFragment {

    private TabLayout tabLayout;
    /**
     * Null when the tabs are hidden, so onResume then sets no listener.
     */
    private TabLayout.OnTabSelectedListener tabListener;
    /**
     * Copied from the arguments so the tab and share listeners can read them later.
     */
    private String type, name, address, phone, web, photo, documentPath;
    /**
     * Values 1 and 2 pick the comercio/ and bar/ path in the share link; the value is also passed
     * on to PlaceInfoSheet as "tipo".
     */
    private int venueType;
    private Activity activity;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_modal, container, false);

        activity = getActivity();
        context = getContext();

        name = getArguments().getString("data_nombre");
        type = getArguments().getString("data_tipo");
        String promo = getArguments().getString("data_promo");
        address = getArguments().getString("data_direccion");
        phone = getArguments().getString("data_telefono");
        String email = getArguments().getString("data_email");
        web = getArguments().getString("data_web");
        venueType = getArguments().getInt("tipo");
        documentPath = getArguments().getString("rutaDocumento");
        photo = getArguments().getString("foto");

        // The info sheet is shown at once, before any tab is chosen, so the sheet has content
        // whether or not tabs appear; the phone lists "telfs" and "telDescs" are passed through
        // from this sheet's arguments.
        PlaceInfoSheet placeInfoSheet = new PlaceInfoSheet();
        Bundle data = new Bundle();
        data.putString("data_nombre", name);
        data.putString("data_direccion", address);
        data.putString("data_telefono", phone);
        data.putString("data_email", email);
        data.putString("data_web", web);
        data.putInt("tipo", venueType);
        data.putString("rutaDocumento", documentPath);
        data.putStringArrayList("telfs", getArguments().getStringArrayList("telfs"));
        data.putStringArrayList("telDescs", getArguments().getStringArrayList("telDescs"));
        placeInfoSheet.setArguments(data);

        // The child fragment manager keeps the nested sheets inside this dialog's own view
        // hierarchy, so they go away with it.
        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container_bottomsheet, placeInfoSheet)
                .commit();

        TextView tit, tip, promoTV;
        tit = v.findViewById(R.id.txt_modal_titulo);
        tip = v.findViewById(R.id.txt_modal_tipo);
        promoTV = v.findViewById(R.id.txt_promo_modal);
        tabLayout = v.findViewById(R.id.bottomsheet_tabs);

        tit.setText(name);
        tip.setText(type);
        // A null, empty or whitespace-only promotion hides the promotion text view.
        if (promo != null && !promo.trim().isEmpty()) {
            //Hay promoción: mostrar
            promoTV.setVisibility(View.VISIBLE);
            promoTV.setText(promo);
        } else {
            promoTV.setVisibility(View.GONE);
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Tabs appear only with a signed-in user whose user.getEmail() is non-null and a non-blank photo
        // URL.
        if (user != null && user.getEmail() != null && photo != null && !photo.trim().isEmpty()) {
            //Si hay usuario registrado Y URL de la imagen: crear tabLayout y listener
            //Habilitar el tabLayout
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setOnTabSelectedListener(tabListener = new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    FragmentTransaction fragmentTransaction;
                    // Position 0 rebuilds the info sheet and position 1 shows the photo. Any other
                    // position returns before commit, so each path that reaches commit has
                    // assigned a transaction.
                    switch (tab.getPosition()) {
                        case 0:
                            Bundle data = new Bundle();
                            data.putString("data_nombre", name);
                            data.putString("data_tipo", type);
                            data.putString("data_direccion", address);
                            data.putString("data_telefono", phone);
                            data.putString("data_email", email);
                            data.putString("data_web", web);
                            data.putInt("tipo", venueType);
                            data.putString("rutaDocumento", documentPath);
                            data.putStringArrayList("telfs", getArguments().getStringArrayList("telfs"));
                            data.putStringArrayList("telDescs", getArguments().getStringArrayList("telDescs"));
                            PlaceInfoSheet placeInfoSheet = new PlaceInfoSheet();
                            placeInfoSheet.setArguments(data);

                            // Returning to the info tab slides the new sheet in from the left and
                            // the old one out to the right.
                            fragmentTransaction = fragmentManager.beginTransaction()
                                    .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                                    .replace(R.id.container_bottomsheet, placeInfoSheet);
                            break;
                        case 1: //Mostrar la foto
                            // Without a photo URL nothing is replaced and the current child stays.
                            if (photo != null) {
                                Bundle dataPics = new Bundle();
                                dataPics.putString("url", photo);
                                PhotoFragment photoFragment = new PhotoFragment();
                                photoFragment.setArguments(dataPics);
                                // The animation pair is swapped here: slide_out_right runs as the
                                // enter animation and slide_in_left as the exit one.
                                fragmentTransaction = fragmentManager.beginTransaction()
                                        .setCustomAnimations(android.R.anim.slide_out_right, android.R.anim.slide_in_left)
                                        .replace(R.id.container_bottomsheet, photoFragment);
                            } else {
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                    fragmentTransaction.commit();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } else {
            tabLayout.setVisibility(View.GONE); //Nada de fotos para usuario anónimo
        }


        v.findViewById(R.id.b_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String CADENA_COMPARTIR = name + " en Smart Huesca: https://city-guide.example/";
                // Example: venueType 2 with documentPath abc ends the text with bar/abc. Any type
                // other than 1 or 2 shares only the base text, which ends in a slash.
                if (venueType==1) { //COMERCIO
                    CADENA_COMPARTIR += "comercio/" + documentPath;
                } else if (venueType==2) { //BAR
                    CADENA_COMPARTIR += "bar/" + documentPath;
                }
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, name + " en Smart Huesca");
                sendIntent.putExtra(Intent.EXTRA_TEXT, CADENA_COMPARTIR);
                startActivity(Intent.createChooser(sendIntent, "Compartir"));
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the tab listener when the sheet pauses, so tab changes no longer swap child
        // fragments until onResume sets it again.
        tabLayout.setOnTabSelectedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts back the listener stored when the view was created; for a sheet without tabs that
        // field is null, so this clears any listener instead.
        tabLayout.setOnTabSelectedListener(tabListener);
    }

}
