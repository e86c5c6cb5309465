/*
 * Bottom sheet that lists the stops of one bus line, chosen by the int argument "numero_linea".
 * Values 1, 2 and 3 each pick a stop string array and a background colour for the header layout,
 * and the array is shown in a ListView through an ArrayAdapter. The arguments bundle must be set
 * before the view is created.
 */
package com.belrovio.SmartHuesca.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gberti.SmartHuesca.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BusLineSheet extends BottomSheetDialogFragment {

    /**
     * Filled in onCreateView from the chosen line's string array; a line number outside 1 to 3
     * leaves it unset.
     */
    private String [] stops;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragment_bus_c2, container, false);
        LinearLayout linearBackground = vista.findViewById(R.id.linear_botBUS);
        switch (getArguments().getInt("numero_linea")) {
            case 1:
                stops = getResources().getStringArray(R.array.paradasC1_array);
                linearBackground.setBackground(getResources().getDrawable(R.color.azulC1));
                break;
            case 2:
                stops = getResources().getStringArray(R.array.paradasC2_array);
                linearBackground.setBackground(getResources().getDrawable(R.color.rojoC2));
                break;
            case 3:
                stops = getResources().getStringArray(R.array.paradasC3lab_array);
                linearBackground.setBackground(getResources().getDrawable(R.color.colorPrimary));
                break;
            default:
                break;
        }

        ListView listaStops = vista.findViewById(R.id.lista_proximas);
        ArrayAdapter<String> adaptador;
        //Adaptador para rellenar la lista de paradas
        adaptador = new ArrayAdapter<>(getContext(), R.layout.nombre_lista_parada, R.id.txtTit, stops);
        listaStops.setAdapter(adaptador);

        return vista;
    }
}
