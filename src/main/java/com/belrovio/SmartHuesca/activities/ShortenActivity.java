/*
 * Turns a link typed by the user into a short Firebase Dynamic Link, shows it, and lets the copy
 * button put it on the clipboard; a banner ad is loaded as well. All the work happens in the
 * floating button's click handler. It normalizes the input, requests the short link asynchronously
 * and, on success, rebinds the copy button to the new result, while a failure clears the output
 * and unbinds the button.
 */
package com.belrovio.SmartHuesca.activities;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.gberti.SmartHuesca.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

public class ShortenActivity extends AppCompatActivity {

    private EditText inputLink;
    private EditText outputLink;
    private Button copyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shorten);

        inputLink = (EditText) findViewById(R.id.etLinkEnter);
        outputLink = (EditText) findViewById(R.id.etLinkOutput);
        copyButton = (Button) findViewById(R.id.copyShortLink);

        AdView mAdView = (AdView) findViewById(R.id.adView3);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        FloatingActionButton fabAplyLink = (FloatingActionButton) findViewById(R.id.fabDoneLink);
        fabAplyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = inputLink.getText().toString();

                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    link = "http://" + link;
                }

                // Writing the normalized link back shows the user exactly what is being shortened.
                inputLink.setText(link);

                Uri longLink = Uri.parse(link);
                // The short link is built by the Dynamic Links service, and the result arrives
                // asynchronously. The SHORT suffix asks for the shortest path that is still
                // unique.
                FirebaseDynamicLinks.getInstance().createDynamicLink()
                        .setLink(longLink)
                        .setDynamicLinkDomain("links.example")
                        .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                        .addOnSuccessListener(ShortenActivity.this, new OnSuccessListener<ShortDynamicLink>() {
                            @Override
                            public void onSuccess(ShortDynamicLink shortDynamicLink) {
                                final String shortLink = shortDynamicLink.getShortLink().toString();
                                outputLink.setText(shortLink);

                                // The copy button gets a listener only after a success, so it does
                                // nothing before the first short link. Each success replaces the
                                // listener with one that copies the newest link.
                                copyButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        // getSystemService can return null, and then nothing is
                                        // copied.
                                        if (clipboard != null) {
                                            clipboard.setText(shortLink);
                                        }
                                    }
                                });
                            }
                        }).addOnFailureListener(ShortenActivity.this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Failures are logged and clear the previous short link, so it is not
                        // shown or copied as this one.
                        outputLink.setText("");
                        copyButton.setOnClickListener(null);
                        e.printStackTrace();
                    }
                });
            }
        });
    }
}
