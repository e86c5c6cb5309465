/*
 * Lets the signed-in user manage their account and social profile. One click handler serves five
 * buttons: send a password reset email, save the Auth display name, delete the account, copy the
 * Auth photo URL into the form, and save name, nick and photo under "social/usuarios/<uid>" in the
 * Realtime Database. onCreate fills the form from Auth and then from that database node through a
 * persistent listener, so the fields are rewritten whenever the stored profile changes. Saving the
 * profile first queries the nick so that nicks stay unique and longer than two characters.
 */
package com.belrovio.SmartHuesca.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gberti.SmartHuesca.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

// Actividad para permitir al usuario cambiar sus datos básicos de perfil
public class CambiarDatosActivity extends AppCompatActivity implements View.OnClickListener{

    // Variables necesarias
    private FirebaseAuth auth;
    /**
     * Assigned in onCreate; every handler dereferences it, so each assumes a signed-in user.
     */
    private FirebaseUser currentUser;
    private Context context;
    /**
     * These start from the Auth values and are replaced by the stored profile when one exists.
     */
    private String name, email, photoUrl;
    /**
     * Each child key is a uid, and each entry holds "nombre", "nick" and "dirfoto".
     */
    private DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference().child("social").child("usuarios");
    private EditText nameInput;
    private TextInputLayout nameLayout, nickLayout,photoLayout;
    private String uid;
    /**
     * Rebuilt on each save and read later by the asynchronous nick query callback.
     */
    private Map<String, Object> userData;

    //onClick de todos los elementos de la vista, ya que están recogidos por el mismo listener
    @Override
    public void onClick(View view) {
        AlertDialog.Builder dialog;


        switch (view.getId()){
            case R.id.boton_cambiarPW:
                dialog = new AlertDialog.Builder(context);
                // Both confirm dialogs are cancelable and their negative buttons do nothing, so
                // only "yes" acts.
                dialog.setMessage(R.string.string_seguro_cambiarpw);
                dialog.setCancelable(true);
                dialog.setPositiveButton(getString(R.string.string_si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String emailUser = currentUser.getEmail();
                        if (currentUser != null) {
                            // The screen closes only on success; a failure leaves it open with no
                            // message.
                            auth.sendPasswordResetEmail(emailUser).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        Toast.makeText(context, R.string.string_emailenviado, Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            });
                        }
                    }
                });
                dialog.setNegativeButton(getString(R.string.string_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                dialog.create().show();
                break;

            case R.id.boton_ok_todo:
                // Changes only the Auth display name; the database profile is saved separately by
                // socialSubirTodo.
                UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().setDisplayName(nameInput.getText().toString()).build();

                currentUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(context, R.string.string_datos_actualizados, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
                break;

            case R.id.boton_borrarUsuario:

                dialog = new AlertDialog.Builder(context);
                dialog.setMessage(R.string.string_seguro_borrarcuenta);
                dialog.setCancelable(true);
                dialog.setPositiveButton(getString(R.string.string_si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Firebase may reject deletion when the sign-in is not recent; the task
                        // then fails and the screen stays open.
                        currentUser.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Toast.makeText(context, R.string.string_losentimos_cuentaeliminada, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                });
                dialog.setNegativeButton(getString(R.string.string_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.create().show();

                break;

            case R.id.socialAutoFoto:

                if (currentUser.getPhotoUrl()!=null) {
                    // Does nothing when the account has no photo.
                    photoLayout.getEditText().setText(currentUser.getPhotoUrl().toString());
                }
                break;

            case R.id.socialSubirTodo:
                userData=new HashMap<>();
                userData.put("nombre",nameLayout.getEditText().getText().toString());
                // Normalises the nick by trimming, lowercasing and removing "@" and spaces, so "
                // @Juan Perez " becomes "juanperez".
                userData.put("nick",nickLayout.getEditText().getText().toString().trim().toLowerCase().replace("@","").replace(" ",""));

                String url_foto;

                String url_typed = photoLayout.getEditText().getText().toString();

                // Si el usuario no ha puesto dirección, o bien se ha hecho algún error con el dato (o está vacío), cargaremos una por defecto
                if (url_typed.equals(null) || url_typed.equals("null") || url_typed.trim().isEmpty()){
                    // Also covers the text "null", which onCreate's string concatenation produces
                    // for an account without a photo.
                    url_foto = "https://goo.gl/F7Z8Bm";
                } else {
                    url_foto = url_typed;
                }

                userData.put("dirfoto",url_foto);

                // Query para comprobar si existe el alias
                usersRef.orderByChild("nick").equalTo(userData.get("nick").toString().toLowerCase()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Si la captura es nula o ha dado con su propio alias, seguimos...
                        if ((dataSnapshot.getValue()!=null) && !(dataSnapshot.getChildrenCount() == 1 && dataSnapshot.child(currentUser.getUid()).getValue() != null)){
                            nickLayout.setError("Este alias no está disponible");
                        } else {
                            // Length is checked only after the uniqueness query: "ab" is rejected
                            // and "abc" accepted.
                            boolean longitud = userData.get("nick").toString().length()>2;

                            if (longitud) {
                                // setValue replaces the whole node with these three fields, and
                                // the activity finishes without waiting for the write.
                                usersRef.child(currentUser.getUid()).setValue(userData);
                                finish();
                            } else {
                                nickLayout.setError("Usa un alias más largo");
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambiar_datos);
        setTitle(getString(R.string.string_tit_cambiardatos));

        context = this;

        nameInput = findViewById(R.id.editText_nombre);

        Button changePWButton = findViewById(R.id.boton_cambiarPW);
        Button finishButton = findViewById(R.id.boton_ok_todo);
        Button deleteButton = findViewById(R.id.boton_borrarUsuario);

        Button socialSubirTodo = findViewById(R.id.socialSubirTodo);
        Button socialAutoFoto = findViewById(R.id.socialAutoFoto);

        changePWButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        socialSubirTodo.setOnClickListener(this);
        socialAutoFoto.setOnClickListener(this);

        nameLayout = findViewById(R.id.socialNombre);
        nickLayout = findViewById(R.id.socialNickname);
        photoLayout = findViewById(R.id.socialDirFoto);

        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();

        if (currentUser!=null){
            name = currentUser.getDisplayName();
            email = currentUser.getEmail();
            // Concatenation turns a missing photo into the text "null", which the save handler
            // treats as empty.
            photoUrl = currentUser.getPhotoUrl() + "";

            uid = currentUser.getUid();
            nameInput.setText(name);
            // Fires now and on every later change to this node, each time overwriting the form
            // fields, including any unsaved edits.
            usersRef.child(uid).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    String nick = "";
                    // Comprobar si ya existe la instancia del dato; si no es el caso, pedir datos
                    if (dataSnapshot.getValue()!=null){
                        name = (String) dataSnapshot.child("nombre").getValue();
                        nick = (String) dataSnapshot.child("nick").getValue();
                        photoUrl = (String) dataSnapshot.child("dirfoto").getValue();
                    }

                    // Keeps the photo field from showing the text "null" when the stored profile
                    // has no "dirfoto".
                    if (photoUrl == null){
                        photoUrl = "";
                    }

                    nameLayout.getEditText().setText(name);
                    nickLayout.getEditText().setText(nick);
                    photoLayout.getEditText().setText(photoUrl);

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

        }
    }
}
