package com.belrovio.SmartHuesca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.utils.BusTime;
import com.gberti.SmartHuesca.R;

import java.util.List;

public class StopAdapter extends RecyclerView.Adapter {

    private List<BusTime> stops;
    /**
     * Used to resolve badge color resources.
     */
    private Context context;

    public StopAdapter(List<BusTime> stops, Context context) {
        this.stops = stops;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStopViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStop((StopViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    public StopViewHolder createStopViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stop, parent, false);
        return new StopViewHolder(view);
    }

    public void bindStop(StopViewHolder holder, int position) {
        BusTime stop = stops.get(position);

        // Entries with a line of 0 or less render as blank rows instead of bus entries.
        if (stop.getLine() > 0) {
            holder.line.setText("C"+String.valueOf(stop.getLine()));
            holder.direction.setText(stop.getDirection());
            // Lines other than 1 to 3 get no color here, so a recycled holder keeps the badge
            // background of its previous row.
            switch (stop.getLine()){
                case 1:
                    holder.line.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.azulC1));
                    break;
                case 2:
                    holder.line.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.rojoC2));
                    break;
                case 3:
                    holder.line.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimaryDark));
                    break;
            }
            holder.time.setText(stop.getTime());
        } else {
            // Every view is reset because this row may reuse a holder that showed a bus entry.
            holder.line.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.blanco));
            holder.line.setText("");
            holder.direction.setText("");
            holder.time.setText("");
        }

    }

    /**
     * Holds the three text views of item_stop, looked up once per inflated view.
     */
    public static class StopViewHolder extends RecyclerView.ViewHolder {

        TextView time;
        TextView line;
        TextView direction;

        StopViewHolder(View v) {
            super(v);
            direction = v.findViewById(R.id.stopDir);
            time = v.findViewById(R.id.stopHora);
            line = v.findViewById(R.id.stopLinea);
        }
    }
}
