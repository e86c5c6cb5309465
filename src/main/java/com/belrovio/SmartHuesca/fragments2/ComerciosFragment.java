package com.belrovio.SmartHuesca.fragments2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.belrovio.SmartHuesca.adapters.CommerceAdapter;
import com.crashlytics.android.answers.SearchEvent;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Lists the restaurants and bars from the Firestore "restaurantes" collection and filters them by
 * search text or by tag chips. When the "buscarloc" preference is on and location permission is
 * granted, the list is sorted by distance from the user.
 */
public class ComerciosFragment extends Fragment implements SearchView.OnQueryTextListener {

    private RecyclerView recyclerView;
    private CommerceAdapter adapter;
    Context context;
    Activity activity;
    /**
     * Each successful load replaces this list with a new one. Filtering and search read it but
     * never change it, so clearing a filter can always fall back to the full list.
     */
    private List<DocumentSnapshot> commerces = new ArrayList<>();
    private ChipGroup chipGroup;
    private SharedPreferences preferences;

    //Para la busqueda usamos Firestore
    private FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private CollectionReference restaurantsRef = firestore.collection("restaurantes");
    @SuppressLint("RestrictedApi")
    LocationRequest locationRequest = new LocationRequest();
    private FusedLocationProviderClient locationClient;
    private Location lastLocation;
    private MenuItem searchItem;

    /**
     * Holds the chip texts that are checked. A tag can only be matched if its chip text is exactly
     * the stored tag.
     */
    private Set<String> selectedTags = new HashSet<>();

    /* Metodo para recibir un Map y ordenarlo por sus valores */

