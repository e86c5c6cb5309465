/*
 * Shows CardItem entries as cards with an optional tinted tag, a title, body text and an optional
 * icon, and turns a tap into navigation. Each card's destination code either selects a fragment or
 * starts UsuarioActivity. A selected fragment replaces the content of espacioFragment and is
 * pushed on the back stack. Two of the fragment destinations also receive the card's tags as a
 * string array. The host supplies the fragment manager and context, and only the click handler
 * uses them.
 */
package com.belrovio.SmartHuesca.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.activities.UsuarioActivity;
import com.belrovio.SmartHuesca.fragments2.BusinessListFragment;
import com.belrovio.SmartHuesca.fragments2.ComerciosFragment;
import com.belrovio.SmartHuesca.fragments2.EventsFragment;
import com.belrovio.SmartHuesca.fragments2.PlacesFragment;
import com.belrovio.SmartHuesca.fragments2.ServiciosFragment;
import com.belrovio.SmartHuesca.fragments2.SocialFragment;
import com.belrovio.SmartHuesca.fragments2.TransportFragment;
import com.belrovio.SmartHuesca.utils.CardItem;
import com.gberti.SmartHuesca.R;

import java.util.List;

public class IdeaAdapter extends RecyclerView.Adapter {
    /**
     * Cards in display order; click handling reads the destination from this list by position.
     */
    private List<CardItem> ideas;
    /**
     * Manager whose transactions swap the fragment in espacioFragment.
     */
    private FragmentManager fragmentManager;
    /**
     * Used only to start UsuarioActivity for the cuenta destination.
     */
    private Context context;

    public IdeaAdapter(List<CardItem> ideas, FragmentManager fragmentManager, Context context) {
        this.ideas = ideas;
        this.fragmentManager = fragmentManager;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        return ideas.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createIdeaViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindIdea((IdeaViewHolder) holder, position);
    }

    public IdeaViewHolder createIdeaViewHolder(ViewGroup parent, int viewType) {
        View ideaView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_idea, parent, false);
        return new IdeaViewHolder(ideaView);
    }

    /**
     * Each optional part is shown or hidden explicitly, because holders are recycled between cards
     * with and without a tag or icon.
     */
    public void bindIdea(IdeaViewHolder holder, int position) {
        CardItem idea = ideas.get(position);
        if (idea.getTag() != null && !idea.getTag().isEmpty()) {
            holder.tag.setVisibility(View.VISIBLE);
            // The drawable is mutated before tinting so the tint applies only to this view, not to
            // other views whose drawables share state loaded from the same resource.
            Drawable background = holder.tag.getBackground();
            androidx.core.graphics.drawable.DrawableCompat.setTint(background.mutate(), idea.getTagColor());
            holder.tag.setBackground(background);
            holder.tag.setText(idea.getTag());
        } else {
            holder.tag.setVisibility(View.GONE);
        }
        holder.title.setText(idea.getTitle());
        holder.body.setText(idea.getText());
        // An icon value of 0 or less counts as no icon, since 0 is never a valid resource id.
        if (idea.getIcon() > 0) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(idea.getIcon());
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transaction is begun for every tap, but only the fragment destinations
                // commit it.
                FragmentTransaction transaction = fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                Fragment fragment;
                Bundle bundle;
                // The destination is read again at click time, using the position captured at bind
                // time. A null destination throws NullPointerException in the switch. An unknown
                // code matches no case, so the tap does nothing.
                switch (ideas.get(position).getDestination()){
                    // com and bar pass the card's tags under the key "tag". The other fragment
                    // codes open their fragment without arguments.
                    case "com":
                        bundle = new Bundle();
                        bundle.putStringArray("tag", ideas.get(position).getTags());
                        fragment = new BusinessListFragment();
                        fragment.setArguments(bundle);
                        transaction.replace(R.id.espacioFragment, fragment).addToBackStack(null).commit();
                        break;
                    case "evs":
                        fragment = new EventsFragment();
                        transaction.replace(R.id.espacioFragment, fragment).addToBackStack(null).commit();
                        break;
                    case "bar":
                        bundle = new Bundle();
                        bundle.putStringArray("tag", ideas.get(position).getTags());
                        fragment = new ComerciosFragment();
                        fragment.setArguments(bundle);
                        transaction.replace(R.id.espacioFragment, fragment).addToBackStack(null).commit();
                        break;
                    case "trs":
                        fragment = new TransportFragment();
                        transaction.replace(R.id.espacioFragment, fragment).addToBackStack(null).commit();
                        break;
                    case "zvp":
                        fragment = new PlacesFragment();
                        transaction.replace(R.id.espacioFragment, fragment).addToBackStack(null).commit();
                        break;
                    case "not":
                        fragment = new SocialFragment();
                        transaction.replace(R.id.espacioFragment, fragment).addToBackStack(null).commit();
                        break;
                    case "srv":
                        fragment = new ServiciosFragment();
                        transaction.replace(R.id.espacioFragment, fragment).addToBackStack(null).commit();
                        break;
                    // An empty destination leaves the card with no action on tap.
                    case "":
                        break;
                    // cuenta starts UsuarioActivity instead of swapping a fragment, so the
                    // fragment back stack is untouched.
                    case "cuenta":
                        context.startActivity(new Intent(context, UsuarioActivity.class));
                        break;
                }
            }
        });

    }

    /**
     * Holds the views of item_idea, looked up once per inflated view.
     */
    public static class IdeaViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView tag;
        TextView title;
        TextView body;
        ImageView icon;

        IdeaViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cvIdea);
            tag = itemView.findViewById(R.id.idea_etiqueta);
            title = itemView.findViewById(R.id.idea_titulo);
            body = itemView.findViewById(R.id.idea_texto);
            icon = itemView.findViewById(R.id.icono_idea);
        }
    }
}
