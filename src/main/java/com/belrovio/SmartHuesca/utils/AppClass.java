/*
 * Runs once per process at startup to set up the ads SDK, Twitter, Crashlytics through Fabric, and
 * on-disk persistence for Realtime Database and Firestore.
 */
package com.belrovio.SmartHuesca.utils;

import android.app.Application;
import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;
import com.twitter.sdk.android.core.Twitter;

public class AppClass extends Application {

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {

        super.onCreate();


        com.google.android.gms.ads.MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        Twitter.initialize(this.getApplicationContext());
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        // Offline caching
        com.google.firebase.database.FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        // These persistence settings are only accepted before anything else uses the database
        // instances, so they must stay here, ahead of any query.
        FirebaseFirestore.getInstance().setFirestoreSettings(new com.google.firebase.firestore.FirebaseFirestoreSettings.Builder().setPersistenceEnabled(true).build());
    }
}
