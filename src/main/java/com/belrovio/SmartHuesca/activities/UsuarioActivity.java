package com.belrovio.SmartHuesca.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.belrovio.SmartHuesca.fragments2.AccountFragment;
import com.belrovio.SmartHuesca.fragments2.LoginFragment;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.gberti.SmartHuesca.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.util.Arrays;
import java.util.List;

/**
 * Shows the account screen when a Firebase user is signed in. Otherwise it opens the FirebaseUI
 * sign-in flow, and falls back to the in-app LoginFragment if that flow cannot be started.
 */
public class UsuarioActivity extends AppCompatActivity {

    //UI
    private AccountFragment accountFragment = new AccountFragment();
    private FragmentManager fragmentManager;

    //Variables en general
    private FirebaseAuth auth;
    /**
     * Set once the sign-in screen is started, so coming back from it without an account leaves
     * the user area as it is instead of starting it again; a signed-in start clears it.
     */
    private boolean signInStarted;
    /**
     * Providers are offered in this order: email, Google, Facebook, Twitter.
     */
    private List<AuthUI.IdpConfig> authProviders = Arrays.asList(
            new AuthUI.IdpConfig.EmailBuilder().build(),
            new AuthUI.IdpConfig.GoogleBuilder().build(),
            new AuthUI.IdpConfig.FacebookBuilder().build(),
            new AuthUI.IdpConfig.TwitterBuilder().build()
    );

    @Override
    public void onStart() {
        // This runs after onCreate, so auth and fragmentManager are already set.
        super.onStart();

        //Crear fragmento de login o de cuenta en función de si hay usuario o no
        if (auth.getCurrentUser() != null) {
            //El usuario ya está conectado.
            signInStarted = false;
            fragmentManager.beginTransaction().replace(R.id.espacioUsuario, accountFragment).commit();
        } else if (!signInStarted) {
            //Mostrar login de FirebaseUI
            try {
                // Request code 123 must match the check in onActivityResult.
                startActivityForResult(
                        AuthUI.getInstance().createSignInIntentBuilder()
                                .setPrivacyPolicyUrl("https://city-guide.example/privacidad")
                                .setAvailableProviders(authProviders)
                                .setIsSmartLockEnabled(true)
                                .setLogo(R.drawable.ic_launcher)
                                .build(),
                        123);
                signInStarted = true;
            } catch (Exception e) {
                // Any exception while building or starting the sign-in intent leads to the local
                // login fragment.
                e.printStackTrace();
                fragmentManager.beginTransaction().replace(R.id.espacioUsuario, new LoginFragment()).commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the sign-in request are handled here.
        if (requestCode == 123 /*RC_SIGN_IN*/) {
            IdpResponse.fromResultIntent(data);
            // On cancel or error nothing is added, so the user area stays empty.
            if (resultCode == RESULT_OK) {
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                if (firebaseUser != null) {
                    // This is non-null only when a Google account has signed in on this device.
                    // Email, Facebook and Twitter sign-ins skip the profile update.
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this); //Attempt to get the signed in account
                    if (account != null) {
                        // The profile update is started but not awaited, and the account fragment
                        // is added straight after it.
                        firebaseUser.updateProfile(new UserProfileChangeRequest.Builder().setPhotoUri(account.getPhotoUrl()).build());
                    }
                    fragmentManager.beginTransaction().replace(R.id.espacioUsuario, accountFragment).commit();
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuario);

        setTitle(getString(R.string.string_controlcuenta));
        //Obtener manejadores de elementos importantes
        fragmentManager = getSupportFragmentManager();
        // Both handles must be set here, because onStart uses them.
        auth = FirebaseAuth.getInstance();
    }
}
