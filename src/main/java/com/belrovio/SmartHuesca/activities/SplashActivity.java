/*
 * Starts MainActivity right away and finishes, which keeps the splash screen out of the back
 * stack. Before that, it subscribes the device to the "all" messaging topic and sets Glide's
 * default disk caching.
 */
package com.belrovio.SmartHuesca.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.messaging.FirebaseMessaging;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // run() is called on the Thread object, so the body executes on this thread, before
        // startActivity, rather than on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FirebaseMessaging.getInstance().subscribeToTopic("all");
                RequestOptions myOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(SplashActivity.this)
                        .applyDefaultRequestOptions(myOptions);
            }
        }).run();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
