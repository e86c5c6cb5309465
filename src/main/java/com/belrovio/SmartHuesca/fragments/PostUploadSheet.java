/*
 * A bottom sheet where a user writes a post of up to 300 characters, stored under
 * social/usuarios/<uid>/posts in the Realtime Database. onCreateView reserves a new push key for
 * the post and attaches a watcher that shows the remaining characters in the hint and flags
 * overlong text. It also wires the upload button to write fecha and texto to that key and then
 * close the sheet. The uid comes from the "uid" argument, which must be present.
 */
package com.belrovio.SmartHuesca.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gberti.SmartHuesca.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class PostUploadSheet extends BottomSheetDialogFragment {
    private DatabaseReference postsRef;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_subir_post, container, false);



        // push() creates a unique child key when the view is built, so each opening of the sheet
        // writes its post to a fresh node.
        postsRef = FirebaseDatabase.getInstance().getReference().child("social").child("usuarios").child(getArguments().getString("uid")).child("posts").push();

        TextInputLayout tilPost = view.findViewById(R.id.tilSubirPost);
        tilPost.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int maxLength = 300;
                String current = s.toString();
                int currentLength = current.length();
                // The hint shows the characters left: 280 typed gives 300 - 280 = 20, so it ends
                // in "20)". Above the limit the count goes negative (305 gives "-5)") and the
                // error is set.
                tilPost.setHint(getString(R.string.mensaje_parentesis) + (maxLength - currentLength) + ")");
                if(currentLength > maxLength){
                    tilPost.setError(getString(R.string.mensaje_muylargo));
                }else{
                    tilPost.setError(null);
                }
            }
        });

        final ProgressBar progresoPost = view.findViewById(R.id.progresoPost);
        final Button botonSubirPost = view.findViewById(R.id.botonSubirPost);
        botonSubirPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String messageText = tilPost.getEditText().getText().toString();
                // Texts of up to 300 characters are uploaded; longer ones are refused with the
                // too-long error.
                if(messageText.length() <= 300){
                    // The progress bar is shown but the write is not awaited: the toast and
                    // dismissal follow at once, whatever the write's outcome.
                    progresoPost.setVisibility(View.VISIBLE);
                    Map<String, Object> createData = new HashMap<>();
                    // fecha is the device clock in epoch milliseconds at the moment of upload.
                    createData.put("fecha", System.currentTimeMillis());
                    createData.put("texto", messageText);
                    postsRef.setValue(createData);

                    Toast.makeText(getContext(), "Publicación subida correctamente", Toast.LENGTH_SHORT).show();

                    getDialog().dismiss();

                }else{
                    tilPost.setError(getString(R.string.mensaje_muylargo));
                }
            }
        });


        return view;
    }

}
