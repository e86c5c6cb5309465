/*
 * Signs a user in or registers a new account with Firebase email and password auth, reading both
 * values from two text input layouts, and closes the host activity once either auth task succeeds.
 * Sign-in passes the field text straight to Firebase. Sign-up first checks the email and password
 * locally and marks each failing field with an error. Neither task has a failure listener, so a
 * rejected attempt leaves the screen as it was.
 */
package com.belrovio.SmartHuesca.fragments2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.gberti.SmartHuesca.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class LoginFragment extends Fragment {

    /**
     * Obtained once when the fragment is constructed and shared by both click handlers below.
     */
    private FirebaseAuth auth = FirebaseAuth.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_mail, container, false);
        final TextInputLayout mailLayout, passwordLayout;
        mailLayout = v.findViewById(R.id.tilMail);
        passwordLayout = v.findViewById(R.id.tilPassword);
        MaterialButton loginButton, signupButton;
        loginButton = v.findViewById(R.id.btnLogin);
        signupButton = v.findViewById(R.id.btnSignup);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Any exception thrown while reading the fields or starting the sign-in is
                // swallowed, so nothing on screen changes.
                try {
                    Task<AuthResult> login = auth.signInWithEmailAndPassword(mailLayout.getEditText().getText().toString(),
                            passwordLayout.getEditText().getText().toString());
                    login.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            // Success closes the whole host activity, not just this fragment;
                            // getActivity() is null if the fragment has been detached by the time
                            // the task completes.
                            getActivity().finish();
                        }
                    });
                } catch (Exception e) {

                }

            }
        });
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String emailAd = mailLayout.getEditText().getText().toString();
                String password = passwordLayout.getEditText().getText().toString();
                boolean validInput = true;

                if ((emailAd.contains("@") && emailAd.contains(".")) && (emailAd.length() > 8)) {
                    validInput = true;
                } else {
                    mailLayout.setError(getString(R.string.email_novalido));
                    validInput = false;
                }

                // Passwords of 5 characters or fewer are rejected, so "12345" fails and "123456"
                // passes; this check runs even when the email failed, so both errors can show at
                // once.
                if (password.length() <= 5) {
                    passwordLayout.setError(getString(R.string.pw_novalida));
                    validInput = false;
                }
                // The account is only created when both checks passed.
                if (validInput) {
                    Task<AuthResult> signup = auth.createUserWithEmailAndPassword(emailAd, password);
                    signup.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            getActivity().finish();
                        }
                    });

                }


            }
        });


        return v;
    }
}