    private static Map<DocumentSnapshot, Integer> sortByValueDesc(Map<DocumentSnapshot, Integer> map) {


        //creamos el comparador
        Comparator<DocumentSnapshot> comparator = new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                // Sorts by score, highest first. A tie returns 1 instead of 0, because TreeMap
                // treats 0 as the same key and would drop one of two equally scored documents.
                // With scores A=1, B=3, C=3 the result is B, C, A, and B and C keep the order in
                // which putAll inserts them.
                int result = map.get(b).compareTo(map.get(a));
                //si estan a cero siempre se deja el segundo
                return result == 0 ? 1 : result;
            }
        };

        // Usaremos TreeMap
        Map<DocumentSnapshot, Integer> mapEsp = new TreeMap<>(comparator);
        //cargamos el mapa ordenado
        mapEsp.putAll(map);
        // The result is only used to read its keys in order.
        return mapEsp;
    }


    // Metodo usado para las GPS
    @SuppressLint("MissingPermission") // FusedLocationProviderClient#getLastLocation
    private void requestLastLocation() {
        // The location callback needs a live activity. Without one, nothing is loaded.
        if (activity == null) {
            return;
        }
        // The listener is bound to the activity, so it is removed when the activity stops and
        // cannot fire on a dead screen.
        locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // With no known last location, the list loads unsorted, as if location were off.
                if (location != null) {
                    loadCommercesNearby(location);
                } else {
                    loadCommerces();
                }

            }

        });
    }

    /**
     * Loads every document and sorts it by straight-line distance from userLocation before showing
     * it.
     */
    private void loadCommercesNearby(final Location userLocation) {
        restaurantsRef.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    // A new list, so an adapter built on the previous list keeps its own data.
                    commerces = new ArrayList<>();
                    commerces.addAll(task.getResult().getDocuments());
                    //ahora los ordenamos para dar prioridad a los que estan cerca
                    //usamos el collection sort dentro del listener ya que se debe ordenar por completo cuando se ejecute
                    //el resto del codigo.
                    Collections.sort(commerces, new Comparator<DocumentSnapshot>() {
                        @Override
                        public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                            //Leemos el geopunto para cada restaurante
                            GeoPoint geopunto1 = a.getGeoPoint("geopunto");
                            GeoPoint geopunto2 = b.getGeoPoint("geopunto");
                            // Se podria hacer desde un if haciendo la primera preguntar si geopunto1 es Diferente a null y geopunto es null retornar -1...
                            if (geopunto1 == null || geopunto2 == null || userLocation == null) {
                                //Si uno de los dos es NULL entonces damos mas importancia al que si tiene Geopunto
                                if (geopunto1 != null && geopunto2 == null) {
                                    // Documents without "geopunto" go after those that have one.
                                    // When both lack it, they count as equal.
                                    return -1;
                                } else if (geopunto1 == null && geopunto2 != null) {
                                    return 1;
                                }
                                return 0;
                            }
                            //Creamos los objetos location local para poder calcular las distancias.
                            Location location1 = new Location("");
                            location1.setLatitude(geopunto1.getLatitude());
                            location1.setLongitude(geopunto1.getLongitude());
                            Location location2 = new Location("");
                            location2.setLatitude(geopunto2.getLatitude());
                            location2.setLongitude(geopunto2.getLongitude());

                            //Comprobamos las distancias
                            float distancia1 = userLocation.distanceTo(location1);
                            float distancia2 = userLocation.distanceTo(location2);
                            // distanceTo gives metres. Collections.sort is stable, so documents at
                            // equal distance keep the order Firestore returned.
                            if (distancia1 == distancia2) {
                                return 0;
                            } else if (distancia1 < distancia2) {
                                //El primero esta mas cerca
                                return -1;
                            }
                            //El segundo esta mas cerca
                            return 1;
                        }
                    });
                    // A new adapter is built with the user location, which replaces the empty one
                    // set in onCreateView.
                    adapter = new CommerceAdapter(commerces, context, userLocation, true);
                    recyclerView.setAdapter(adapter);
                    // Chips are built only after commerces is filled, because they are taken from
                    // its documents.
                    buildTagChips();

                }
            }
        });
    }

    /**
     * Keeps only the documents that match at least one tag, most matches first. An empty tag set
     * shows everything.
     */
    private void filterByTags(final Set<String> tags) {
        Map<DocumentSnapshot, Integer> ranking = new HashMap<>();

        for (DocumentSnapshot doc : commerces) {
            //Comprobamos si en tags aparece la busqueda actual
            int cont = 0;
            //Para buscar
            String nombre = doc.getString("nombre").toLowerCase().replaceAll("[^\\p{ASCII}]", "");
            // Like nombre, these fields are lowercased and have every non-ASCII character removed.
            // There is no NFD step here, so accented letters disappear rather than become plain
            // letters.
            String tipo = doc.getString("tipo").toLowerCase().replaceAll("[^\\p{ASCII}]", "");
            String ubicaccion = doc.getString("direccion").toLowerCase().replaceAll("[^\\p{ASCII}]", "");
            List<String> tagsBusqueda = (ArrayList<String>) doc.get("tags");


            // Each tag adds one point per field it appears in. For the tag "pizza", a nombre
            // "pizzeria roma" plus a tipo "pizzeria" scores 2. If "pizza" is also in the tags
            // list, it scores 3.
            for (String tag : tags) {
                //si cont es mayor a 0 entonces hemos encontrado algo
                if (nombre.contains(tag)) {cont++;}
                if (tipo.contains(tag)){ cont++;}
                if (ubicaccion.contains(tag)){ cont++;}
                if (tagsBusqueda != null && tagsBusqueda.contains(tag)){ cont++;}
            }

            // A document that scores 0 is left out, so the filter only ever narrows the list.
            if (cont > 0) {
                //Lo metemos en el mapa con la puntuacion, solo si contiene alguno
                ranking.put(doc, cont);
            } //Si cont es 0 no se anade

        }

        //Si hay algun tag sacamos los objetos del ranking, si no el adapter recibe todos los documentos
        if (tags.size() > 0) {
            //haremos que haya ordenado
            Map<DocumentSnapshot, Integer> rankingEsp = sortByValueDesc(ranking);


            // The key order of the sorted map becomes the display order.
            List<DocumentSnapshot> documentos = new ArrayList<>(rankingEsp.keySet());
            //Rellenamos el adapter
            adapter.setCommerces(documentos);
        } else {
            // With no chip checked, the full loaded list comes back.
            adapter.setCommerces(commerces);
        }
    }

    /**
     * Checks that the device location settings allow a balanced-power request before reading the
     * last location. When they don't, it asks the user to change them.
     */
    private void requestLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(60000L);
        locationRequest.setFastestInterval(300000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // The settings client and the failure listener both need the activity.
        if (activity == null) {
            return;
        }
        SettingsClient client = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // The settings are already good enough, so the location can be read right away.
                requestLastLocation();
            }
        });
        task.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only a resolvable failure can show the settings dialog. Any other failure loads
                // the list unsorted.
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by starting the exception's resolution,
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // Started from this fragment, so the answer comes back through its
                        // onActivityResult, which retries the location on any RESULT_OK.
                        startIntentSenderForResult(resolvable.getResolution().getIntentSender(), 2006, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sendEx) {
                        loadCommerces();
                    }
                } else {
                    loadCommerces();
                }
            }
        });
    }

    /* Metodo para cargar los comercios desde Firestore en segundo plano*/
    private void loadCommerces() {
        // Loads every document in Firestore order with no distance sort, then builds the chips.
        restaurantsRef.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    commerces = new ArrayList<>();
                    commerces.addAll(task.getResult().getDocuments());
                    // ahora los metemos en el Adapter
                    adapter = new CommerceAdapter(commerces, context, lastLocation, true);
                    recyclerView.setAdapter(adapter);
                    //ahora construimos los chips
                    buildTagChips();
                }
            }
        });
    }

    /* Metodo para contruir los chips de los comercios */
    private void buildTagChips() {
        // A set, so a tag shared by several documents gets only one chip.
        final Set<String> tags = new HashSet<>();
        // Recorreremos todos los comercios para encontrar los tags
        for (DocumentSnapshot doc : commerces) {
            if (doc.get("tags") != null) {
                tags.addAll((ArrayList<String>) doc.get("tags"));
            }
        }

        //En el caso  de que la busqueda tenga un tag hay que ponerlo
        if (getArguments() != null && getArguments().getStringArray("tag") != null) {
            // Tags passed in the "tag" argument get a chip that is already checked, and they start
            // out selected.
            String [] tagsEspeciales =  getArguments().getStringArray("tag");
            for (String tagEspecial : tagsEspeciales){

                if ( tagEspecial != null){
                    //si en la busca hay un tag en especial lo marcaremos
                    selectedTags.add(tagEspecial);
                    tags.remove(tagEspecial);
                    // The chip style is passed as the third constructor argument.
                    Chip chip = new Chip(context, null, R.style.Widget_MaterialComponents_Chip_Filter);
                    chip.setClickable(true);
                    chip.setCheckable(true);
                    // Checked before the listener is attached, so this does not run a filter for
                    // every argument tag.
                    chip.setChecked(true);
                    chip.setText(tagEspecial);
                    chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if (isChecked) {
                                selectedTags.add(compoundButton.getText().toString());
                            } else {
                                selectedTags.remove(compoundButton.getText().toString());
                            }
                            filterByTags(selectedTags);
                        }
                    });

                    chipGroup.addView(chip);
                }

            }
        }
        //Ahora pondremos los demas tags para filtros
        for (String tag : tags){
            // The chips built from documents start unchecked. A tag that was also passed as an
            // argument already has its checked chip and gets none here.
            Chip chip = new Chip(context, null, R.style.Widget_MaterialComponents_Chip_Filter);
            chip.setClickable(true);
            chip.setCheckable(true);
            chip.setText(tag);
            chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        selectedTags.add(compoundButton.getText().toString());
                    } else {
                        selectedTags.remove(compoundButton.getText().toString());
                    }
                    filterByTags(selectedTags);
                }
            });

            chipGroup.addView(chip);
        }
        // Applies the argument tags to the freshly loaded list. When there are none, the full list
        // is shown.
        filterByTags(selectedTags);
    }

    public ComerciosFragment(){

    }

    /**
     * Submitting only sends the query to analytics. Filtering already happens as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        //Analytics
        SearchEvent searchEvent = new SearchEvent();

        searchEvent.putQuery(query);
        com.crashlytics.android.answers.Answers.getInstance().logSearch(searchEvent);
        // Returning false leaves the default submit handling to the SearchView.
        return false;
    }

    /* Esta sirve para ir actualizando la busqueda mientras se escriben las letras  */
    @Override
    public boolean onQueryTextChange(String newText) {

// Aqui se debe ignorar mayus y acentos

        newText =  newText.toLowerCase();
        // Lowercasing, then NFD, then dropping non-ASCII characters turns "Café" into "cafe". An
        // empty query is contained in every nombre, so it shows every document.
        newText = Normalizer.normalize(newText, Normalizer.Form.NFD);
        newText = newText.replaceAll("[^\\p{ASCII}]", "");
        //lista para recoger las coincidencias...
        List<DocumentSnapshot> listaCoincidencias = new ArrayList<>();
        // Independientemente del nombre se buscaran por tipo ... de momento
        for (DocumentSnapshot doc : commerces) {
            //añadimos a la lista los encontrados
            String nombre = doc.getString("nombre").toLowerCase();
            // Normalizamos el String para poder comparar un #Restaurante con # Restaurante y poderlos obtener ignorando tildes
            nombre = Normalizer.normalize(nombre, Normalizer.Form.NFD);
            nombre = nombre.replaceAll("[^\\p{ASCII}]", "");


            String tipo = doc.getString("tipo").toLowerCase();
            // Normalizamos el String para poder comparar un #Restaurante con # Restaurante y poderlos obtener ignorando tildes
            tipo = Normalizer.normalize(tipo, Normalizer.Form.NFD);
            tipo = tipo.replaceAll("[^\\p{ASCII}]", "");
            String ubicaccion = doc.getString("direccion").toLowerCase();
            // Normalizamos el String para poder comparar un #Restaurante con # Restaurante y poderlos obtener ignorando tildes
            ubicaccion = Normalizer.normalize(ubicaccion, Normalizer.Form.NFD);
            ubicaccion = ubicaccion.replaceAll("[^\\p{ASCII}]", "");
            // The tags list is optional. A document without it can still match by name, type or
            // address.
            List<String> tags = (ArrayList<String>) doc.get("tags");
            // Por orden lo que importa primero es nombre, luego tipo, luego direccion y tags
            if (nombre.contains(newText)) {
                //Evitamos repetidos
                listaCoincidencias.add(doc);
            } else if (tipo.contains(newText)) {
                listaCoincidencias.add(doc);
            } else if (ubicaccion.contains(newText)) {
                listaCoincidencias.add(doc);
            } else if (tags != null){//Si alguno de estos contienen la busqueda

                // The else-if chain and the break add each document at most once, even if several
                // fields match.
                for (String tag : tags){

                    tag = tag.toLowerCase();
                    // Normalizamos el String para poder comparar un #Restaurante con # Restaurante y poderlos obtener ignorando tildes
                    tag = Normalizer.normalize(tag, Normalizer.Form.NFD);
                    tag = tag.replaceAll("[^\\p{ASCII}]", "");
                    if (tag.contains(newText)){
                        listaCoincidencias.add(doc);
                        break;
                    }

                }


            }
        }
        // Insertamos los comercios de la lista
        adapter.setCommerces(listaCoincidencias);
        // Si devuelve true no hay que hacer nada mas
        return true;
    }

    /**
     * This is only reached after the settings dialog from requestLocationUpdates. A cancelled
     * result loads the list unsorted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Para las gps
            requestLastLocation();
        } else {
            loadCommerces();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_comercios, container, false);
        // activity and context are kept in fields because the async Firestore and location
        // callbacks use them later.
        activity = getActivity();
        context = getContext();
        activity.setTitle(getString(R.string.string_restaurantesbares));
        chipGroup = root.findViewById(R.id.suger);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Cambiamos foco en el menu
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_restaurantes_bares);

        //El comportamiento de la barra de busqueda
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        searchItem = menu.findItem(R.id.action_buscar);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);


        // Distance sorting is opt-in through the "buscarloc" preference. Without it, the list
        // loads in Firestore order.
        if (preferences.getBoolean("buscarloc", false)) {

            locationClient = LocationServices.getFusedLocationProviderClient(activity);

            // Only ACCESS_FINE_LOCATION is checked. When it is missing, the list loads unsorted
            // and no permission is asked for.
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                //Antes de pedir las localizaciones activamos solicitud
                requestLocationUpdates();
            } else
                loadCommerces();

        } else {

            loadCommerces();
        }

        // It is safe to assign this after the load calls above, because their callbacks run on the
        // main thread only after onCreateView returns.
        recyclerView = root.findViewById(R.id.recycler_comercios);
        //Para hacerlo vertical ....
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, OrientationHelper.VERTICAL);
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);

        // An adapter on the still-empty list, so the RecyclerView has one until the loads replace
        // it.
        adapter = new CommerceAdapter(commerces, context, lastLocation, true);
        // Enlazamos el adaptador al recycleView
        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search item is shown only while this fragment is resumed.
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        searchItem = menu.findItem(R.id.action_buscar);
        if (searchItem != null) {
            searchItem.setVisible(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hidden again on stop, so other screens don't show a search that has no listener.
        if (searchItem != null) {
            searchItem.setVisible(false);
        }
    }

}
