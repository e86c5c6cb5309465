/*
 * Shows Firestore review documents as rows with author, star value, optional text, optional reply
 * and a like button. bindRating resets the holder's vote state and calls updateVotes. updateVotes
 * reads the review's "votos" subcollection, marks the row as voted when a vote carries the current
 * user's email, then tints the button and shows the count. Tapping like deletes the user's vote or
 * adds a new one, then refreshes that same row.
 */
package com.belrovio.SmartHuesca.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gberti.SmartHuesca.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RatingAdapter extends RecyclerView.Adapter<RatingAdapter.RatingHolder>{

    private Context context;
    private FirebaseUser currentUser;
    /**
     * Overwritten by each updateVotes response and read only inside that callback.
     */
    private List<DocumentSnapshot> votes;
    private ArrayList<DocumentSnapshot> items;

    public RatingAdapter(ArrayList<DocumentSnapshot> items, FirebaseUser currentUser, Context context) {
        this.items = items;
        this.currentUser = currentUser;
        this.context = context;

    }

    @NonNull
    @Override
    public RatingAdapter.RatingHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public RatingAdapter.RatingHolder createHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflar la vista y crear el holder.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_val, viewGroup, false);
        return new RatingAdapter.RatingHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RatingAdapter.RatingHolder ratingHolder, int i) {
        bindRating(ratingHolder, i);
    }

    public void bindRating(@NonNull final RatingAdapter.RatingHolder ratingHolder, int i){

            // Enlazar el holder con los datos
            ratingHolder.nameText.setText(items.get(i).getString("nombre"));
            // Going through the string form accepts any numeric type: a stored 4 becomes "4" and
            // then 4.0f.
            ratingHolder.ratingBar.setRating(Float.parseFloat(String.valueOf(items.get(i).get("valor"))));
            String texto = items.get(i).getString("texto");
            if (texto!=null && !texto.isEmpty()){
                ratingHolder.valueText.setVisibility(View.VISIBLE);
                ratingHolder.valueText.setText( items.get(i).getString("texto"));
            } else {
                ratingHolder.valueText.setVisibility(View.GONE);
            }
            if ((items.get(i).getString("respuesta")!=null) && (!items.get(i).getString("respuesta").isEmpty())){
                ratingHolder.answerLayout.setVisibility(View.VISIBLE);
                ratingHolder.answerText.setText(items.get(i).get("respuesta").toString());
            } else {
                ratingHolder.answerLayout.setVisibility(View.GONE);
            }
            // These three resets matter because a recycled holder may still carry another review's
            // votes and state; without them, that review's vote could be shown or deleted.
            ratingHolder.votesRef = items.get(i).getReference().collection("votos");
            ratingHolder.userVote = null;
            ratingHolder.hasVoted = false;

            updateVotes(ratingHolder);

            ratingHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ratingHolder.userVote != null) {
                        // The refresh below starts without waiting for this write, so the count it
                        // shows depends on which finishes first.
                        ratingHolder.votesRef.document(ratingHolder.userVote.getId()).delete();
                        ratingHolder.userVote = null;
                        ratingHolder.hasVoted = false;
                    } else {
                        Map<String, Object> voto = new HashMap<>();
                        voto.put("email", currentUser.getEmail());
                        // Adds one document per tap; userVote is set only once updateVotes later
                        // finds that document.
                        ratingHolder.votesRef.add(voto);
                    }
                    updateVotes(ratingHolder);
                }
            });
        }


    private void updateVotes(@NonNull final RatingAdapter.RatingHolder ratingHolder) {
        ratingHolder.votesRef.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot dc) {
                votes = dc.getDocuments();
                int votos = dc.getDocuments().size();
                for (DocumentSnapshot vote:votes) {
                    String email = vote.getString("email");
                    // Matching ignores case. Every vote document needs an "email", because a
                    // missing one returns null here.
                    if (email.equalsIgnoreCase(currentUser.getEmail())){
                        ratingHolder.hasVoted = true;
                        ratingHolder.userVote = vote;
                    }
                }

                // mutate gives this icon its own state, so the tint does not change the shared
                // drawable.
                Drawable likeIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_like));

                int color;
                // hasVoted is only set to true in this listener and only cleared in the click
                // handler or when the row is bound again.
                if (!ratingHolder.hasVoted){
                    color  = ContextCompat.getColor(context, R.color.negro);
                } else {
                    color  = ContextCompat.getColor(context, R.color.colorPrimary);
                }

                DrawableCompat.setTint(likeIcon.mutate(), color);
                // setCompoundDrawables does not size drawables itself, so bounds must be set
                // first.
                likeIcon.setBounds(0, 0, likeIcon.getIntrinsicWidth(), likeIcon.getIntrinsicHeight());

                ratingHolder.likeButton.setCompoundDrawables(likeIcon, null, null, null);
                ratingHolder.likeButton.setTextColor(color);
                ratingHolder.likeButton.setText(String.valueOf(votos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class RatingHolder extends RecyclerView.ViewHolder {

        TextView nameText, valueText, answerText;
        RatingBar ratingBar;
        Button likeButton;
        LinearLayout answerLayout;
        // Each row keeps its own vote state, so a like goes to the review it was tapped on.
        private CollectionReference votesRef;
        private boolean hasVoted;
        private DocumentSnapshot userVote = null;

        RatingHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.tvValName);
            valueText = itemView.findViewById(R.id.tvValVal);
            answerText = itemView.findViewById(R.id.respuestaValProp);
            ratingBar = itemView.findViewById(R.id.ratVal);
            likeButton = itemView.findViewById(R.id.btnLikeVal);
            answerLayout = itemView.findViewById(R.id.layout_respuestaVal);
        }
    }
}
