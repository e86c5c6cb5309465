/*
 * Hosts the app's navigation drawer, swaps top-level section fragments into espacioFragment, and
 * opens incoming app links as bottom sheets or as a transport screen. onCreate sets up the
 * toolbar, drawer and first-run tour, places the home fragment and then passes the launch intent's
 * URI to handleDeepLink; a recreated activity skips both of those last steps. selectedNavId is the
 * shared state: the drawer handler, the "parada" link branch and the saved instance state all read
 * or write it, so choosing the section already on screen does not rebuild it. The toolbar menu
 * opens the scanner, sharing, account, information and link-shortening screens.
 */
package com.belrovio.SmartHuesca.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrovio.SmartHuesca.fragments2.BusinessListFragment;
import com.belrovio.SmartHuesca.fragments2.ComerciosFragment;
import com.belrovio.SmartHuesca.fragments2.EventsFragment;
import com.belrovio.SmartHuesca.fragments2.HomeFragment;
import com.belrovio.SmartHuesca.fragments2.PlacesFragment;
import com.belrovio.SmartHuesca.fragments2.ServiciosFragment;
import com.belrovio.SmartHuesca.fragments2.SocialFragment;
import com.belrovio.SmartHuesca.fragments2.TransportFragment;
import com.belrovio.SmartHuesca.fragments.EventSheet;
import com.belrovio.SmartHuesca.fragments.VenueSheet;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Both database handles are taken when the activity object is constructed, before onCreate.
     * The Realtime Database root serves events, and Firestore serves shops and bars.
     */
    private FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private DatabaseReference database = FirebaseDatabase.getInstance().getReference();
    /**
     * analytics and fragmentManager are assigned only in onCreate, so handleDeepLink and
     * onNavigationItemSelected rely on onCreate having run first.
     */
    private FirebaseAnalytics analytics;
    private FragmentManager fragmentManager;
    /**
     * Drawer item whose section is on screen. It starts at home because onCreate places
     * HomeFragment first.
     */
    private int selectedNavId = R.id.nav_inicio;

    /**
     * Chooses the target by the first path segment and uses the last segment as the record key; a
     * null URI does nothing. For /evento/abc, the segment "evento" selects the event branch and
     * the key is "abc". The checks use contains and run in the order event, shop, bar, stop, so
     * the first match wins and an unmatched segment is ignored.
     */
    protected void handleDeepLink(Uri deepLink) {
        if (deepLink != null) {
            String parte = deepLink.getPathSegments().get(0);
            Log.w("MainAct", deepLink.toString());
            Log.w("MainAct", deepLink.getPathSegments().toString());
            // trim() and removing slashes leave a single child name. With only one segment, such
            // as /parada, the key is that same segment.
            final String key = deepLink.getLastPathSegment().trim().replace("/", "");
            if (parte.contains("evento")) {
                // Reads the event only once; no listener is kept, so later changes to the event do
                // not reopen the sheet.
                database.child("eventos").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        HashMap hash = (HashMap) dataSnapshot.getValue();
                        // When no value exists at that key, the method ends here without showing
                        // anything.
                        if (hash == null) {
                            return;
                        }
                        final String titEvento;
                        if (hash.get("nombre").toString() != null) {
                            titEvento = hash.get("nombre").toString();
                        } else {
                            titEvento = "";
                        }
                        String desEvento = hash.get("descripcion").toString();
                        String lugEvento = hash.get("lugar").toString();
                        String fecha_fin = hash.get("fecha-fin").toString();
                        String buyEvento = (String) hash.get("web");
                        // The event's "grupo" entries are copied one by one, each cast to a map.
                        // When grupo is absent or not a list, the sheet gets an empty list.
                        ArrayList actos = new ArrayList();
                        if (hash.get("grupo") instanceof ArrayList) {
                            ArrayList hashActos = (ArrayList) hash.get("grupo");
                            for (Object ponente : hashActos) {
                                actos.add((HashMap) ponente);
                            }
                        }
                        // Parsing and then formatting with the same pattern normalizes the end
                        // date. SimpleDateFormat is lenient by default, so "5/3/2020 9:05" comes
                        // back as "05/03/2020 09:05". When parsing fails, "hasta" is left out of
                        // the arguments.
                        final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        final EventSheet eventSheet = new EventSheet();
                        Bundle args = new Bundle();
                        args.putString("titEvento", titEvento);
                        args.putString("lugEvento", lugEvento);
                        args.putString("desEvento", desEvento);
                        args.putString("buyEvento", buyEvento);
                        args.putString("idEvento", key);
                        try {
                            Date date = formatter.parse(fecha_fin);
                            String fechaEvento = formatter.format(date);
                            args.putString("hasta", fechaEvento);
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        }
                        args.putSerializable("hashActos", actos);
                        eventSheet.setArguments(args);
                        eventSheet.show(fragmentManager, "BottomSheetEvento");
                    }

                    // Read failures are ignored, so a denied or failed read shows nothing.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            } else if (parte.contains("comercio")) {
                // This branch and the "bar" branch build the same arguments but for tipo (1 here,
                // 2 there) and the collection read: comercios here, restaurantes there.
                firestore.collection("comercios").document(key).get()
                        .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot documentSnapshot) {

                                VenueSheet venueSheet = new VenueSheet();
                                Bundle args = new Bundle();

                                args.putString("data_nombre", documentSnapshot.getString("nombre"));
                                args.putString("data_tipo", documentSnapshot.getString("tipo"));
                                args.putString("data_direccion", documentSnapshot.getString("direccion"));
                                args.putString("data_promo", documentSnapshot.getString("promo"));
                                args.putString("data_telefono", documentSnapshot.getString("telefono"));
                                args.putString("data_email", documentSnapshot.getString("email"));
                                args.putString("data_web", documentSnapshot.getString("web"));
                                args.putInt("tipo", 1);
                                // telfs and telDescs are passed as they come from the document; an
                                // absent field puts a null list into the arguments.
                                args.putStringArrayList("telfs", (ArrayList<String>) documentSnapshot.get("telfs"));
                                args.putStringArrayList("telDescs", (ArrayList<String>) documentSnapshot.get("telDescs"));
                                args.putString("rutaDocumento", documentSnapshot.getId());
                                args.putString("foto", documentSnapshot.getString("foto"));

                                venueSheet.setArguments(args);
                                // Only a success listener is attached, so a failed Firestore read
                                // opens no sheet.
                                venueSheet.show(getSupportFragmentManager().beginTransaction(), "InfoComercio");
                            }
                        });
            } else if (parte.contains("bar")) {
                firestore.collection("restaurantes").document(key).get()
                        .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot documentSnapshot) {

                                VenueSheet venueSheet = new VenueSheet();
                                Bundle args = new Bundle();

                                args.putString("data_nombre", documentSnapshot.getString("nombre"));
                                args.putString("data_tipo", documentSnapshot.getString("tipo"));
                                args.putString("data_direccion", documentSnapshot.getString("direccion"));
                                args.putString("data_promo", documentSnapshot.getString("promo"));
                                args.putString("data_telefono", documentSnapshot.getString("telefono"));
                                args.putString("data_email", documentSnapshot.getString("email"));
                                args.putString("data_web", documentSnapshot.getString("web"));
                                args.putInt("tipo", 2);
                                args.putStringArrayList("telfs", (ArrayList<String>) documentSnapshot.get("telfs"));
                                args.putStringArrayList("telDescs", (ArrayList<String>) documentSnapshot.get("telDescs"));
                                args.putString("rutaDocumento", documentSnapshot.getId());
                                args.putString("foto", documentSnapshot.getString("foto"));

                                venueSheet.setArguments(args);
                                venueSheet.show(getSupportFragmentManager().beginTransaction(), "InfoComercio");
                            }
                        });
            } else if (parte.contains("parada")) {
                // A stop link replaces the main fragment instead of opening a sheet, and passes
                // the stop key to TransportFragment as "id".
                TransportFragment transporteFragment = new TransportFragment();
                Bundle args = new Bundle();
                args.putString("id", key);
                transporteFragment.setArguments(args);
                // The screen is reported to Analytics under the fragment's class name, the same
                // way the drawer handler reports it.
                analytics.setCurrentScreen(this, transporteFragment.getClass().getSimpleName(), transporteFragment.getClass().getSimpleName());
                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.espacioFragment, transporteFragment).commit();
                // Marks the transport item as current, so choosing it from the drawer does not
                // replace this stop view with a plain TransportFragment.
                selectedNavId = R.id.nav_desplazar;

            }
        }

    }


    /**
     * Replaces the content fragment only when a different item is picked; picking the section
     * already shown just closes the drawer. Each known item id maps to a new fragment instance,
     * while an unknown id closes the drawer and leaves selectedNavId unchanged. Returning true
     * marks the item as selected in the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (selectedNavId != id) {
            Fragment fragment;
            if (id == R.id.nav_inicio) {
                fragment = new HomeFragment();
            } else if (id == R.id.nav_desplazar) {
                fragment = new TransportFragment();
            } else if (id == R.id.nav_eventos) {
                fragment = new EventsFragment();
            } else if (id == R.id.nav_comercios) {
                fragment = new BusinessListFragment();
            } else if (id == R.id.nav_restaurantes_bares) {
                fragment = new ComerciosFragment();
            } else if (id == R.id.nav_noticias) {
                fragment = new SocialFragment();
            } else if (id == R.id.nav_servicios) {
                fragment = new ServiciosFragment();
            } else if (id == R.id.nav_verdes_park) {
                fragment = new PlacesFragment();
            } else {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
            analytics.setCurrentScreen(this, fragment.getClass().getSimpleName(), fragment.getClass().getSimpleName());
            // replace drops the previous section's fragment, and the transaction is not added to
            // the back stack, so Back leaves the activity instead of returning to the previous
            // section.
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.espacioFragment, fragment).commit();
            // Recording the id here makes the next pick of this same item count as a repeat.
            selectedNavId = id;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does it fall through to the
     * default behavior.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permitAll lifts every StrictMode thread check for this thread, so disk or network work
        // on the main thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Lets AppCompat inflate vector drawables from resources on older API levels.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        analytics = FirebaseAnalytics.getInstance(this);
        fragmentManager = getSupportFragmentManager();

        // Calls the options-menu callback directly so that R.menu.main is inflated into the
        // toolbar's own menu.
        onCreateOptionsMenu(toolbar.getMenu());

        // INTERNET is a normal permission granted at install, so the request is reached only if
        // the check reports it missing. Request code 1 is the code onRequestPermissionsResult
        // looks for.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            String[] list = {
                    android.Manifest.permission.INTERNET
            };
            ActivityCompat.requestPermissions(this, list, 1);
        }

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            int version = pInfo.versionCode;
            // The tour opens when "primera" is true, which is also its value when it was never
            // stored, or when the stored version is below the installed versionCode. With no
            // stored version, the default is version - 1, so an installed versionCode of 12 reads
            // as 11 and counts as older. Storing the current version afterwards keeps the version
            // test from firing again until an update, and commit writes synchronously.
            if (this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).
                    getBoolean("primera", true)
                    || this.getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                    .getInt("version", version - 1) < version) {
                startActivity(new Intent(this, TourActivity.class));
                this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
                        .putInt("version", version).commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's home icon to the drawer, and syncState then draws the
        // icon for the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        if (savedInstanceState != null) {
            // A recreated screen (after a rotation) keeps its restored fragment and drawer item,
            // and its link was handled the first time.
            selectedNavId = savedInstanceState.getInt("selectedNavId");
            return;
        }
        // commitNow attaches the home fragment synchronously, so it is in place before
        // handleDeepLink may replace it or show a sheet over it.
        Fragment inicio = new HomeFragment();
        fragmentManager.beginTransaction().replace(R.id.espacioFragment, inicio).commitNow();
        // The launch intent's data is the app link URI. A normal launch has no data, and
        // handleDeepLink then does nothing.
        Intent appLinkIntent = getIntent();
        Uri appLinkData = appLinkIntent.getData();
        handleDeepLink(appLinkData);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity, which returns early in onCreate, still knows which
        // section is on screen.
        outState.putInt("selectedNavId", selectedNavId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Each matched branch starts another screen, and the scanner learns through the tipo extra
        // that it is scanning for "usuario". Every item, matched or not, is also passed to the
        // superclass, and its result is returned.
        if (id == R.id.action_escanear) {
            Intent intent = new Intent(this, BarcodeActivity.class);
            intent.putExtra("tipo", "usuario");
            startActivity(intent);
        } else if (id == R.id.action_compartir) {
            // The share text is sent as text/plain, so any app that accepts plain text can receive
            // it.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.string_compartir_descargarapp));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        } else if (id == R.id.action_cuenta) {
            Intent intent = new Intent(this, UsuarioActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_informacion_app) {
            Intent intent = new Intent(this, InformacionActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_acortar) {
            Intent intent = new Intent(this, ShortenActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Hands the answers to the fragments' own requests on to them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String showToast;

        // Only request code 1, the INTERNET request made in onCreate, produces a toast; other
        // codes are only forwarded to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showToast = "Permiso de Internet concedido.";
                } else {
                    // sin permisos ni funcionalidad
                    showToast = "Permiso de Internet denegado.";
                }
                Toast.makeText(this, showToast, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
