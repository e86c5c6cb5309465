/*
 * Renders ServiceAlert posts with the author's photo, name, a day label, the post text, and a
 * delete button shown only on the signed-in user's own posts. The day label is the weekday name in
 * the device locale, or the hoy string when the timestamp falls on today's calendar date. Deleting
 * calls removeValue on the post's reference. The adapter itself does not change its list on
 * delete.
 */
package com.belrovio.SmartHuesca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.utils.ServiceAlert;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gberti.SmartHuesca.R;
import com.google.firebase.auth.FirebaseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PostAdapter extends RecyclerView.Adapter {

    private List<ServiceAlert> posts;
    private Context context;
    /**
     * Must be non-null; every bind calls getUid on it to decide whether the delete button appears.
     */
    private FirebaseUser currentUser;
    private String currentUserId;

    public PostAdapter(List<ServiceAlert> posts, Context context, FirebaseUser currentUser, String currentUserId) {
        this.posts = posts;
        this.context = context;
        this.currentUser = currentUser;
        this.currentUserId = currentUserId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPostViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPost((PostViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    public PostViewHolder createPostViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
        return new PostViewHolder(view);
    }

    public void bindPost(PostViewHolder holder, int position) {
        ServiceAlert post = posts.get(position);

        // A new formatter is built per bind. "EEEE" gives the full weekday name, so a post from a
        // Monday shows "Monday" in an English locale.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        String dateString;

        // The photo is center-cropped and sized to 35x35 pixels before loading into the round
        // image view.
        Glide.with(context)
                .load(post.getPhotoUrl())
                .apply(new RequestOptions().centerCrop().override(35, 35))
                .into(holder.photo);

        holder.author.setText(post.getAuthor());

        // getTimestamp is read as epoch milliseconds.
        Date startDate = new Date(post.getTimestamp());
        Date today = new Date(System.currentTimeMillis());
        dateString = dayFormat.format(startDate);
        // Year, month and day of month come from the deprecated Date getters, which use the
        // default time zone. A post from 23:30 yesterday therefore shows yesterday's weekday name,
        // not hoy.
        if(startDate.getYear()==today.getYear() && startDate.getMonth()==today.getMonth() && startDate.getDate()==today.getDate()){
            dateString = context.getString(R.string.hoy);
        } //falta que si se publico la semana pasada el mismo dia de la semana ponga su fecha completa
        holder.date.setText(dateString);

        // Visibility is set in both branches because a recycled holder may still show the button
        // from another author's post. The listener captures this bind's post.
        if (currentUser.getUid().equals(post.getAuthorUid())) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    post.getReference().removeValue();
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        holder.text.setText(post.getDescription());
    }


    /**
     * Holds the views of item_post, looked up once per inflated view.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {

        CircleImageView photo;
        TextView author;
        TextView date;
        ImageButton deleteButton;
        TextView text;

        PostViewHolder(View view) {
            super(view);

            photo = view.findViewById(R.id.post_fotoperfil);
            author = view.findViewById(R.id.post_usuario);
            date = view.findViewById(R.id.post_fecha);
            deleteButton = view.findViewById(R.id.post_borrar);
            text = view.findViewById(R.id.post_texto);

        }
    }

}
