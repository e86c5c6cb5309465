/*
 * Shows the app information screen with a remote logo image, a banner ad and a button that opens
 * the user's mail app addressed to the contact address. Everything is wired once in onCreate, and
 * nothing is kept in fields.
 */
package com.belrovio.SmartHuesca.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class InformacionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informacion);

        ImageView imagen = (ImageView) findViewById(R.id.img_info);

        Button botonSugerir = (Button) findViewById(R.id.botonInfoSugerir);
        botonSugerir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // ACTION_SENDTO with a mailto: URI is answered only by apps that handle
                    // mailto: addresses.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:contacto@correo.example"));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });

        AdView mAdView = (AdView) findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Glide loads the image asynchronously and ties the request to this activity's lifecycle,
        // so the request stops if the screen is destroyed.
        Glide.with(this)
                .load("https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET/o/intro%2Flogo-built_white.png?alt=media&token=YOUR_TOKEN")
                .into(imagen);
    }

}
