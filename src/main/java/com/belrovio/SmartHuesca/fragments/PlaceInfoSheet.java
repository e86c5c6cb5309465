/*
 * Shows one place's details from the arguments bundle and lets a signed-in user read and write its
 * reviews. onCreateView hides each contact button whose value is empty and adds a call button for
 * each entry of the paired telfs/telDescs lists. It also appends an agenda of upcoming events,
 * read once from the Realtime Database "eventos" node by id-local. For a signed-in user it reads
 * the place's valoraciones subcollection, fills the shared reviews list that RatingAdapter
 * displays, shows the average, then calls loadUserReview to show either the user's own review or
 * the entry form. The fixed buttons route to onClick by view id.
 */
package com.belrovio.SmartHuesca.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.adapters.EventAdapter;
import com.belrovio.SmartHuesca.adapters.RatingAdapter;
import com.belrovio.SmartHuesca.activities.UsuarioActivity;
import com.belrovio.SmartHuesca.utils.ButtonCompatible;
import com.belrovio.SmartHuesca.utils.AppUtils;
import com.belrovio.SmartHuesca.utils.Event;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaceInfoSheet extends Fragment implements View.OnClickListener {

    /**
     * Set from the arguments in onCreateView and read again by onClick and
     * onRequestPermissionsResult when they build intents.
     */
    private String placeName, phone, email, website;
    private TextView averageText, ratingText;
    private LinearLayout myReviewLayout, addReviewLayout, contactLayout;
    private RatingBar ratingBar, newRatingBar;
    private EditText reviewInput;
    private Button editButton, submitButton;
    /**
     * Top-level Firestore collections; the tipo argument picks which one holds the place document
     * whose valoraciones subcollection becomes reviewsQuery.
     */
    private CollectionReference comerciosQuery = FirebaseFirestore.getInstance().collection("comercios");
    private CollectionReference restaurantesQuery = FirebaseFirestore.getInstance().collection("restaurantes");
    /**
     * Assigned only in onCreateView, for a signed-in user with category 1 or 2; the submit case in
     * onClick and loadUserReview both read it.
     */
    private CollectionReference reviewsQuery;
    /**
     * Captured when the fragment instance is created; loadUserReview reads the signed-in user
     * again before using the uid.
     */
    private FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
    private RatingAdapter reviewsAdapter;
    /**
     * RatingAdapter is built over this same list, so adding snapshots to it and calling
     * notifyDataSetChanged updates the displayed reviews.
     */
    private ArrayList<DocumentSnapshot> reviews;
    private View.OnClickListener clickListener = this;
    /**
     * Reused for every submit; each submit overwrites all five keys before the write.
     */
    private HashMap<String, Object> reviewData = new HashMap<>();
    private Activity activity;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sheet_info, container, false);
        activity = getActivity();
        context = getContext();

        // Arguments are read without a null check, so the fragment must be created with a bundle;
        // tipo reads as 0 when absent.
        placeName = getArguments().getString("data_nombre");
        String addressText = getArguments().getString("data_direccion");
        phone = getArguments().getString("data_telefono");
        email = getArguments().getString("data_email");
        website = getArguments().getString("data_web");
        int category = getArguments().getInt("tipo");
        String documentPath = getArguments().getString("rutaDocumento");
        ArrayList<String> phoneList = getArguments().getStringArrayList("telfs");
        ArrayList<String> phoneDescList = getArguments().getStringArrayList("telDescs");

        TextView addressTextView = root.findViewById(R.id.txt_modal_direccion);
        averageText = root.findViewById(R.id.txt_modal_media);
        RelativeLayout btnRoute = root.findViewById(R.id.btn_modal_ruta);
        ButtonCompatible btnCall = root.findViewById(R.id.btn_modal_llamar);
        ButtonCompatible btnEmail = root.findViewById(R.id.btn_modal_contactar);
        ButtonCompatible btnWeb = root.findViewById(R.id.btn_modal_web);
        RecyclerView reviewsList = root.findViewById(R.id.recyclervaloraciones);
        myReviewLayout = root.findViewById(R.id.linear_valorado);
        ratingText = root.findViewById(R.id.textViewValoracion);
        editButton = root.findViewById(R.id.btn_modal_editar_val);
        ratingBar = root.findViewById(R.id.ratingBarAdo);
        addReviewLayout = root.findViewById(R.id.linear_valorar);
        submitButton = root.findViewById(R.id.btn_modal_subir_val);
        reviewInput = root.findViewById(R.id.editTextValoracion);
        newRatingBar = root.findViewById(R.id.ratingBar);

        // Address, email, phone and web are shown and wired only when their value is non-null and
        // non-empty.
        if(email != null && !email.isEmpty()){
            btnEmail.setOnClickListener(clickListener);
        }else{
            btnEmail.setVisibility(View.GONE);
        }

        if(addressText != null && !addressText.isEmpty()){
            addressTextView.setVisibility(View.VISIBLE);
            addressTextView.setText(addressText);
            btnRoute.setOnClickListener(clickListener);
        }else{
            addressTextView.setVisibility(View.GONE);
        }
        if(phone != null && !phone.isEmpty()){
            btnCall.setVisibility(View.VISIBLE);
            btnCall.setText(getString(R.string.llamar_al)+ phone);
            btnCall.setOnClickListener(clickListener);
        }else{
            btnCall.setVisibility(View.GONE);
        }
        if(website != null && !website.isEmpty()){
            btnWeb.setVisibility(View.VISIBLE);
            btnWeb.setText(website);
            btnWeb.setOnClickListener(clickListener);
        }else{
            btnWeb.setVisibility(View.GONE);
        }

        // Crear botones de contactos
        contactLayout = root.findViewById(R.id.contact_layout);
        // Phone i is paired with description i, so phoneDescList must be at least as long as
        // phoneList; no extra buttons are added when either list is missing.
        if(phoneList != null && phoneDescList != null){
            for (int i = 0; i < phoneList.size(); i++){
                String phoneNumber = phoneList.get(i);
                String buttonText = getString(R.string.llamar_al)+ phoneNumber + " - " + phoneDescList.get(i);
                ButtonCompatible phoneButton = new ButtonCompatible(context);


                // Resolves the theme's selectableItemBackground so the created button gets the
                // same touch feedback as a themed clickable view.
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                phoneButton.setBackgroundResource(outValue.resourceId);

                phoneButton.setText(buttonText);
                int dpPadding = AppUtils.dpToPx(16);
                phoneButton.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
                // Each listener captures its own phoneNumber, so every button dials the number it
                // shows.
                phoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Verificar si se dieron permisos de llamada. Si los hay, llamar al número
                        if(ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                            // This request goes through the activity with code 0, so its result
                            // reaches the activity and not onRequestPermissionsResult here; the
                            // number is dialled only on a tap made once the permission is held.
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        }else{
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
                        }
                    }
                });
                contactLayout.addView(phoneButton);
            }
        }

        // Cargar eventos del local
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference eventRef = database.getReference().child("eventos");
        // Single read of every event whose id-local child equals this place's document path;
        // onCancelled does nothing, leaving the sheet without an agenda.
        eventRef.orderByChild("id-local").equalTo(documentPath).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Si hay eventos del local, mostrarlos en la agenda
                if(dataSnapshot.getChildrenCount() > 0){
                    List<Event> eventList = new ArrayList<Event>();
                    // Both fecha and fecha-fin must match this day/month/year hour:minute pattern;
                    // a value that fails to parse drops its event in the catch below.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                    for (DataSnapshot data : dataSnapshot.getChildren()){
                        HashMap<String, Object> eventNode = (HashMap<String, Object>) data.getValue();
                        if(eventNode != null){
                            String eventName = "";
                            if(eventNode.get("nombre") != null){
                                eventName = eventNode.get("nombre").toString();
                            }
                            // A missing descripcion or lugar becomes empty and a missing precio
                            // -1 (no price shown); a missing fecha or fecha-fin reads "null",
                            // which drops the event below. "web" is only cast, so a missing value
                            // becomes null.
                            String eventDesc = eventNode.get("descripcion") != null ? eventNode.get("descripcion").toString() : "";
                            String place = eventNode.get("lugar") != null ? eventNode.get("lugar").toString() : "";
                            String eventStart = String.valueOf(eventNode.get("fecha"));
                            String eventEnd = String.valueOf(eventNode.get("fecha-fin"));
                            String eventWeb = (String) eventNode.get("web");
                            float price = eventNode.get("precio") != null ? Float.parseFloat(eventNode.get("precio").toString()) : -1f;
                            ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
                            // grupo is copied only when the stored value is a list; any other
                            // shape leaves groups empty.
                            if(eventNode.get("grupo") instanceof ArrayList){
                                ArrayList<HashMap<String, String>> actos = (ArrayList<HashMap<String, String>>) eventNode.get("grupo");
                                for(HashMap<String, String> map : actos){
                                    groups.add(map);
                                }
                            }

                            // Each child of valores becomes a key and string value in the map
                            // handed to Event.
                            HashMap<String, String> valores = new HashMap<>();
                            for(DataSnapshot child : data.child("valores").getChildren()){
                                valores.put(child.getKey(), (String) child.getValue());
                            }
                            try {
                                // Only events whose end time is still ahead of the device clock
                                // are kept, so an event that has already ended is skipped; any
                                // parse failure skips the event silently.
                                long endMillis = simpleDateFormat.parse(eventEnd).getTime();
                                long now = System.currentTimeMillis();
                                if(endMillis > now){
                                    // The id is the event's path from the database root: the
                                    // "eventos/" prefix plus its key.
                                    String eventId = "eventos/" + data.getKey();
                                    eventList.add(new Event(eventName, eventDesc, place, eventWeb, simpleDateFormat.parse(eventStart).getTime(), simpleDateFormat.parse(eventEnd).getTime(), price, groups, valores, eventId));
                                }
                            }catch (Exception e){}
                        }
                    }
                    // The heading and list are added whenever the query matched at least one
                    // child, so they appear with an empty list when every matched event has ended
                    // or failed to parse.
                    TextView eventTextView = new TextView(context);
                    eventTextView.setText(R.string.agenda);
                    int dpPadding = AppUtils.dpToPx(10);
                    eventTextView.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
                    contactLayout.addView(eventTextView);

                    // Crear recyclerView y asignarle el adaptador de eventos
                    RecyclerView recyclerView = new RecyclerView(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int dpMargin = AppUtils.dpToPx(4);
                    params.bottomMargin = dpMargin;
                    recyclerView.setLayoutParams(params);
                    // A horizontal layout makes the events scroll sideways in one row under the
                    // heading.
                    LinearLayoutManager layoutManager= new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL, false);
                    EventAdapter eventAdapter = new EventAdapter(eventList, getFragmentManager(), null, context, true);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(eventAdapter);

                    contactLayout.addView(recyclerView);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Lista de valoraciones del local
        reviews = new ArrayList<DocumentSnapshot>();

        // Verificar si hay un usuario logueado
        if (currentUser != null) {
            reviewsList.setVisibility(View.VISIBLE);

            // Category 1 reads from comercios and 2 from restaurantes; the content type logged to
            // Answers follows the same choice.
            if(category == 1){
                reviewsQuery = comerciosQuery.document(documentPath).collection("valoraciones");
                // Loggear el evento con Fabric Answers
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName(placeName).putContentType("Comercio").putContentId(documentPath));

            }else if(category == 2){
                reviewsQuery = restaurantesQuery.document(documentPath).collection("valoraciones");
                // Loggear el evento con Fabric Answers
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName(placeName).putContentType("Restaurante").putContentId(documentPath));

            }

            // The callback runs after this method has returned, by which time reviewsAdapter below
            // has been assigned; loadUserReview runs only after a successful read.
            reviewsQuery.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if(task.isSuccessful()){
                        for(DocumentSnapshot snapshot : task.getResult()){
                            // Only documents with a numeric valor are kept, so the adapter and the
                            // average ignore the rest.
                            if(snapshot.getLong("valor") != null){
                                reviews.add(snapshot);
                            }
                        }
                        reviewsAdapter.notifyDataSetChanged();
                        loadUserReview();

                        // The average is the sum of valor divided by the number of kept reviews:
                        // values 4 and 5 give 9 / 2 = 4.5, shown as "4.5". With no reviews the
                        // division is 0 / 0, which is NaN and fails the > 0.01 test, so the
                        // no-reviews text is shown at 16 sp instead.
                        float average = 0;
                        for(DocumentSnapshot reviewItem : reviews){
                            if(reviewItem.get("valor") != null){
                                average += Float.valueOf(String.valueOf(reviewItem.get("valor")));
                            }
                        }
                        average /= reviews.size();
                        if(average > 0.01){
                            averageText.setText(String.valueOf(average));
                        }else{
                            averageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            averageText.setText(R.string.no_hay_vals);
                        }
                    }
                }
            });

            reviewsList.setLayoutManager(new LinearLayoutManager(context));
            reviewsAdapter = new RatingAdapter(reviews, currentUser, context);

            //Asignar adaptadores al RecyclerView
            reviewsList.setAdapter(reviewsAdapter);

        }else {
            // Si no hay usuario logueado, mostrar el aviso y el botón para iniciar sesión
            TextView registerTextView = root.findViewById(R.id.tvavisovalRegistrado);
            Button btnLogin = root.findViewById(R.id.btnLoginModal);
            registerTextView.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.VISIBLE);
            // The login button also goes through onClick, which opens UsuarioActivity.
            btnLogin.setOnClickListener(this);
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        // Each case builds its intent from fields set in onCreateView; only views given this
        // listener reach here.
        final int id = v.getId();
        Intent intent;
        switch (id){
            case R.id.btn_modal_ruta:
                // Spaces in the place name become '+' and ",+Huesca" is appended, so "Bar Sol"
                // becomes the maps query q=Bar+Sol,+Huesca.
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?q=" + placeName.replace(" ", "+") + ",+Huesca"));
                startActivity(intent);
                break;

            case R.id.btn_modal_llamar:
                // Without CALL_PHONE the fragment asks for it with request code 1, and
                // onRequestPermissionsResult places the call once it is granted.
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                }else{
                    intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                    startActivity(intent);
                }
                break;

            case R.id.btn_modal_contactar:
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + email));
                startActivity(intent);
                break;

            case R.id.btn_modal_web:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://" + website));
                startActivity(intent);
                break;

            case R.id.btn_modal_editar_val:
                // Switches from the read-only review to the form, prefilled with the current text
                // and stars so the user edits instead of retyping.
                myReviewLayout.setVisibility(View.GONE);
                addReviewLayout.setVisibility(View.VISIBLE);
                reviewInput.setText(ratingText.getText().toString());
                newRatingBar.setRating(ratingBar.getRating());
                submitButton.setOnClickListener(clickListener);
                break;

            case R.id.btn_modal_subir_val:
                float rating = newRatingBar.getRating();
                // Zero stars is refused with a toast; the review text may be empty.
                if(rating > 0){
                    String reviewText = reviewInput.getText().toString();
                    reviewData.put("usuario", currentUser.getEmail());
                    reviewData.put("nombre", currentUser.getDisplayName());
                    reviewData.put("texto", reviewText);
                    reviewData.put("valor", rating);
                    // respuesta is reset to an empty string on every submit, edits included.
                    reviewData.put("respuesta", "");

                    // The document id is the user's uid, so each user has one review per place and
                    // resubmitting overwrites it; the toast does not wait for the write to finish.
                    reviewsQuery.document(currentUser.getUid()).set(reviewData);
                    Toast.makeText(context, "Tu reseña se ha subido", Toast.LENGTH_SHORT).show();
                    // Detaching and reattaching the fragment in container_bottomsheet rebuilds its
                    // view, re-running onCreateView and so reloading the reviews and the user's
                    // own entry.
                    PlaceInfoSheet frag = (PlaceInfoSheet) getFragmentManager().findFragmentById(R.id.container_bottomsheet);
                    getFragmentManager().beginTransaction().detach(frag).attach(frag).commit();

                }else{
                    Toast.makeText(context, "Valora de 1 a 5 estrellas", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnLoginModal:
                Intent loginIntent = new Intent(context, UsuarioActivity.class);
                startActivity(loginIntent);
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, from the main call button, is handled; on grant it dials the phone
        // field.
        switch (requestCode){
            case 1:
                // An empty grantResults, as for an interrupted request, counts as denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                    startActivity(intent);
                }else{
                    Toast.makeText(activity, "Has denegado el permiso para llamar", Toast.LENGTH_SHORT).show();
                }

        }
    }


    // * FUNCIONES PARA CARGA DE VALORACIONES * //

    private void loadUserReview(){
        // Reads the signed-in user again instead of relying on the field captured at creation.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        reviewsQuery.document(currentUser.getUid())
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if(task.isSuccessful()){
                            // Si el usuario ya ha valorado, mostrar su valoración; si no, permitir valorar
                            if(task.getResult().exists()){
                                // A document that exists but has no fields is treated like a
                                // missing one and shows the form.
                                if(!task.getResult().getData().isEmpty()){
                                    myReviewLayout.setVisibility(View.VISIBLE);
                                    // getDouble reads the numeric valor, whole or fractional, as a
                                    // double for the rating bar.
                                    ratingBar.setRating((float) task.getResult().getDouble("valor").doubleValue());
                                    ratingText.setText(task.getResult().getString("texto"));
                                    editButton.setOnClickListener(clickListener);
                                    addReviewLayout.setVisibility(View.GONE);
                                }else{
                                    myReviewLayout.setVisibility(View.GONE);
                                    addReviewLayout.setVisibility(View.VISIBLE);
                                    submitButton.setOnClickListener(clickListener);
                                }
                            }else{
                                myReviewLayout.setVisibility(View.GONE);
                                addReviewLayout.setVisibility(View.VISIBLE);
                                submitButton.setOnClickListener(clickListener);
                            }
                        }
                    }
                });

    }


}
