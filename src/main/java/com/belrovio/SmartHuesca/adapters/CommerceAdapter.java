/*
 * Renders Firestore commerce snapshots as rows showing name, type, an optional promotion, and the
 * address prefixed with the distance from the user when both positions are known. Each bind also
 * builds a VenueSheet whose arguments copy the row's fields, and a tap on the row shows that sheet
 * through the activity's support fragment manager. setCommerces swaps in a copy of a new list and
 * redraws every row.
 */
package com.belrovio.SmartHuesca.adapters;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.fragments.VenueSheet;
import com.gberti.SmartHuesca.R;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class CommerceAdapter extends RecyclerView.Adapter {

    /**
     * Backing list; the constructor keeps the caller's list itself, while setCommerces replaces it
     * with a private copy.
     */
    private List<DocumentSnapshot> commerces;
    /**
     * Must be an AppCompatActivity, because the row click casts it to one to reach the support
     * fragment manager.
     */
    private Context context;
    /**
     * User position for the distance prefix; when null, rows show only the address.
     */
    private Location location;
    /**
     * Selects the int stored under "tipo" in the sheet arguments: 2 when true, 1 otherwise.
     */
    private boolean highlighted;


    public CommerceAdapter(List<DocumentSnapshot> commerces, Context context, Location location, boolean highlighted) {
        this.commerces = commerces;
        this.context = context;
        this.location = location;
        this.highlighted = highlighted;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommerceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCommerce((CommerceViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return commerces.size();
    }

    public CommerceViewHolder createCommerceViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comercio, parent, false);
        return new CommerceViewHolder(view);
    }

    /**
     * Distance comes from distanceTo in metres and the int cast truncates it, so 153.8 m becomes
     * "153 m - " followed by the address. A new VenueSheet and Bundle are built on every bind, so
     * a tap shows the document as it was at this holder's latest bind.
     */
    public void bindCommerce(CommerceViewHolder holder, int position) {
        DocumentSnapshot commerce = commerces.get(position);
        holder.name.setText(commerce.getString("nombre"));
        holder.type.setText(commerce.getString("tipo"));
        GeoPoint geoPoint = commerce.getGeoPoint("geopunto");
        if (geoPoint != null && location != null) {
            Location commerceLocation = new Location("");
            commerceLocation.setLatitude(geoPoint.getLatitude());
            commerceLocation.setLongitude(geoPoint.getLongitude());
            int distance = (int) location.distanceTo(commerceLocation);
            holder.address.setText(String.valueOf(distance) + " m - " + commerce.getString("direccion"));
        } else {
            holder.address.setText(commerce.getString("direccion"));
        }
        String promo = commerce.getString("promo");
        // A null, empty or whitespace-only promo hides the view. GONE lets the row collapse.
        if (promo == null || promo.trim().isEmpty()){
            holder.promo.setVisibility(View.GONE);
        } else {
            // VISIBLE is set explicitly because a recycled holder may still be GONE from an
            // earlier row without a promo.
            holder.promo.setVisibility(View.VISIBLE);
            holder.promo.setText(promo);
        }
        VenueSheet sheet = new VenueSheet();
        Bundle bundle = new Bundle();
        bundle.putString("data_nombre", commerce.getString("nombre"));
        bundle.putString("data_tipo", commerce.getString("tipo"));
        bundle.putString("data_direccion", commerce.getString("direccion"));
        bundle.putString("data_promo", promo);
        bundle.putString("data_telefono", commerce.getString("telefono"));
        bundle.putString("data_email", commerce.getString("email"));
        bundle.putString("data_web", commerce.getString("web"));
        if(highlighted){
            bundle.putInt("tipo", 2);
        } else {
            bundle.putInt("tipo",1);
        }
        // The casts require these fields to come back as lists of strings. A missing field gives
        // null, which the cast and the Bundle both accept.
        bundle.putStringArrayList("telfs", (ArrayList<String>) commerce.get("telfs"));
        bundle.putStringArrayList("telDescs", (ArrayList<String>) commerce.get("telDescs"));
        // Only the document id is passed, not its full path.
        bundle.putString("rutaDocumento", commerce.getId());
        bundle.putString("foto", commerce.getString("foto"));
        sheet.setArguments(bundle);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = ((androidx.appcompat.app.AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                sheet.show(transaction, "InfoComercio");
            }
        });
    }

    /**
     * Copies the incoming list so later changes to the caller's list don't reach the adapter, then
     * redraws all rows. A null argument throws in addAll.
     */
    public void setCommerces(List<DocumentSnapshot> commerces) {
        this.commerces = new ArrayList<>();
        this.commerces.addAll(commerces);
        notifyDataSetChanged();
    }

    /**
     * Caches the four text views of item_comercio so each bind avoids repeated lookups.
     */
    public static class CommerceViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView address;
        TextView type;
        TextView promo;

        CommerceViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.comercio_nombre);
            address = v.findViewById(R.id.comercio_direccion);
            type = v.findViewById(R.id.comercio_tipo);
            promo = v.findViewById(R.id.comercio_promo);
        }
    }
}
