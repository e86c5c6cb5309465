/*
 * Binds a list mixing Directions, Monument and Park items into one card layout. The list is raw,
 * so the type is chosen by instanceof at each bind. Each type sets its own card colour, title and
 * description, and its directions button opens a URL through an ACTION_VIEW intent. Only parks
 * show a free-spot count. Shared resets run before the dispatch so that a reused card does not
 * keep another type's state.
 */
package com.belrovio.SmartHuesca.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.utils.Directions;
import com.belrovio.SmartHuesca.utils.Monument;
import com.belrovio.SmartHuesca.utils.Park;
import com.gberti.SmartHuesca.R;

import java.util.List;

public class ParkAdapter extends RecyclerView.Adapter<ParkAdapter.ParkViewHolder> {

    /**
     * Raw list whose elements are only bound when they are Directions, Monument or Park.
     */
    private List items;
    private Context context;

    public ParkAdapter(List items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Monuments get their own card colour. The description's visibility depends on getDescription,
     * while the text shown is getSummary.
     */
    private void bindPlace(Monument monument, final ParkViewHolder pvh) {
        pvh.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.marronmonumento));
        pvh.title.setText(monument.getName());
        if (monument.getDescription() != null) {
            pvh.description.setVisibility(View.VISIBLE);
            pvh.description.setText(monument.getSummary());
        } else {
            pvh.description.setVisibility(View.GONE);
        }
        // Builds a maps search query from the trimmed name, with spaces as plus signs and the city
        // name appended.
        final String url = ("http://maps.google.com/maps?q=" + monument.getName().trim().replace(' ', '+') + ",+Huesca");
        pvh.directionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri intentUri = Uri.parse(url);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                context.startActivity(mapIntent);
            }
        });
    }

    /**
     * Park cards show the free-spot count only when it is zero or more, so a negative count hides
     * it and 0 shows "0". The button opens the park's own URL.
     */
    private void bindSpot(Park park, final ParkViewHolder pvh) {
        pvh.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.azulC1));
        pvh.title.setText(park.getName());
        if (park.getFreeSpots() < 0) {
            pvh.freeSpots.setVisibility(View.GONE);
        } else {
            pvh.freeSpots.setVisibility(View.VISIBLE);
            pvh.freeSpots.setText(String.valueOf(park.getFreeSpots()));
        }
        if (park.getDescription() != null) {
            pvh.description.setVisibility(View.VISIBLE);
            pvh.description.setText(park.getDescription());
        } else {
            pvh.description.setVisibility(View.GONE);
        }
        final String url = park.getUrl();
        pvh.directionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri intentUri = Uri.parse(url);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                context.startActivity(mapIntent);
            }
        });
    }

    /**
     * Directions cards use the primary colour and open the URL stored on the item.
     */
    private void bindLink(Directions directions, final ParkViewHolder pvh) {
        pvh.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        pvh.title.setText(directions.getName());
        if (directions.getDescription() != null) {
            pvh.description.setVisibility(View.VISIBLE);
            pvh.description.setText(directions.getDescription());
        } else {
            pvh.description.setVisibility(View.GONE);
        }
        final String url = directions.getUrl();
        pvh.directionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri intentUri = Uri.parse(url);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                context.startActivity(mapIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ParkViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createParkViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(ParkViewHolder parkViewHolder, int i) {
        bindPark(parkViewHolder, i);
    }

    /**
     * Hides the free-spot count and sets the directions icon on every bind, then dispatches by
     * type. An item of any other type gets only these two resets, and the rest of the card keeps
     * its earlier content.
     */
    public void bindPark(ParkViewHolder parkViewHolder, int i) {
        parkViewHolder.freeSpots.setVisibility(View.GONE);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_directions);
        parkViewHolder.directionsButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        // Each check casts the same element it tested, in the order Directions, then Monument,
        // then Park.
        if (items.get(i) instanceof Directions) {
            bindLink((Directions) items.get(i), parkViewHolder);
        } else if (items.get(i) instanceof Monument) {
            bindPlace((Monument) items.get(i), parkViewHolder);
        } else if (items.get(i) instanceof Park) {
            bindSpot((Park) items.get(i), parkViewHolder);
        }
    }

    public ParkViewHolder createParkViewHolder(ViewGroup viewGroup, int i) {
        View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_parque, viewGroup, false);
        return new ParkViewHolder(item);
    }

    /**
     * Caches the card, the three text views and the directions button shared by all three item
     * types.
     */
    public static class ParkViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView title;
        TextView description;
        TextView freeSpots;
        Button directionsButton;

        ParkViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cv_parque);
            title = itemView.findViewById(R.id.texto_parque_titulo);
            description = itemView.findViewById(R.id.texto_parque_descripcion);
            freeSpots = itemView.findViewById(R.id.parking_plazaslibres);
            directionsButton = itemView.findViewById(R.id.btn_itemparque_llegar);
        }
    }
}
