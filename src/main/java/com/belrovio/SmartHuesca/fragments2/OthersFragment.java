/*
 * Fills a static screen when its view is created: a remote image is loaded into an ImageView with
 * Glide and scaled to fit, and a banner ad is requested for the AdView in the same layout.
 */
package com.belrovio.SmartHuesca.fragments2;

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

public class OthersFragment extends Fragment {

    public OthersFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_otros, container, false);

        ImageView miImagen = v.findViewById(R.id.imgAndar);
        String imgUrl = "https://static01.heraldo.es/uploads/imagenes/8col/2015/05/14/_dscf4928_1877bea0.jpg?8b77f5f69f6892756ba622371d376c57";
        // fitCenter scales the image to fit inside the view while keeping its aspect ratio; Glide
        // loads it in the background and sets it when ready.
        Glide.with(getContext()).load(imgUrl).apply(new RequestOptions().fitCenter()).into(miImagen);

        AdView banner = v.findViewById(R.id.adViewOtros);
        // A default request with no extra targeting or keywords.
        AdRequest peticion = new AdRequest.Builder().build();
        banner.loadAd(peticion);
        return v;
    }


}
