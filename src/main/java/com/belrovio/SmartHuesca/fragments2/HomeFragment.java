/*
 * Builds the home screen: a weather panel filled by a background download, and a list of
 * suggestion cards chosen by the hour of day, with promotions from the Firebase database added to
 * them. On creation it also changes the host activity's shared toolbar, navigation drawer and
 * floating button. It sets badges on drawer items from the menu node and shows search and the post
 * button only to a signed-in user. The pause, stop and resume callbacks hide and restore those
 * shared controls so they match this screen while it is visible. WeatherTask fetches JSON off the
 * main thread, keeps the daily forecast in shared preferences and fills the weather views when it
 * finishes.
 */
package com.belrovio.SmartHuesca.fragments2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.CambiarDatosActivity;
import com.belrovio.SmartHuesca.adapters.ForecastAdapter;
import com.belrovio.SmartHuesca.adapters.IdeaAdapter;
import com.belrovio.SmartHuesca.fragments.PostUploadSheet;
import com.belrovio.SmartHuesca.utils.AppUtils;
import com.belrovio.SmartHuesca.utils.CardItem;
import com.belrovio.SmartHuesca.utils.Forecast;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gberti.SmartHuesca.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fab, drawer, toolbar and menu items are views owned by the host activity, not by this
 * fragment's layout, so any change made here stays in place after the fragment goes away unless a
 * lifecycle callback below reverts it.
 */
public class HomeFragment extends Fragment {

    //Firebase
    private DatabaseReference database = FirebaseDatabase.getInstance().getReference();
    /**
     * Read once per creation to add time-limited promotion cards after the built-in suggestions.
     */
    private DatabaseReference promotedRef = database.child("promocionados");
    /**
     * Each child drives a badge on one drawer item; see the listener in onCreateView.
     */
    private DatabaseReference menuRef = database.child("menu");
    /**
     * Read once when the fragment instance is built, so every sign-in check in this class uses
     * that same value for the life of the instance.
     */
    private FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
    private FloatingActionButton fab;
    private NavigationView navView;
    private Activity activity;
    private Toolbar toolbar;
    private Menu menu;

    private Context context;
    private MenuItem searchItem;
    private MenuItem accountItem;

    /**
     * Filled synchronously with the account and hour-of-day cards, then extended with promotions
     * inside the database callback before the adapter is built over this same list.
     */
    private List<CardItem> cards;
    private IdeaAdapter cardAdapter;

    private Fragment currentFragment;

    private ImageView conditionImage;
    private TextView conditionText, temperatureText, feelsLikeText, humidityText, rainText;
    private ImageButton refreshButton;
    private RecyclerView forecastList;
    private ForecastAdapter forecastAdapter;

    String placeholder = null;

    /**
     * Swaps the espacioFragment container to the user search screen and removes this fragment in
     * the same transaction; does nothing while the fragment has no fragment manager.
     */
    private void openSearch() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().replace(R.id.espacioFragment, new UserSearchFragment()).remove(this).commit();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        // Cached so the database callbacks and WeatherTask, which run later, can reach the host
        // without calling back into the fragment.
        context = getContext();
        activity = getActivity();

        int rojo = ContextCompat.getColor(context, R.color.rojo);
        int naranja = ContextCompat.getColor(context, R.color.colorAccent);
        int verde = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        int azul = ContextCompat.getColor(context, R.color.azulC1);

        View view = layoutInflater.inflate(R.layout.fragment_inicio, container, false);
        currentFragment = this;

        activity.setTitle(context.getString(R.string.string_inicio));

