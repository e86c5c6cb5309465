package com.belrovio.SmartHuesca.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Shows a venue photo from the "url" argument, plus a banner ad below it.
 */
public class PhotoFragment extends Fragment {
    public PhotoFragment() {
        //Fragmento que contendrá un ImageView con las fotos de los comercios
        //y lo inflará: dejando cargar imagen, etc
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragment_foto, container, false);

        ImageView imgEst = vista.findViewById(R.id.imgestablecimiento);

        // Glide loads the image asynchronously into imgEst, using the fragment's context.
        Glide.with(getContext())
                .applyDefaultRequestOptions(new RequestOptions().centerInside())
                .load(getArguments().getString("url"))
                .into(imgEst);

        // A new ad request is made every time this view is created.
        AdView adView = vista.findViewById(R.id.adViewPic);

        // Crear la solicitud de anuncio.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Cargar el anuncio.
        adView.loadAd(adRequest);

        return vista;
    }
}
