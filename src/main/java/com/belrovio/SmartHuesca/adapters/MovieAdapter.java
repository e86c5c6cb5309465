/*
 * Lists cinema entries, each with its name and one rounded chip per showtime. If there is no time
 * list, a single grey placeholder message is shown instead. A non-null but empty list shows
 * neither chips nor the message. A long press on a row opens a web search for the title through an
 * ACTION_VIEW intent started from the activity.
 */
package com.belrovio.SmartHuesca.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.utils.AppUtils;
import com.belrovio.SmartHuesca.utils.CinemaShowtimes;
import com.gberti.SmartHuesca.R;

import java.util.List;

public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.MovieViewHolder> {

    private List<CinemaShowtimes> items;
    /**
     * Used both to resolve the chip colour and to start the search intent.
     */
    private Activity activity;

    public MovieAdapter(List<CinemaShowtimes> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MovieViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createMovieViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(MovieViewHolder movieViewHolder, int i) {
        bindMovie(movieViewHolder, i);
    }

    public void bindMovie(MovieViewHolder holder, int i) {
        // Reads the item by adapter position. The final local is captured by the long-press
        // listener.
        final CinemaShowtimes movie = items.get(holder.getAdapterPosition());

        holder.title.setText(movie.getName());

        // Chips from an earlier binding are removed first, or a reused row would keep adding to
        // its old times.
        holder.hoursLayout.removeAllViews();

        List<String> hours = movie.getTimes();
        if (hours != null) {
            for (String hour : hours) {
                TextView txt = new TextView(holder.itemView.getContext());
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                // The radius is half the TextView's default text size in pixels, read before
                // setTextSize(14) changes it.
                shape.setCornerRadius(txt.getTextSize() / 2);
                // Each chip gets 5 dp padding on every side and a 4 dp gap on its right.
                int tm = AppUtils.dpToPx(5);
                txt.setBackground(shape);
                txt.setPadding(tm, tm, tm, tm);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, AppUtils.dpToPx(4), 0);
                txt.setLayoutParams(lp);
                txt.setTextColor(Color.WHITE);
                txt.setTextSize(14);
                txt.setText(hour);
                holder.hoursLayout.addView(txt);
            }
        } else {
            // Same padding and margin as a chip, but with no background and grey text from a
            // string resource.
            TextView txt = new TextView(holder.itemView.getContext());
            int tm = AppUtils.dpToPx(5);
            txt.setPadding(tm, tm, tm, tm);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, AppUtils.dpToPx(4), 0);
            txt.setLayoutParams(lp);
            txt.setTextColor(Color.GRAY);
            txt.setTextSize(14);
            txt.setText(R.string.str_nohayhoras);
            holder.hoursLayout.addView(txt);
        }

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Spaces in the title become plus signs in the search query.
                Uri intentUri = Uri.parse("http://www.google.com/#q=" + movie.getName().replace(' ', '+'));
                Intent searchIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                activity.startActivity(searchIntent);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    public MovieViewHolder createMovieViewHolder(ViewGroup viewGroup, int i) {
        View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pelicula, viewGroup, false);
        return new MovieViewHolder(item);
    }

    public static class MovieViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        LinearLayout hoursLayout;

        MovieViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.pelicula_titulo);
            hoursLayout = itemView.findViewById(R.id.pelicula_horas);
        }
    }

}
