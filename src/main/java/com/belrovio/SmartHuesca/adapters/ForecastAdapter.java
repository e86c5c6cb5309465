/*
 * Binds daily forecasts to rows showing the day, max/min text, an icon loaded with Glide, and a
 * rain amount that appears only when positive. The RecyclerView overrides delegate to the public
 * createHolder and bindForecast, which do the work.
 */
package com.belrovio.SmartHuesca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrovio.SmartHuesca.utils.AppUtils;
import com.belrovio.SmartHuesca.utils.Forecast;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gberti.SmartHuesca.R;

import java.util.List;

public class ForecastAdapter extends RecyclerView.Adapter<ForecastAdapter.ForecastHolder>{

    /**
     * Held by reference; the adapter is not told when the list changes.
     */
    private List<Forecast> forecasts;
    private Context context;

    public ForecastAdapter(List<Forecast> forecasts, Context context){
        this.forecasts = forecasts;
        this.context = context;
    }
    @NonNull
    @Override
    public ForecastHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public ForecastHolder createHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflar la vista y crear el holder.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_dia_tiempo, viewGroup, false);
        return new ForecastHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ForecastHolder forecastHolder, int i) {
        bindForecast(forecastHolder, i);
    }

    public void bindForecast(ForecastHolder forecastHolder, int i){
        // Enlazar el holder con los datos
        forecastHolder.dayText.setText(forecasts.get(i).getDay());
        forecastHolder.maxMinText.setText(forecasts.get(i).getMaxMin());
        // Crops the icon and resizes it to a 30dp square, converted to pixels.
        Glide.with(context).load(forecasts.get(i).getIcon()).apply(new RequestOptions().centerCrop().override(AppUtils.dpToPx(30), AppUtils.dpToPx(30))).into(forecastHolder.iconView);

        // getRain must not return null, because the comparison below unboxes the Double.
        Double rain = forecasts.get(i).getRain();

        if (rain>0){
            forecastHolder.rainText.setVisibility(View.VISIBLE);
            // Whole-number display when the fraction is under 0.1: 3.05 shows "3mm", 2.5 shows
            // "2.5mm", and 0.05 shows "0mm".
            if (rain-rain.longValue()<0.1) {
                forecastHolder.rainText.setText(rain.longValue() + "mm");
            } else {
                forecastHolder.rainText.setText(rain + "mm");
            }
        }else{
            // GONE leaves no space on dry days and also hides the text on a recycled row that
            // showed rain before.
            forecastHolder.rainText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return forecasts.size();
    }

    public static class ForecastHolder extends RecyclerView.ViewHolder {

        TextView dayText, maxMinText, rainText;
        ImageView iconView;

        ForecastHolder(View itemView) {
            super(itemView);

            dayText = itemView.findViewById(R.id.tvRVdia);
            iconView = itemView.findViewById(R.id.imgvRVcond);
            maxMinText = itemView.findViewById(R.id.tvRVmaxMin);
            rainText = itemView.findViewById(R.id.tvRVlluvia);
        }
    }
}
