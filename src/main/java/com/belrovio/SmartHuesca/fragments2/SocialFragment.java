/*
 * Builds the news and social screen from Firebase data. News items come live from the Realtime
 * Database node "noticias" into a horizontal list. For a signed-in user it also listens to user
 * posts under "social/usuarios", reads upcoming meetups once from "social/quedadas", and wires a
 * communities tab that checks Firestore "comunidades" for ownership; a signed-out user gets none
 * of these and loses that tab from the bar. The two live listeners are kept in fields so
 * onDestroyView can remove the same instances.
 */
package com.belrovio.SmartHuesca.fragments2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.BarrioActivity;
import com.belrovio.SmartHuesca.adapters.EventAdapter;
import com.belrovio.SmartHuesca.adapters.NewsAdapter;
import com.belrovio.SmartHuesca.adapters.PostAdapter;
import com.belrovio.SmartHuesca.utils.AppUtils;
import com.belrovio.SmartHuesca.utils.Event;
import com.belrovio.SmartHuesca.utils.News;
import com.belrovio.SmartHuesca.utils.ServiceAlert;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SocialFragment extends Fragment {

    /**
     * Backing list for newsAdapter; newsListener clears and refills it in place, so the adapter
     * keeps the same list object.
     */
    private List<News> newsItems;
    private Activity activity;
    private Context context;
    private NewsAdapter newsAdapter;
    /**
     * Two views switched by the bottom bar: globalContainer holds the default content,
     * communityContainer is filled with a generated list of communities.
     */
    private LinearLayout communityContainer, globalContainer;
    private BottomNavigationView bottomNav;

    public SocialFragment() {
    }

    /**
     * Root of the Realtime Database; news, posts and meetups are read from paths below it, and
     * keepSynced is set on it.
     */
    private DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
    private DatabaseReference newsRef = rootRef.child("noticias");
    /**
     * postsListener stays null for a signed-out user, which onDestroyView checks.
     */
    private ValueEventListener newsListener, postsListener;
    /**
     * Firestore collection of communities; each document has a "nombre" field and a "propietarios"
     * subcollection whose document ids are matched against the user's uid.
     */
    private CollectionReference communitiesRef = FirebaseFirestore.getInstance().collection("comunidades");
    private RecyclerView eventsView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_social, container, false);

        activity = getActivity();
        context = getContext();
        activity.setTitle(getString(R.string.string_noticias));

        AdView ad = (AdView) rootView.findViewById(R.id.adViewNoticias);
        AdRequest adRequest = new AdRequest.Builder().build();
        ad.loadAd(adRequest);

        newsItems = new ArrayList<>();
        // Read once here; whether a user is signed in decides which tabs and feeds this view sets
        // up.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();


        globalContainer = rootView.findViewById(R.id.content_global);
        communityContainer = rootView.findViewById(R.id.content_coms);
        bottomNav = rootView.findViewById(R.id.bottom_social);

        if (user != null) {
            bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                // This listener's own record of the selected tab, starting at soc_global.
                int selectedItemId = R.id.soc_global;

                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                    // Reselecting the current tab is refused, so the community fetch does not
                    // rerun.
                    if (item.getItemId() == selectedItemId) {
                        return false;
                    }
                    switch (item.getItemId()) {
                        case R.id.soc_global:
                            selectedItemId = R.id.soc_global;

                            // Switching back only flips visibility; the community list built
                            // earlier stays in its container, hidden.
                            globalContainer.setVisibility(View.VISIBLE);

                            communityContainer.setVisibility(View.GONE);
                            break;
                        case R.id.soc_coms:
                            selectedItemId = R.id.soc_coms;

                            // Each visit to the tab fetches all communities again and reruns the
                            // ownership checks.
                            communitiesRef.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                @Override
                                public void onSuccess(final QuerySnapshot documentSnapshots) {
                                    // One-element array so the anonymous listeners can share a
                                    // flag they set; the first owned community found wins.
                                    final boolean[] isMember = {false};
                                    final List<Task<DocumentSnapshot>> ownerChecks = new ArrayList<>();
                                    for (final DocumentSnapshot com : documentSnapshots.getDocuments()) {
                                        // One get per community on propietarios/<uid>;
                                        // addOnSuccessListener returns the same task, so
                                        // ownerChecks collects the lookups themselves.
                                        ownerChecks.add(communitiesRef.document(com.getId())
                                                .collection("propietarios")
                                                .document(user.getUid()).get()
                                                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                                    @Override
                                                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                                                        // A document there means the user owns that
                                                        // community; the flag keeps a second match from
                                                        // opening another screen.
                                                        if (documentSnapshot.exists() && !isMember[0]) {
                                                            isMember[0] = true;

                                                            Intent intent = new Intent(context, BarrioActivity.class);
                                                            // BarrioActivity receives the community's document
                                                            // id and its "nombre" field as extras; the click
                                                            // handler below sends the same two.
                                                            intent.putExtra("id", com.getId());
                                                            intent.putExtra("nombre", com.getString("nombre"));
                                                            startActivity(intent);
                                                        }
                                                    }
                                                }));
                                    }
                                    // When no ownership is recorded once every check is done, a
                                    // plain list of communities replaces the global content.
                                    Tasks.whenAllComplete(ownerChecks).addOnSuccessListener(done -> { if (!isMember[0]) {
                                        // Reached only when no lookup found ownership;
                                        // whenAllComplete succeeds once every lookup has finished,
                                        // failed ones included, so a failed lookup counts as not
                                        // owned.
                                        globalContainer.setVisibility(View.GONE);

                                        // Clearing first stops a repeat visit from appending the
                                        // same names twice.
                                        communityContainer.removeAllViews();
                                        communityContainer.setVisibility(View.VISIBLE);

                                        for (final DocumentSnapshot com : documentSnapshots.getDocuments()) {
                                            TextView com_item = new TextView(context);
                                            //Mostraremos el texto en "botones" con efecto ripple
                                            TypedValue value = new TypedValue();
                                            // With resolveRefs set, value.resourceId holds the
                                            // theme's selectableItemBackground drawable, which
                                            // gives the ripple on touch.
                                            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
                                            com_item.setBackgroundResource(value.resourceId);
                                            com_item.setClickable(true);

                                            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            com_item.setLayoutParams(parms);
                                            com_item.setText(com.getString("nombre"));
                                            // Sized in sp so the text scales with the user's font
                                            // size setting.
                                            com_item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                            // The result of AppUtils.dpToPx(10) is used on all
                                            // four sides.
                                            int padding = AppUtils.dpToPx(10);
                                            com_item.setPadding(padding, padding, padding, padding);


                                            com_item.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(context, BarrioActivity.class);
                                                    intent.putExtra("id", com.getId());
                                                    intent.putExtra("nombre", com.getString("nombre"));
                                                    // Launches through context.startActivity, while the
                                                    // owner path above uses the fragment's
                                                    // startActivity; both open the same screen.
                                                    context.startActivity(intent);
                                                }
                                            });

                                            communityContainer.addView(com_item);
                                        }
                                    }});
                                }
                            });
                            break;
                        default:

                            // Unknown items are refused, leaving the selection where it was.
                            return false;

                    }

                    return true;
                }
            });
        }else {
            // Without a user there is no uid for the ownership checks, so the tab is removed and
            // no listener is set on the bar.
            bottomNav.getMenu().removeItem(R.id.soc_coms);
        }

        // Keeps the whole tree under the root synced to the local cache, which covers the news,
        // posts and meetups read below.
        rootRef.keepSynced(true);

        newsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null value means the node is missing or empty; the list is then left as it
                // was.
                if (dataSnapshot.getValue() != null) {
                    newsItems.clear();

                    for (DataSnapshot item : dataSnapshot.getChildren()) {
                        HashMap data = (HashMap) item.getValue();
                        // Each child is read as a map of fields; entries without a non-blank
                        // "titulo" are skipped, while "mensaje", "fuente" and "fecha" may be null
                        // and are passed as they are.
                        if (data != null && !data.isEmpty() && data.get("titulo") != null && !((String) data.get("titulo")).trim().isEmpty()) {
                            newsItems.add(new News((String) data.get("titulo"), (String) data.get("mensaje"), (String) data.get("fuente"), (String) data.get("fecha")));
                        }
                    }

                    // One notification after the whole loop, since the list was cleared and
                    // rebuilt.
                    newsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // Marks this screen in the host activity's drawer, which must contain nav_view.
        NavigationView navView = ((NavigationView) activity.findViewById(R.id.nav_view));
        navView.setCheckedItem(R.id.nav_noticias);

        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.rvNoticias);
        newsRef.addValueEventListener(newsListener);
        // Horizontal and not reversed, so news scroll sideways from the first item.
        LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        rv.setLayoutManager(manager);
        newsAdapter = new NewsAdapter(newsItems);
        rv.setAdapter(newsAdapter);

        eventsView = (RecyclerView) rootView.findViewById(R.id.quedsHuesca);
        eventsView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        RecyclerView tweetRV = (RecyclerView) rootView.findViewById(R.id.tweetsHuesca);
        tweetRV.setLayoutManager(new LinearLayoutManager(context));

        if (user != null) {
            // Assigning inside the call keeps the exact instance that onDestroyView removes.
            rootRef.child("social/usuarios").addValueEventListener(postsListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Rebuilt from scratch on every change, in the order the snapshot yields its
                    // children.
                    List<ServiceAlert> tweets = new ArrayList<>();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // The child key is the user id; each post under it becomes one entry
                        // tagged with that id.
                        final String uid = ds.getKey();
                        for (DataSnapshot post : ds.child("posts").getChildren()) {
                            // Example: a blank nombre and alias "abc" give "@abc"; with alias
                            // missing as well, string concatenation yields "@null".
                            String usuario = (String) ds.child("nombre").getValue();
                            if (usuario == null || usuario.trim().isEmpty())
                                usuario = "@" + ds.child("alias").getValue();
                            // Post "fecha" is cast to Long and "texto" and "dirfoto" to String, so
                            // those nodes must hold those types; the post's own reference is
                            // passed along too.
                            tweets.add(new ServiceAlert(usuario, (Long) post.child("fecha").getValue(), (String) post.child("texto").getValue(), (String) ds.child("dirfoto").getValue(), uid, post.getRef()));
                        }
                    }

                    // A new adapter per update replaces the previous one in tweetRV.
                    PostAdapter adapter = new PostAdapter(tweets, context, user, "");
                    tweetRV.setAdapter(adapter);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Read once, not kept live, so meetups added later appear only when the view is
            // created again.
            rootRef.child("social/quedadas").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    List<Event> events = new ArrayList<>();

                    // Built per read; fecha and fecha-fin use day/month/year with 24-hour time and
                    // are parsed leniently in the device's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                    for (DataSnapshot dss : dataSnapshot.getChildren()) {
                        HashMap item = (HashMap) dss.getValue();
                        if (item != null) {

                            String name = item.get("nombre") != null ? item.get("nombre").toString() : "";
                            String desc = item.get("descripcion") != null ? item.get("descripcion").toString() : "";
                            String lugar = item.get("lugar") != null ? item.get("lugar").toString() : "";
                            // Missing fields become empty strings, which fail to parse and drop
                            // the item in the catch below.
                            String fecha = item.get("fecha") != null ? item.get("fecha").toString() : "";
                            String fechaFin = item.get("fecha-fin") != null ? item.get("fecha-fin").toString() : "";
                            try {
                                // Only meetups whose end is still in the future are kept; an end
                                // earlier than now, or any parse failure, skips the entry
                                // silently.
                                if (sdf.parse(fechaFin).getTime() > System.currentTimeMillis())
                                    events.add(new Event(name, desc, lugar, null, sdf.parse(fecha).getTime(), sdf.parse(fechaFin).getTime(), -1f, null, null, null));
                            } catch (Exception ignored) {

                            }
                        }
                    }

                    // Sorted ascending by getStartTime(). Equal values return 0 so the comparator stays
                    // consistent.
                    Collections.sort(events, new Comparator<Event>() {
                        @Override
                        public int compare(Event o1, Event o2) {
                            if (o1.getStartTime() == o2.getStartTime())
                                return 0;
                            return (o1.getStartTime() < o2.getStartTime()) ? -1 : 1;
                        }
                    });

                    // With no upcoming meetups the whole section wrapper is hidden instead of
                    // showing an empty list.
                    if (events.isEmpty()) {
                        rootView.findViewById(R.id.wrapperQued).setVisibility(View.GONE);
                    } else {
                        // The host activity must be a FragmentActivity, since its support fragment
                        // manager is passed to the adapter.
                        EventAdapter adapter = new EventAdapter(events, ((FragmentActivity) activity).getSupportFragmentManager(), null, context, true);
                        eventsView.setAdapter(adapter);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        return rootView;
    }

    /**
     * Pairs with the calls in onCreateView that receive the same newsListener and postsListener;
     * both must use these instances.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        newsRef.removeEventListener(newsListener);
        // postsListener is assigned only in the signed-in branch, hence the null check before
        // removing it.
        if (postsListener != null) rootRef.child("social/usuarios").removeEventListener(postsListener);
    }
}
