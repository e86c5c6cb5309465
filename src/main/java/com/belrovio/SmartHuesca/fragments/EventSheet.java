/*
 * Bottom sheet with the details of one event, built entirely from its arguments bundle: title,
 * place, description, an optional end text, an optional ticket link and an optional list of acts.
 * The ticket button shows only for a non-blank link and opens it with an ACTION_VIEW intent. Each
 * act becomes a row with a time badge and a title, followed by a divider. A share button sends the
 * title and a link built from the event id as plain text.
 */
package com.belrovio.SmartHuesca.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrovio.SmartHuesca.utils.TextViewCompatible;
import com.gberti.SmartHuesca.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

public class EventSheet extends BottomSheetDialogFragment {

    private String eventUrl;

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bottom_evento, container, false);
        final String title, place, description, until;
        FloatingActionButton fabBuy;

        title = getArguments().getString("titEvento");
        place = getArguments().getString("lugEvento");
        description = getArguments().getString("desEvento");
        until = getArguments().getString("hasta");
        eventUrl = getArguments().getString("buyEvento");
        // Unchecked cast of a serialized list; each map is read with the keys "hora" and "titulo",
        // and null means the event has no acts.
        ArrayList<HashMap<String,String>> actos = (ArrayList<HashMap<String,String>>) getArguments().getSerializable("hashActos");

        TextView titulo = v.findViewById(R.id.titulo_modal_evento);
        TextViewCompatible lugar = v.findViewById(R.id.lugar_modal_evento);
        TextView descripcion = v.findViewById(R.id.descripcion_modal_evento);
        fabBuy = v.findViewById(R.id.fab_comprar_entrada);
        TextView actosTitle = v.findViewById(R.id.tit_actosdeesteevento);
        // Hidden until the loop below adds at least one act, so an empty or absent list shows no
        // heading.
        actosTitle.setVisibility(View.GONE);
        LinearLayout linearActos = v.findViewById(R.id.linear_actos_modal);
        //Crear linearlayout para separar cada acto
        LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One params object (full width, wrapped height and a 2 px bottom margin) is shared by
        // every act row. When there is no ticket link, it is also given to the place and
        // description views.
        paramsLinear.setMargins(0,0,0,2);

        //Ocultar botón de compra de entrada y modificar TextViews "Lugar" y "Descripción"
        if (eventUrl != null && !eventUrl.trim().isEmpty()) { //Si no está el field: devuelve "null"
            fabBuy.setVisibility(View.VISIBLE);
            fabBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Si se puede leer vía http o https lo dejamos así. Si no añadimos http://
                    if (!eventUrl.startsWith("http://")  && !eventUrl.startsWith("https://") ) {
                        eventUrl = "http://" + eventUrl;
                    }
                    Intent intentNavWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(eventUrl));
                    startActivity(intentNavWeb);
                }
            });
        } else { //Si no tiene BuyEvento: evento sin entrada necesaria
            //Ocultar botón y modificar TextViews
            fabBuy.setVisibility(View.GONE);
            // Replacing the layout params drops whatever the layout file gave these two views, so
            // they take the shared full-width params once the button is gone.
            lugar.setLayoutParams(paramsLinear);
            descripcion.setLayoutParams(paramsLinear);
        }
        titulo.setText(title);
        lugar.setText(place);
        descripcion.setText(description);

        TextView hasta = v.findViewById(R.id.hasta_modal_evento);

        if (until!=null) {
            // The end text is appended directly after the st_hasta string, with nothing added
            // between them.
            hasta.setText(getString(R.string.st_hasta) + until);
        } else {
            hasta.setVisibility(View.GONE);
        }

        //Añadir todos los actos individualmente.
        TextView actoHora, actoTitulo;
        View viewLine;
        LinearLayout linearHoraActo;
        if (actos != null) {
            // For each act, the code adds a bold white 16 sp time on a rounded green background
            // and a black 16 sp title, both in a horizontal white row. The row is added before its
            // 1 px divider, so every act, the last one included, ends with a line.
            for (HashMap<String,String> acto : actos) {
                viewLine = new View(getContext());
                viewLine.setBackgroundColor(getResources().getColor(R.color.masoscuro));
                viewLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));

                actosTitle.setVisibility(View.VISIBLE);

                actoHora = new TextView(getContext());
                actoHora.setBackground(getResources().getDrawable(R.drawable.esquina_redonda_verde));
                actoHora.setTextColor(getResources().getColor(R.color.blanco));
                actoHora.setText(acto.get("hora"));
                actoHora.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                actoHora.setTypeface(Typeface.DEFAULT_BOLD);
                actoHora.setPadding(10,10,10,10);
                actoTitulo = new TextView(getContext());
                actoTitulo.setText(acto.get("titulo"));
                actoTitulo.setPadding(10,10,10,10);
                actoTitulo.setTextColor(getResources().getColor(R.color.negro));
                actoTitulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                linearHoraActo = new LinearLayout(getContext());
                linearHoraActo.setOrientation(LinearLayout.HORIZONTAL);
                linearHoraActo.setLayoutParams(paramsLinear);
                linearHoraActo.setPadding(16,16,16,16);
                linearHoraActo.setBackground(getResources().getDrawable(R.color.blanco));
                linearHoraActo.addView(actoHora);
                linearHoraActo.addView(actoTitulo);

                linearActos.addView(linearHoraActo);
                linearActos.addView(viewLine);
            }
        }

        v.findViewById(R.id.b_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The event id is read from the arguments when the button is pressed, not when the
                // sheet is built; the subject holds only the title.
                String CADENA_COMPARTIR = title + " en Smart Huesca: https://city-guide.example/evento/" +
                        getArguments().getString("idEvento");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title + " en Smart Huesca");
                sendIntent.putExtra(Intent.EXTRA_TEXT, CADENA_COMPARTIR);
                startActivity(Intent.createChooser(sendIntent, "Compartir"));
            }
        });

        return v;
    }
}
