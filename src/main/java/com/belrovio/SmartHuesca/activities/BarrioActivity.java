/*
 * Shows a neighbourhood community screen, where membership in Firestore decides between a live
 * news list and an active join button. The community id comes from the "id" extra, or else from
 * the last path segment of the intent's data URI. loadBarrio reads the current user's
 * "propietarios" document; for members it registers a snapshot listener on "noticias", which
 * onDestroy removes. Each news item takes its author from the "nombre" extra rather than from the
 * news document.
 */
package com.belrovio.SmartHuesca.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.adapters.NewsAdapter;
import com.belrovio.SmartHuesca.utils.News;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarrioActivity extends AppCompatActivity {

    // Variables privadas
    private CollectionReference communitiesRef = FirebaseFirestore.getInstance().collection("comunidades");
    private CollectionReference newsRef;
    private NewsAdapter newsAdapter;
    /**
     * The members' news listener, removed when the screen is destroyed.
     */
    private ListenerRegistration newsRegistration;
    /**
     * Read once at construction; loadBarrio calls getUid on it, so a signed-in user is required.
     */
    private FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
    private RecyclerView newsList;
    private Button joinButton;


    // Método que inicializa las variables del barrio (pasadas por Intent)
    private void loadBarrio(final String barrio){

        if (barrio!=null){
            // A document with the user's uid as its id marks membership. Only success is handled,
            // so a failed read leaves the button as the layout defines it.
            communitiesRef.document(barrio).collection("propietarios").document(currentUser.getUid()).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot snapshot) {
                    if (snapshot.exists()){
                        joinButton.setEnabled(false);
                        newsRef = communitiesRef.document(barrio).collection("noticias");
                        // Fires once with the current contents and again on every change,
                        // rebuilding the whole adapter each time.
                        newsRegistration = newsRef.addSnapshotListener(new EventListener<QuerySnapshot>() {
                            @Override
                            public void onEvent(QuerySnapshot newsSnapshot, @Nullable FirebaseFirestoreException e) {
                                if (newsSnapshot != null) {
                                    // An empty collection leaves any list shown before in place.
                                    if (!newsSnapshot.getDocuments().isEmpty()) {
                                        List<News> news = new ArrayList<>();
                                        newsList = findViewById(R.id.rv_barrio);
                                        newsList.setLayoutManager(new LinearLayoutManager(BarrioActivity.this));
                                        for (DocumentSnapshot newsDoc : newsSnapshot.getDocuments()) {
                                            // Fields are read by name, and a missing field yields
                                            // null.
                                            news.add(new News(newsDoc.getString("titulo"), newsDoc.getString("descripcion"), getIntent().getStringExtra("nombre"), newsDoc.getString("fecha")));
                                        }
                                        newsAdapter = new NewsAdapter(news);
                                        newsList.setAdapter(newsAdapter);
                                    }
                                }
                            }
                        });
                    } else {
                        joinButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Map<String, Object> data = new HashMap<>();
                                // A new member starts unverified. The news list is not loaded
                                // after joining; it appears the next time loadBarrio runs for a
                                // member.
                                data.put("verificado", false);
                                data.put("nombre", currentUser.getDisplayName());
                                data.put("email", currentUser.getEmail());
                                communitiesRef.document(barrio).collection("propietarios").document(currentUser.getUid()).set(data).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        joinButton.setEnabled(false);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barrio);

        joinButton = findViewById(R.id.but_join_barrio);

        String barrio = getIntent().getStringExtra("id");
        if (barrio==null){
            // Deep-link fallback: a URI ending in "/abc" gives "abc". The intent must then carry
            // data, because getData is used without a check.
            barrio = getIntent().getData().getLastPathSegment();
        }

        loadBarrio(barrio);

        TextView mBarrioTextView = findViewById(R.id.nombre_barrio);
        // The same "nombre" extra is used as the author of every news item.
        mBarrioTextView.setText(getIntent().getStringExtra("nombre"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the user is not a member or the read never succeeded, since only that success
        // path assigns it.
        if (newsRegistration != null) {
            newsRegistration.remove();
        }
    }
}