        // Asks the database client to keep the whole tree under the root synced locally, which
        // includes the menu, promotion and user nodes read once below.
        database.keepSynced(true);
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.fondo_activity));
        // Every device joins the shared topic; a signed-in user also joins a topic named by their
        // uid further down.
        FirebaseMessaging.getInstance().subscribeToTopic("all");
        fab = activity.findViewById(R.id.fab_nuevoPost);
        navView = activity.findViewById(R.id.nav_view);
        navView.setCheckedItem(R.id.nav_inicio);
        toolbar = activity.findViewById(R.id.toolbar);
        menu = toolbar.getMenu();
        searchItem = menu.findItem(R.id.action_buscar);
        accountItem = menu.findItem(R.id.action_cuenta);
        // Search is shown and wired only for a signed-in user; onResume applies the same rule
        // again when the screen comes back.
        if (currentUser!=null){
            searchItem.setVisible(true);
            searchItem.setOnActionExpandListener(searchExpandListener);
        }else {
            searchItem.setVisible(false);
            searchItem.setOnActionExpandListener(null);
        }


        menuRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child's key is a drawer item position and its value picks the badge. For
                // example, key "2" with value "*" puts a 6 dp accent dot on the third item, and
                // value "new" shows "NEW" in bold white on a rounded background.
                for (DataSnapshot objSnap : dataSnapshot.getChildren()) {
                    String i = objSnap.getKey();
                    String value = (String) objSnap.getValue();

                    LinearLayout layout = new LinearLayout(context);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    layout.setGravity(Gravity.CENTER_VERTICAL);

                    // An empty or null value still ends with an empty layout set as the action
                    // view, which clears any badge set before.
                    if (value == null || value.trim().isEmpty()) {
                        //nothing
                    } else if (value.contains("*")) {
                        ShapeDrawable shape = new ShapeDrawable(new OvalShape());
                        shape.getPaint().setColor(ContextCompat.getColor(context, R.color.colorAccent));
                        View badgeView = new View(context);
                        badgeView.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(6), AppUtils.dpToPx(6)));
                        badgeView.setBackground(shape);

                        layout.addView(badgeView);
                    } else {
                        TextView badgeText = new TextView(context);
                        badgeText.setAllCaps(true);
                        badgeText.setTextColor(ContextCompat.getColor(context, R.color.blanco));
                        badgeText.setTypeface(null, Typeface.BOLD);
                        badgeText.setText(value);
                        badgeText.setBackground(ContextCompat.getDrawable(context, R.drawable.esquina_redonda));
                        badgeText.setPadding(5, 5, 5, 5);

                        layout.addView(badgeText);
                    }

                    // The key is used as a position, so the drawer menu's item order decides which
                    // item each database entry marks.
                    navView.getMenu().getItem(Integer.parseInt(i)).setActionView(layout);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        
        // The hour is taken once here; the suggestion cards do not change if the screen stays open
        // past an hour boundary.
        Calendar calendar = new GregorianCalendar();

        refreshButton = view.findViewById(R.id.btnRefreshTiempo);
        conditionText = view.findViewById(R.id.tvCond);
        conditionImage = view.findViewById(R.id.imgvCond);
        temperatureText = view.findViewById(R.id.tvTemp);
        feelsLikeText = view.findViewById(R.id.tvSensTerm);
        humidityText = view.findViewById(R.id.tvHumedad);
        rainText = view.findViewById(R.id.tvLluviaHora);
        forecastList = view.findViewById(R.id.rv10diasTiempo);

        // Each tap starts a new task with its own five-second timer; whichever task completes
        // writes the views.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new WeatherTask().execute();
            }
        });

        // Loads the weather as soon as the view is created, without waiting for a tap.
        new WeatherTask().execute();

        cards = new ArrayList<>();

        // A signed-out user gets an account card first, with type "cuenta", and no post button.
        if (currentUser==null){
            cards.add(new CardItem(context.getString(R.string.unete_smhu),
                    context.getString(R.string.unirsmhu_ventajas),
                    context.getString(R.string.tucuenta),
                    R.drawable.ic_info,
                    azul,
                    "cuenta",
                    null));
            fab.setVisibility(View.GONE);
        }else {
            FirebaseMessaging.getInstance().subscribeToTopic(currentUser.getUid());
            
            // The drawer's first header view holds the name and email fields filled from the
            // signed-in user.
            TextView nombreNav = navView.getHeaderView(0).findViewById(R.id.txt_navHnombre);
            TextView mailNav = navView.getHeaderView(0).findViewById(R.id.txt_navHmail);

            nombreNav.setText(currentUser.getDisplayName());
            mailNav.setText(currentUser.getEmail());
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // Checks social/usuarios/<uid> on every tap. Any stored value opens the post
                    // sheet with the uid as its argument; no value starts CambiarDatosActivity
                    // instead.
                    database.child("social/usuarios").child(currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                String key = currentUser.getUid();
                                PostUploadSheet postSheet = new PostUploadSheet();
                                Bundle bundle = new Bundle();
                                bundle.putString("uid", key);
                                postSheet.setArguments(bundle);
                                postSheet.show(((AppCompatActivity) activity).getSupportFragmentManager(), "nuevoPost");
                            } else {
                                startActivity(new Intent(context, CambiarDatosActivity.class));
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            });

        }

        RecyclerView recyclerView = view.findViewById(R.id.rvInicio);

        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));


        // The windows are 10–12, 13–15, 16–20 and 21–23 by hour. For example, at 14:30 HOUR_OF_DAY
        // is 14, so the second branch adds three cards; hours 0 to 9 match no branch and add none.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 10 && calendar.get(Calendar.HOUR_OF_DAY) < 13) {
            cards.add(new CardItem(context.getString(R.string.ir_compras), context.getString(R.string.algo_que_falta), "",
                    R.drawable.ic_shopping, azul, "com", null));
            cards.add(new CardItem(context.getString(R.string.ir_tapas), context.getString(R.string.caf_ligero), "",
                    R.drawable.ic_tomaralgo, rojo, "bar", new String[]{"tapas"}));
            cards.add(new CardItem(context.getString(R.string.dar_paseo), context.getString(R.string.zverdes_parques_vuelta), "",
                    R.drawable.ic_walk, verde, "zvp", null));
        } else if (calendar.get(Calendar.HOUR_OF_DAY) >= 13 && calendar.get(Calendar.HOUR_OF_DAY) < 16) {
            cards.add(new CardItem(context.getString(R.string.comer_bien), context.getString(R.string.com_bien_desc), "",
                    R.drawable.ic_restaurante, rojo, "bar", new String[]{"calidad"}));
            cards.add(new CardItem(context.getString(R.string.comer_barato), context.getString(R.string.cen_bar_desc), "",
                    R.drawable.ic_restaurante, rojo, "bar", new String[]{"barato"}));
            cards.add(new CardItem(context.getString(R.string.string_titeventos), context.getString(R.string.disfruta_actos),
                    context.getString(R.string.eventos_asecas), R.drawable.ic_evento, naranja, "evs", null));
        } else if (calendar.get(Calendar.HOUR_OF_DAY) >= 16 && calendar.get(Calendar.HOUR_OF_DAY) < 21) {
            cards.add(new CardItem(context.getString(R.string.ir_tapas), context.getString(R.string.caf_ligero), "",
                    R.drawable.ic_tomaralgo, rojo, "bar", new String[]{"tapas", "ligero"}));
            cards.add(new CardItem(context.getString(R.string.dar_paseo), context.getString(R.string.zverdes_parques_vuelta), "",
                    R.drawable.ic_walk, verde, "zvp", null));
            cards.add(new CardItem(context.getString(R.string.string_titeventos), context.getString(R.string.disfruta_actos),
                    context.getString(R.string.eventos_asecas), R.drawable.ic_evento, naranja, "evs", null));
        } else if (calendar.get(Calendar.HOUR_OF_DAY) >= 21) {
            cards.add(new CardItem(context.getString(R.string.comer_bien), context.getString(R.string.com_bien_desc), "",
                    R.drawable.ic_restaurante, rojo, "bar", new String[]{"calidad"}));
            cards.add(new CardItem(context.getString(R.string.comer_barato), context.getString(R.string.cen_bar_desc), "",
                    R.drawable.ic_restaurante, rojo, "bar", new String[]{"barato"}));
        }

        //Añadir tarjetas promoción

        promotedRef.orderByChild("fin").startAt(System.currentTimeMillis()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The query returns only entries whose fin is at or after the request time. The
                // loop also needs inicio <= now <= fin at callback time, so promotions not yet
                // started are left out, and entries without titulo are skipped.
                for (DataSnapshot objSnap : dataSnapshot.getChildren()) {
                    Long currentTime = System.currentTimeMillis();
                    Object titulo = objSnap.child("titulo").getValue();
                    Object descripcion = objSnap.child("descripcion").getValue();
                    Object etiqueta = objSnap.child("etiqueta").getValue();
                    Object inicio = objSnap.child("inicio").getValue();
                    Object fin = objSnap.child("fin").getValue();
                    Object colorTag = objSnap.child("colorTag").getValue();

                    if (titulo != null) {
                        // Worked case: inicio 1000, fin 5000 and now 3000 adds the card; now 800
                        // fails the first test and skips it.
                        if ((currentTime >= Long.valueOf(inicio.toString())) && (currentTime <= Long.valueOf(fin.toString()))) {
                            // Promotion cards carry icon -1 and an empty type; colorTag goes
                            // through Color.parseColor, which accepts forms such as "#RRGGBB".
                            cards.add(new CardItem(titulo.toString(), descripcion.toString(), etiqueta.toString(),
                                    -1, Color.parseColor(colorTag.toString()), "", null));
                        }
                    }
                }
                // The adapter is created only here, once promotions are appended, so the list
                // stays empty until the query answers; onCancelled shows the cards without
                // promotions.
                cardAdapter = new IdeaAdapter(cards, getFragmentManager(), context);
                recyclerView.setAdapter(cardAdapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                cardAdapter = new IdeaAdapter(cards, getFragmentManager(), context);
                recyclerView.setAdapter(cardAdapter);
            }
        });

        return view;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onPause() {
        super.onPause();
        searchItem = menu.findItem(R.id.action_buscar);
        if (searchItem != null) {
            searchItem.setVisible(false);
            searchItem.setOnActionExpandListener(null);
        }
        fab.setVisibility(View.GONE);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onResume() {
        super.onResume();
        searchItem = menu.findItem(R.id.action_buscar);
        if (searchItem != null) {
            if (currentUser!=null){
                searchItem.setVisible(true);
                searchItem.setOnActionExpandListener(searchExpandListener);
            }else {
                searchItem.setVisible(false);
                searchItem.setOnActionExpandListener(null);
            }
        }
        if (accountItem != null) {
            accountItem.setVisible(true);
        }

        if (currentUser!=null) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onStop() {
        super.onStop();
        searchItem = menu.findItem(R.id.action_buscar);
        if (searchItem != null) {
            searchItem.setVisible(false);
            searchItem.setOnActionExpandListener(null);
        }
        fab.setVisibility(View.GONE);
    }

    /**
     * Expanding search navigates to the search fragment, and returning true lets the expand go
     * ahead. Collapsing detaches the listener, so a later expand does nothing until onResume
     * attaches it again.
     */
    private MenuItem.OnActionExpandListener searchExpandListener = new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            openSearch();
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            searchItem.setOnActionExpandListener(null);
            return true;
        }
    };

    final List<String> tags = new ArrayList<>();
    final List<String> keys = new ArrayList<>();

    @SuppressLint("StaticFieldLeak")
    class WeatherTask extends AsyncTask<String, Void, Void> {

        String forecastJson = "";
        String conditionsJson = "";

        /**
         * Lines are joined without separators, which is enough for a JSON body. On an IOException
         * nothing is returned, so a cut-off body counts as a failed one.
         */
        private String readStream(InputStream is) {
            StringBuilder sb = new StringBuilder();
            BufferedReader rd = null;
            try {
                rd = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                sb.setLength(0);
            } finally {
                if (rd != null) {
                    try {
                        rd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }

        /**
         * Maps an icon name to a PNG in the tiempo folder of Firebase Storage. Traces:
         * "chancerain" at 20:00 with showFiller false gives "rain-night"; with showFiller true it
         * gives "rain-weather". "snow" at 20:00 gives "snow-weather" with no night suffix, and
         * "clear" at 12:00 stays "clear".
         */
        String iconUrl(String iconName, boolean showFiller) {
            boolean addNight = false;
            boolean hadChancePrefix = false;

            // A stripped "chance" prefix makes the name skip the first filler pass below.
            if (iconName.startsWith("chance")) {
                iconName = iconName.replace("chance", "");
                hadChancePrefix = true;
            }
            Date now = new Date(System.currentTimeMillis());

            // Daytime is 9:00 through 17:59 by the device clock at call time, whatever day the
            // icon belongs to.
            if ((now.getHours() >= 9) && (now.getHours() <= 17)) {
                addNight = false;
            } else {
                addNight = true;
            }

            String[] fillerArray = {"hazy", "sleet", "thunder", "unknown", "windy", "rain", "snow", "tstorms"};

            if (!hadChancePrefix) {
                for (String i : fillerArray) {
                    if (i.equalsIgnoreCase(iconName)) {
                        iconName += "-weather";
                    }
                }
            }

            // The night suffix applies only to current conditions (showFiller false) and never to
            // a name that already ends in -weather.
            if (addNight && (!iconName.endsWith("-weather")) && (!showFiller)) {
                iconName += "-night";
            }

            // Forecast icons always get -weather for filler names, including ones that had the
            // chance prefix.
            if (showFiller) {
                for (String i : fillerArray) {
                    if (i.equalsIgnoreCase(iconName)) {
                        iconName += "-weather";
                    }
                }
            }

            return "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/tiempo%2F" + iconName + ".png?alt=media";
        }

        @Override
        protected Void doInBackground(String... params) {

            // With no activity there is no preferences store, so both strings stay empty and
            // onPostExecute updates nothing.
            if (activity != null) {
                SharedPreferences prefs = activity.getSharedPreferences("tiempo", Context.MODE_PRIVATE);
                Date timestamp = null;
                if (prefs != null) {
                    // When nothing is stored the default is 24 hours ago, so the first run passes
                    // the date check and downloads.
                    timestamp = new Date(prefs.getLong("timestamp", System.currentTimeMillis() - AppUtils.hoursToMillis(24L)));
                    Date dateNow = new Date(System.currentTimeMillis());

                    // The 10-day forecast is downloaded at most once a day, otherwise the cached copy is used
                    if (timestamp.getDate() < dateNow.getDate() || timestamp.getMonth() < dateNow.getMonth() || timestamp.getYear() < dateNow.getYear() || prefs.getString("10dias", "").isEmpty()) {
                        try {
                            URL url = new URL("http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/forecast10day/q/spain/Huesca.json");
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                forecastJson = readStream(con.getInputStream());
                            }
                            // The body is stored even when the status is not OK, in which case an
                            // empty string is saved; an empty cache forces a new download on the
                            // next run.
                            prefs.edit().putString("10dias", forecastJson).apply();
                        } catch (IOException e) {
                            e.printStackTrace();
                            prefs.edit().putString("10dias", "").apply();
                        }
                    } else {
                        // Same calendar day with a non-empty cache: the stored forecast is reused
                        // without any network call.
                        forecastJson = prefs.getString("10dias", "");

                    }
                    long currentTime = System.currentTimeMillis();
                    // The timestamp is moved to now after every run, whether the forecast came
                    // from the network or the cache.
                    prefs.edit().putLong("timestamp", currentTime).apply();
                }
                // Current conditions are not cached and are downloaded on every run.
                try {
                    URL url = new URL("http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/astronomy/q/spain/Huesca.json");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        conditionsJson = readStream(con.getInputStream());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Cancel the task if it has not finished after 5 seconds
            new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // cancel(true) interrupts the background work if it is still running, and a
                    // cancelled AsyncTask calls onCancelled instead of onPostExecute, so the views
                    // keep their old values. On a task that already finished it has no effect.
                    WeatherTask.this.cancel(true);
                }
            }.start();
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);
            if (context != null) {
                try {
                    // An empty or malformed body throws, and the catch below swallows it. Because
                    // everything sits in one try, a failure here also skips the forecast list.
                    JSONObject currentForeCast = new JSONObject(conditionsJson).getJSONObject("current_observation");
                    String conditionIcon = currentForeCast.getString("icon");

                    RequestOptions options = new RequestOptions().centerCrop().override(AppUtils.dpToPx(60), AppUtils.dpToPx(60));

                    if (context != null)
                        Glide.with(context)
                                .load(iconUrl(conditionIcon, false))
                                .apply(options)
                                .into(conditionImage);

                    // temp_c is read as an integer, while the other fields are read as strings and
                    // appended to localized labels with their units.
                    String temperatura = String.valueOf(currentForeCast.getInt("temp_c")) + "ºC";
                    String sensTerm = context.getString(R.string.sens_term) + currentForeCast.getString("feelslike_c") + "ºC";
                    String humedad = context.getString(R.string.humedad) + currentForeCast.getString("relative_humidity");
                    String lluvia = context.getString(R.string.lluvia) + currentForeCast.getString("precip_1hr_metric") + "mm";
                    temperatureText.setText(temperatura);
                    feelsLikeText.setText(sensTerm);
                    humidityText.setText(humedad);
                    rainText.setText(lluvia);

                    List<Forecast> forecast = new ArrayList<>();
                    // The forecast list scrolls sideways, one item per day.
                    forecastList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                    // A failure from here on leaves the current-condition views already updated
                    // but the forecast list unchanged.
                    JSONArray simpleForecastArray = new JSONObject(forecastJson).getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday");


                    String today = context.getString(R.string.hoy_weather);
                    String tomorrow = context.getString(R.string.manana_weather);
                    for (int i = 0; i < simpleForecastArray.length(); i++) {

                        JSONObject jsonElement = simpleForecastArray.getJSONObject(i);
                        // Builds a "day/month" label such as "5/3"; the first two entries are
                        // replaced by the today and tomorrow strings below.
                        String dia = jsonElement.getJSONObject("date").getString("day") + "/" + jsonElement.getJSONObject("date").getString("month");
                        String tempMax = jsonElement.getJSONObject("high").getString("celsius") + "ºC";
                        String tempMin = jsonElement.getJSONObject("low").getString("celsius") + "ºC";
                        String iconourl = iconUrl(jsonElement.getString("icon"), true);
                        double lluvia10dias = jsonElement.getJSONObject("qpf_allday").getDouble("mm");

                        if (i == 0) {
                            dia = today;
                        } else if (i == 1) {
                            dia = tomorrow;
                        }

                        // The high and low share one text, high on the first line and low on the
                        // second, together with the day's rainfall in mm.
                        forecast.add(new Forecast(dia, tempMax + "\n" + tempMin, iconourl, lluvia10dias));
                    }

                    forecastAdapter = new ForecastAdapter(forecast, context);
                    forecastList.setAdapter(forecastAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
