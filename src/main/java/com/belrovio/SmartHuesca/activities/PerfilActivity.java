/*
 * Shows a user's social profile from the Realtime Database: nick, name, photo, follower count, a
 * follow button and the user's posts, newest first. onCreate finds the user from the link's last
 * path segment or the "uid" extra, narrows usuariosRef to that user and attaches a listener whose
 * every update rebuilds the screen through loadProfile. toggleFollow writes or removes the
 * signed-in user's id under the profile's seguidores and flips the button, and loadProfile also
 * calls it to make the button match the stored state. onDestroy detaches the listener.
 */
package com.belrovio.SmartHuesca.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.adapters.PostAdapter;
import com.belrovio.SmartHuesca.utils.AppUtils;
import com.belrovio.SmartHuesca.utils.ServiceAlert;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gberti.SmartHuesca.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PerfilActivity extends AppCompatActivity {

    private DatabaseReference usuariosRef = FirebaseDatabase.getInstance().getReference().child("social").child("usuarios");
    /**
     * Read when the activity object is constructed; onCreate stops early when nobody is signed in.
     */
    private FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
    private String uid;
    /**
     * Whether the signed-in user follows this profile. toggleFollow flips it, and loadProfile
     * presets it before calling toggleFollow.
     */
    private boolean following;
    private Context context;
    private List<ServiceAlert> posts = new ArrayList<>();
    private Toolbar toolbar;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView imgPerfil;
    private Button btnSeguir;
    private TextView tvNick;
    private TextView tvSeguidores;
    private TextView tvHueets;
    private CardView cardDatos;
    private RecyclerView rvPosts;
    private PostAdapter adapter;
    /**
     * Follows the profile while the screen exists; onDestroy removes it.
     */
    private ValueEventListener profileListener;

    /**
     * Does nothing on the user's own profile. The write goes through usuariosRef, which onCreate
     * has already narrowed to the viewed user, so the entry lands at usuarios/<viewed
     * uid>/seguidores/<signed-in uid>. The button changes at once, without waiting for the write
     * or the listener.
     */
    private void toggleFollow() {
        if (!currentUser.getUid().equals(uid)) {
            if (following) {
                usuariosRef.child("seguidores")
                        .child(currentUser.getUid())
                        .removeValue();
                following = false;
                btnSeguir.setTextColor(ContextCompat.getColor(context, R.color.textoDefault));
                btnSeguir.setText(getString(R.string.seguir));
            } else {
                usuariosRef.child("seguidores").child(currentUser.getUid()).setValue("S");
                following = true;
                btnSeguir.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                btnSeguir.setText(R.string.siguiendo);
            }
        }
    }

    private void loadProfile(DataSnapshot dataSnapshot) {
        String nick = "@" + dataSnapshot.child("nick").getValue();
        String nombre = (String) dataSnapshot.child("nombre").getValue();
        String id = dataSnapshot.getKey();
        String dirfoto = (String) dataSnapshot.child("dirfoto").getValue();

        tvNick.setText(nick);
        collapsingToolbar.setTitle(nombre);
        if(dirfoto!=null) {
            if(!dirfoto.trim().isEmpty()){
                if(isValidUrl(dirfoto)) {
                    Glide.with(getApplicationContext()).load(dirfoto)
                            .apply(new RequestOptions().centerCrop()).into(imgPerfil);
                }
            }
        }

        // seguidores is read as a map keyed by follower id, so its size is the follower count.
        HashMap seguidores = (HashMap) dataSnapshot.child("seguidores").getValue();
        if(seguidores!=null) {
            tvSeguidores.setText(String.valueOf(seguidores.size()));
            // When a follower map exists but lacks the signed-in user, neither branch runs and
            // following keeps its previous value.
            if (seguidores.containsKey(currentUser.getUid())) {
                // Toggling from "not following" shows the button as followed
                following = false;
                // Besides setting the button, this call writes "S" to the signed-in user's entry,
                // which already exists.
                toggleFollow();
            }
        }else{
            tvSeguidores.setText("0");
            // Toggling from "following" shows the button as not followed
            following = true;
            toggleFollow();
        }

        // A new list is built on each update, and a new adapter is created below, so the adapter
        // set up in onCreate is replaced by one that holds these posts.
        posts = new ArrayList<>();
        for (DataSnapshot postSnapshot : dataSnapshot.child("posts").getChildren()) {
            long fecha = (long) postSnapshot.child("fecha").getValue();
            String texto = (String) postSnapshot.child("texto").getValue();
            posts.add(new ServiceAlert(nombre, fecha, texto, dirfoto, id, postSnapshot.getRef()));
        }

        // Sorts by timestamp in descending order: posts at 300 and 100 end up as 300, 100, with
        // the newest first.
        Collections.sort(posts, new Comparator<ServiceAlert>() {
            @Override
            public int compare(ServiceAlert obj1, ServiceAlert obj2) {
                return Long.valueOf(obj2.getTimestamp()).compareTo(obj1.getTimestamp());
            }
        });

        tvHueets.setText(String.valueOf(posts.size()));

        adapter = new PostAdapter(posts, context, currentUser, uid);
        rvPosts.setAdapter(adapter);

    }

    private boolean isValidUrl(String url) {
        return url.trim().toLowerCase().startsWith("http://")
                || url.trim().toLowerCase().startsWith("https://")
                || url.trim().toLowerCase().startsWith("www.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // A profile is shown to a signed-in user; anyone else is sent to sign in first.
        if (currentUser == null) {
            startActivity(new Intent(this, UsuarioActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_perfil);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset runs from 0 when the bar is expanded to negative values as it
                // collapses. Offset 0 gives alpha 1, -138 gives 0.5 and -276 gives 0, so the
                // details card fades out over 276 pixels of collapse.
                cardDatos.setAlpha((276 + (float) verticalOffset) / 276);
            }
        });

        // A profile link supplies the uid as its last path segment; otherwise the starting
        // intent's "uid" extra is used.
        if (getIntent().getData() != null) {
            this.uid = getIntent().getData().getLastPathSegment();
        } else {
            uid = getIntent().getStringExtra("uid");
        }
        imgPerfil = (ImageView) findViewById(R.id.imgPerfil);
        cardDatos = (CardView) findViewById(R.id.cvPerfilDatos);
        tvNick = (TextView) findViewById(R.id.tvPerfilNick);
        tvSeguidores = (TextView) findViewById(R.id.tvPerfilSeguidores);
        tvHueets = (TextView) findViewById(R.id.tvPerfilHueets);
        btnSeguir = (Button) findViewById(R.id.btnPerfilSeguir);
        // On the user's own profile, the button only shows the self label and gets no click
        // listener.
        if (currentUser.getUid().equals(uid)) {
            btnSeguir.setText(R.string.eres_tu);
        } else {
            btnSeguir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFollow();
                }
            });
        }
        rvPosts = (RecyclerView) findViewById(R.id.rvPostsPerfil);
        rvPosts.setLayoutManager(new LinearLayoutManager(context));
        rvPosts.setNestedScrollingEnabled(false);
        // Starts with the empty post list, so the list already has an adapter before the first
        // snapshot arrives.
        adapter = new PostAdapter(posts, context, currentUser, uid);
        rvPosts.setAdapter(adapter);
        // From here on usuariosRef points at the viewed user; toggleFollow writes there, and
        // onDestroy detaches from it.
        usuariosRef = usuariosRef.child(uid);
        // Fires once with the current data and again on every change, rebuilding the profile each
        // time. A missing user disables the follow button and shows a placeholder image and a
        // toast.
        profileListener = usuariosRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    loadProfile(dataSnapshot);
                } else {
                    btnSeguir.setOnClickListener(null);
                    btnSeguir.setText(R.string.no_existe);
                    Glide.with(getApplicationContext())
                            .load("https://goo.gl/F7Z8Bm")
                            .apply(new RequestOptions().centerCrop())
                            .into(imgPerfil);
                    Toast.makeText(context, R.string.usuario_notfound, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        collapsingToolbar.setExpandedTitleMarginBottom(AppUtils.dpToPx(54));
        collapsingToolbar.setExpandedTitleMarginTop(-56);
        collapsingToolbar.setBackgroundColor(ContextCompat.getColor(context, com.firebase.ui.auth.R.color.fui_transparent));
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.titCol);
        collapsingToolbar.setExpandedTitleTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener from the same narrowed reference it was added to, so no more
        // updates arrive after the screen is gone.
        usuariosRef.removeEventListener(profileListener);
    }
}
