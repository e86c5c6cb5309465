/*
 * Shows events as list rows with a price, a start time, like and dislike counts with proportional
 * bars, and a favourite star, and opens an EventSheet with the event's details when a row is
 * tapped. Binding reads each Event by adapter position. When a user is set, it also reads the
 * favourites list saved as JSON in shared preferences and the event's vote map. Tapping a vote
 * button writes or removes the user's entry under the event's path in the Firebase Realtime
 * Database. Tapping the star rewrites the whole favourites list in preferences. The favourites
 * list, the favourite flag and the user key are adapter fields shared by every row.
 */
package com.belrovio.SmartHuesca.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.fragments.EventSheet;
import com.belrovio.SmartHuesca.utils.AppUtils;
import com.belrovio.SmartHuesca.utils.Event;
import com.gberti.SmartHuesca.R;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Binds events into rows with price, time, like/dislike votes and a favourite star. Votes and the
 * star appear only when a user is given. Each row keeps its own vote; favourite state lives in
 * adapter fields that are written on every bind.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

    /**
     * Read by adapter position on every bind and used as-is for the item count.
     */
    private List<Event> events;
    private androidx.fragment.app.FragmentManager fragmentManager;
    private com.google.firebase.auth.FirebaseUser user;
    private Context context;
    private SharedPreferences prefs;
    private Gson gson = new Gson();
    /**
     * Filled from the "listaEvs" preference on bind and changed in place by the star click. A
     * row's star reads this list, so it is shared by every row.
     */
    private ArrayList<Event> favorites;
    /**
     * Root reference. Vote writes go to the event's path, then "valores", then the user key.
     */
    private DatabaseReference database = FirebaseDatabase.getInstance().getReference();
    /**
     * Set again on every bind from the user's email. The vote click listeners read this field when
     * they run, not when they are created.
     */
    private String userKey;
    /**
     * Scratch flag that both the bind-time favourite lookup and the star click overwrite before
     * they read it.
     */
    private boolean isFavorite = false;
    /**
     * When true, each created row gets wrap-content size and fixed margins in place of the
     * inflated layout params.
     */
    private boolean compact;

    public EventAdapter(List<Event> events, androidx.fragment.app.FragmentManager fragmentManager, com.google.firebase.auth.FirebaseUser user, Context context, boolean compact) {
        this.events = events;
        this.fragmentManager = fragmentManager;
        this.user = user;
        this.context = context;
        this.compact = compact;
    }
    /**
     * Returns a mutated copy of the like icon tinted with likeColor, so tinting one button does
     * not change the shared drawable. Its bounds are set to the intrinsic size.
     */
    private Drawable tintedLikeIcon(String selectedVote) {
        Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_like));
        int color = likeColor(selectedVote);
        DrawableCompat.setTint(d.mutate(), color);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }

    /**
     * Loads the saved favourites before choosing the star icon. If the key is missing or blank,
     * favorites keeps whatever it held before. An event counts as a favourite when any saved event
     * has the same title, ignoring case.
     */
    private void updateFavoriteIcon(final EventViewHolder holder) {
        prefs = context.getSharedPreferences("eventos", context.MODE_PRIVATE);
        if (prefs != null) {
            String myList = prefs.getString("listaEvs", null);
            if (myList != null) {
                if (myList.trim().length() > 0) {
                    gson = new Gson();
                    favorites = gson.fromJson(myList, new TypeToken<ArrayList<Event>>() {
                    }.getType());
                }
            }
        }
        final Event event = events.get(holder.getAdapterPosition());
        isFavorite = false;
        if (favorites != null) {
            for (Event singleFavorite : favorites) {
                if (!isFavorite) {
                    if (singleFavorite.getTitle().equalsIgnoreCase(event.getTitle())) {
                        isFavorite = true;
                    }
                }
            }
        }
        if (!isFavorite) {
            holder.favoriteButton.setImageResource(R.drawable.ic_star_borde);
        } else {
            holder.favoriteButton.setImageResource(R.drawable.ic_star_black_24dp);
        }
    }

    private Drawable tintedDislikeIcon(String selectedVote) {
        Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_dislike));
        int color = dislikeColor(selectedVote);
        DrawableCompat.setTint(d.mutate(), color);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }

    /**
     * Maps the vote to a colour: "L" gives the primary colour, "" and "D" give the neutral colour
     * resource, and any other string gives 0.
     */
    private int likeColor(String selectedVote) {
        if (selectedVote.equalsIgnoreCase("L")) {
            return ContextCompat.getColor(context, R.color.colorPrimary);
        } else if (selectedVote.equalsIgnoreCase("")) {
            return ContextCompat.getColor(context, R.color.negro);
        } else if (selectedVote.equalsIgnoreCase("D")) {
            return ContextCompat.getColor(context, R.color.negro);
        } else {
            return 0;
        }
    }

    /**
     * Mirrors likeColor: only "D" gets the highlight colour resource, "L" and "" stay neutral, and
     * any other string gives 0.
     */
    private int dislikeColor(String selectedVote) {
        if (selectedVote.equalsIgnoreCase("L")) {
            return ContextCompat.getColor(context, R.color.negro);
        } else if (selectedVote.equalsIgnoreCase("")) {
            return ContextCompat.getColor(context, R.color.negro);
        } else if (selectedVote.equalsIgnoreCase("D")) {
            return ContextCompat.getColor(context, R.color.rojo);
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createEventViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(EventViewHolder eventViewHolder, final int i) {
        bindEvent(eventViewHolder, i);
    }

    /**
     * Fills every row view and sets all of its click listeners. Every view whose state differs by
     * event is set again here, because RecyclerView reuses holders.
     */
    public void bindEvent(final EventViewHolder eventViewHolder, int i) {
        // Looks up the event by the holder's adapter position, not by the passed index.
        final Event event = events.get(eventViewHolder.getAdapterPosition());
        isFavorite = false;
        eventViewHolder.title.setText(event.getTitle());
        eventViewHolder.place.setText(event.getPlace());

        // Made visible first, because a reused row may have been hidden for a negative price.
        eventViewHolder.price.setVisibility(View.VISIBLE);
        // Prices below 0.01 show the free-price string, and negative prices hide the view. For
        // example, 0.005 shows that string and -1 hides the price.
        if (event.getPrice() < 0.01) {
            eventViewHolder.price.setText(R.string.string_gratis);
            if (event.getPrice() < 0f) {
                eventViewHolder.price.setVisibility(View.GONE);
            }
        } else {
            // new BigDecimal takes the double's exact binary value before rounding to two places.
            // For example, 3.125 is exact in binary, so HALF_DOWN gives "3.12 €".
            BigDecimal eventPrice = new BigDecimal(event.getPrice());
            eventPrice = eventPrice.setScale(2, BigDecimal.ROUND_HALF_DOWN);
            eventViewHolder.price.setText(eventPrice.toString() + " €");
        }

        // With this pattern, characters 0–4 hold day and month, 0–9 the whole date, and index 11
        // onward holds hours and minutes. The substrings below depend on that layout.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        final Date eventTime = new Date(event.getStartTime());
        Date todayTime = new Date(System.currentTimeMillis());
        String h1 = sdf.format(eventTime);
        String h2 = sdf.format(todayTime);
        // Same day or already started: only the time is shown
        if (h1.substring(0, 10).equals(h2.substring(0, 10)) || eventTime.getTime() < System.currentTimeMillis()) {
            eventViewHolder.time.setText(h1.substring(11));
        } else if (eventTime.getYear() > todayTime.getYear()){
            eventViewHolder.time.setText(h1);
        } else {
            // Otherwise this year's future dates show day/month, the connector string, then the
            // time.
            eventViewHolder.time.setText(h1.substring(0, 5) + context.getString(R.string.a_las) + h1.substring(11));
        }

        // Hidden by default. It becomes visible only in the signed-in branch below.
        eventViewHolder.favoriteButton.setVisibility(View.GONE);
        if (user != null) {
            updateFavoriteIcon(eventViewHolder);
            // Cleared because a reused holder may still hold the previous event's vote.
            eventViewHolder.selectedVote = "";
            // Vote key: text before "@" with dots replaced by underscores
            userKey = user.getEmail();
            // The email must contain "@", because indexOf would return -1 and substring would then
            // throw. For example, "first.last@host" becomes "first_last".
            userKey = userKey.substring(0, userKey.indexOf("@")).replace('.', '_');
            eventViewHolder.likeLayout.setVisibility(View.VISIBLE);

            // Keys are user keys and values are votes. Values other than "L" or "D"
            // (case-insensitive, after trimming) are not counted, and null values are skipped.
            HashMap<String, String> valores = event.getVotes();
            String voto;
            int mg = 0;
            int nomg = 0;

            // Count likes and dislikes and pick up the current user's own vote
            for (String codigoUsuario : valores.keySet()) {
                voto = valores.get(codigoUsuario);
                if (voto != null) {
                    if (voto.trim().equalsIgnoreCase("L")) {
                        mg++;
                    } else if (voto.trim().equalsIgnoreCase("D")) {
                        nomg++;
                    }
                    // The user's own vote is matched without trimming, so " L" is counted but is
                    // not picked up as the selected vote.
                    if (userKey.equals(codigoUsuario)) {
                        if (voto.equalsIgnoreCase("L")) eventViewHolder.selectedVote = "L";
                        else if (voto.equalsIgnoreCase("D")) eventViewHolder.selectedVote = "D";
                    }
                }
            }
            // The bars are 4 dp high, converted to pixels for this display.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
            // Each bar gets a zero width and a weight equal to its count, so they split the row in
            // proportion. For example, 3 likes and 1 dislike give the like bar three quarters of
            // the width.
            TableRow.LayoutParams paramsMG = new TableRow.LayoutParams(0, (int) px, mg);
            TableRow.LayoutParams paramsNoMG = new TableRow.LayoutParams(0, (int) px, nomg);

            // Without votes both bars take the same width
            if (paramsMG.weight < 1 && paramsNoMG.weight < 1) {
                paramsMG.weight = 1;
                paramsNoMG.weight = 1;
            }
            eventViewHolder.likeButton.setText(String.valueOf(mg));
            eventViewHolder.dislikeButton.setText(String.valueOf(nomg));
            eventViewHolder.likeBar.setLayoutParams(paramsMG);
            eventViewHolder.dislikeBar.setLayoutParams(paramsNoMG);
            // The like icon sits at the start of its button and the dislike icon at the end. Both
            // buttons are always tinted together, because each vote changes both colours.
            eventViewHolder.likeButton.setCompoundDrawablesWithIntrinsicBounds(tintedLikeIcon(eventViewHolder.selectedVote), null, null, null);
            eventViewHolder.likeButton.setTextColor(likeColor(eventViewHolder.selectedVote));
            eventViewHolder.dislikeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, tintedDislikeIcon(eventViewHolder.selectedVote), null);
            eventViewHolder.dislikeButton.setTextColor(dislikeColor(eventViewHolder.selectedVote));

            eventViewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Identity comparison matches because selectedVote is only ever assigned the
                    // literals "", "L" or "D".
                    if (eventViewHolder.selectedVote == "L") {
                        // Tapping the active vote removes the user's entry. Tapping like otherwise
                        // writes "L", which also replaces a "D".
                        database.child(event.getPath()).child("valores").child(userKey).removeValue();
                        eventViewHolder.selectedVote = "";
                    } else {
                        database.child(event.getPath()).child("valores").child(userKey).setValue("L");
                        eventViewHolder.selectedVote = "L";
                    }

                    // Only the icons and text colours are refreshed here. The counts and bar
                    // weights keep their bind-time values.
                    eventViewHolder.likeButton.setCompoundDrawablesWithIntrinsicBounds(tintedLikeIcon(eventViewHolder.selectedVote), null, null, null);
                    eventViewHolder.likeButton.setTextColor(likeColor(eventViewHolder.selectedVote));
                    eventViewHolder.dislikeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, tintedDislikeIcon(eventViewHolder.selectedVote), null);
                    eventViewHolder.dislikeButton.setTextColor(dislikeColor(eventViewHolder.selectedVote));
                }
            });
            eventViewHolder.dislikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same toggle as like: removes an active "D", or writes "D" over an empty or
                    // "L" vote.
                    if (eventViewHolder.selectedVote == "D") {
                        database.child(event.getPath()).child("valores").child(userKey).removeValue();
                        eventViewHolder.selectedVote = "";
                    } else {
                        database.child(event.getPath()).child("valores").child(userKey).setValue("D");
                        eventViewHolder.selectedVote = "D";
                    }
                    eventViewHolder.likeButton.setCompoundDrawablesWithIntrinsicBounds(tintedLikeIcon(eventViewHolder.selectedVote), null, null, null);
                    eventViewHolder.likeButton.setTextColor(likeColor(eventViewHolder.selectedVote));
                    eventViewHolder.dislikeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, tintedDislikeIcon(eventViewHolder.selectedVote), null);
                    eventViewHolder.dislikeButton.setTextColor(dislikeColor(eventViewHolder.selectedVote));
                }
            });

            eventViewHolder.favoriteButton.setVisibility(View.VISIBLE);
            // Toggles the event in the shared favourites list and saves it at once, updating the
            // star without rebinding.
            eventViewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs = context.getSharedPreferences("eventos", context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // This membership test uses Event.equals. The bind-time check matches by title
                    // instead.
                    if (favorites != null) {
                        isFavorite = false;
                        for (Event singleFavorite : favorites) {
                            if (!isFavorite) {
                                if (singleFavorite.equals(event)) {
                                    isFavorite = true;
                                }
                            }
                        }
                    } else {
                        // First favourite ever saved: the list is created here, so the add below
                        // has a target.
                        favorites = new ArrayList<Event>();
                        isFavorite = false;
                    }

                    if (isFavorite) {
                        eventViewHolder.favoriteButton.setImageResource(R.drawable.ic_star_borde);
                        favorites.remove(event);
                    } else {
                        eventViewHolder.favoriteButton.setImageResource(R.drawable.ic_star_black_24dp);
                        favorites.add(event);
                    }

                    gson = new Gson();
                    String myList = gson.toJson(favorites);

                    // clear() removes every key in the "eventos" preferences file, then only
                    // "listaEvs" is written back.
                    editor.clear();
                    editor.putString("listaEvs", myList);
                    // commit writes synchronously on the main thread and its result is ignored.
                    editor.commit();
                }
            });
        } else {
            // Without a user, votes and the star stay hidden and no vote or star listeners are set
            // here.
            eventViewHolder.likeLayout.setVisibility(View.GONE);
            eventViewHolder.favoriteButton.setVisibility(View.GONE);
        }
        // Builds the bundle for the bottom sheet from the event captured at bind time.
        eventViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EventSheet bottomSheet = new EventSheet();
                Bundle b = new Bundle();
                b.putString("titEvento", event.getTitle());
                b.putString("lugEvento", event.getPlace());
                b.putString("desEvento", event.getDescription());
                b.putString("buyEvento", event.getBuyUrl());
                // The end date is formatted with the same "dd/MM/yyyy HH:mm" pattern as the row
                // time.
                b.putString("hasta", sdf.format(new Date(event.getEndDate())));
                b.putSerializable("hashActos", event.getActs());

                // The id is added only when there is a path, with the "eventos/" prefix removed.
                if (event.getPath() != null) b.putString("idEvento", event.getPath().replace("eventos/", ""));

                bottomSheet.setArguments(b);
                bottomSheet.show(fragmentManager, "BottomSheetEvento");
            }
        });
    }

    /**
     * Inflates the row. In compact mode the new params replace those from inflate, giving 6 dp
     * margins and 10 dp on the right.
     */
    public EventViewHolder createEventViewHolder(ViewGroup viewGroup, int i) {
        View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_evento, viewGroup, false);
        if (compact) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = AppUtils.dpToPx(6);
            layoutParams.setMargins(margin, margin, AppUtils.dpToPx(10), margin);
            item.setLayoutParams(layoutParams);
        }
        return new EventViewHolder(item);
    }

    /**
     * Caches the row views found once per inflated layout, plus this row's current vote.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView place;
        TextView time;
        TextView price;
        ImageButton favoriteButton;
        Button likeButton;
        Button dislikeButton;
        TableLayout likeLayout;
        View likeBar;
        View dislikeBar;
        LinearLayout placeGroup;
        // The current user's vote on this row's event: "L", "D" or empty.
        private String selectedVote = "";

        EventViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.evento_titulo);
            place = itemView.findViewById(R.id.evento_lugar);
            time = itemView.findViewById(R.id.evento_hora);
            price = itemView.findViewById(R.id.evento_precio);
            favoriteButton = itemView.findViewById(R.id.evento_btnguardar);
            likeButton = itemView.findViewById(R.id.btn_MGEv);
            dislikeButton = itemView.findViewById(R.id.btn_noMGEv);
            likeLayout = itemView.findViewById(R.id.layoutLikeEv);
            likeBar = itemView.findViewById(R.id.barra_mgEv);
            dislikeBar = itemView.findViewById(R.id.barra_nomgEv);
            placeGroup = itemView.findViewById(R.id.lugar_grupo);
        }
    }
}
