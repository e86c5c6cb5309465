/*
 * Binds news items into card rows, filling title, body, source and date from the item at the bound
 * index. The row click listener set on each bind has an empty body.
 */
package com.belrovio.SmartHuesca.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.utils.News;
import com.gberti.SmartHuesca.R;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    private List<News> items;

    public NewsAdapter(List<News> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createNewsViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder newsViewHolder, int i) {
        bindNews(newsViewHolder, i);
    }

    /**
     * Uses the index passed by onBindViewHolder, not the holder's adapter position. Each field is
     * read from the list separately.
     */
    public void bindNews(NewsViewHolder newsViewHolder, int i) {
        newsViewHolder.title.setText(items.get(i).getTitle());
        newsViewHolder.body.setText(items.get(i).getBody());
        newsViewHolder.source.setText(items.get(i).getSource());
        newsViewHolder.date.setText(items.get(i).getDate());
        newsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public NewsViewHolder createNewsViewHolder(ViewGroup viewGroup, int i) {
        View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_noticia, viewGroup, false);
        return new NewsViewHolder(item);
    }

    /**
     * Holds the card and the four text views found in the inflated news layout.
     */
    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView title;
        TextView body;
        TextView source;
        TextView date;

        NewsViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cv_noticia);
            title = itemView.findViewById(R.id.noticia_titulo);
            body = itemView.findViewById(R.id.noticia_cuerpo);
            source = itemView.findViewById(R.id.noticia_fuente);
            date = itemView.findViewById(R.id.noticia_fecha);
        }
    }

}
