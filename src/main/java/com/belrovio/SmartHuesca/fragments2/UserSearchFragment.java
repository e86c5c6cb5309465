/*
 * Searches users stored under "social/usuarios" in the Realtime Database as the toolbar search
 * text changes, and opens the profile of a tapped result. Each change normalises the text, records
 * it in currentQuery, reads every user ordered by nick and keeps those whose nick or name contains
 * the text. resultLabels and resultUids are filled side by side, so a tapped row's position finds
 * its uid. Collapsing the search swaps this fragment for HomeFragment.
 */
package com.belrovio.SmartHuesca.fragments2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrovio.SmartHuesca.activities.PerfilActivity;
import com.gberti.SmartHuesca.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class UserSearchFragment extends Fragment implements SearchView.OnQueryTextListener{
    private Context context;
    private Activity activity;
    private ArrayAdapter<String>resultsAdapter;
    private ListView resultsList;
    private DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference().child("social").child("usuarios");
    /**
     * Parallel to resultUids: index i in both lists describes the same user, and the click handler
     * relies on that.
     */
    private List<String>resultLabels = new ArrayList<>();
    private List<String>resultUids = new ArrayList<>();
    /**
     * The latest normalised text, so a reply for older text is dropped.
     */
    private String currentQuery = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.busqueda_flotante, container, false);

        context = getContext();
        activity = getActivity();

        Toolbar tb = activity.findViewById(R.id.toolbar);
        MenuItem item = tb.getMenu().findItem(R.id.action_buscar);
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search action replaces the fragment area with HomeFragment, so
                // collapsing the search ends this screen.
                getFragmentManager().beginTransaction().replace(R.id.espacioFragment, new HomeFragment()).remove(UserSearchFragment.this).commit();
                return true;
            }
        });

        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(this);

        resultsList = root.findViewById(R.id.lista_resultados);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent IntPerfil = new Intent(context, PerfilActivity.class);
                // The position indexes resultUids directly; this holds because the list's adapter
                // is built from the resultLabels of the same pass.
                IntPerfil.putExtra("uid", resultUids.get(position));
                startActivity(IntPerfil);
            }
        });

        return root;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView, since results already update on every
        // change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // NFD plus the ASCII filter strips accents, so "José" becomes "jose". Leading and trailing
        // spaces are kept in the search text.
        final String q = Normalizer.normalize(newText.toLowerCase(), Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
        currentQuery = q;

        if(!q.trim().isEmpty()) {
            // Every change reads all users at once; ordering by nick only orders the children, and
            // every child is still checked below.
            usersRef.orderByChild("nick").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A reply can arrive after newer text was typed. A reply for any text other
                    // than the latest is discarded, so an older search never overwrites newer
                    // results.
                    if (!q.equals(currentQuery))
                        return;
                    resultLabels = new ArrayList<>();
                    resultUids = new ArrayList<>();

                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        // The nick is accent-stripped here and lowercased below, like the query.
                        String nick = Normalizer.normalize((String) child.child("nick").getValue(), Normalizer.Form.NFD)
                                .replaceAll("[^\\p{ASCII}]", "");
                        // The name is lowercased and accent-stripped below, so "Peña" contains
                        // "pena".
                        String name = (String) child.child("nombre").getValue();

                        if (nick.toLowerCase().contains(q) || Normalizer.normalize(name.toLowerCase(), Normalizer.Form.NFD)
                                .replaceAll("[^\\p{ASCII}]", "").contains(q)) {
                            // Each label shows the name, then the nick, so "Ana" with nick "ana_h"
                            // shows as "Ana (@ana_h)". The uid stored alongside is the child's
                            // key.
                            resultLabels.add(name + " (@" + nick + ")");
                            resultUids.add(child.getKey());
                        }
                    }

                    resultsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, resultLabels);
                    resultsList.setAdapter(resultsAdapter);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } else{
            // Blank or space-only text clears both lists and the view without reading the
            // database.
            resultLabels = new ArrayList<>();
            resultUids = new ArrayList<>();
            resultsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, resultLabels);
            resultsList.setAdapter(resultsAdapter);
        }

        // Returns false so the SearchView may still show any suggestions of its own.
        return false;
    }
}
