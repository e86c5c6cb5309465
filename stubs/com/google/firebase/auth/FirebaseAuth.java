// Stand-in for Firebase Auth (the sign-in service): email and password accounts kept in memory.
// Every call's task completes on the main looper, after the call returns; the account change
// happens then.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseAuth instance;

    /** Accounts by lower-cased email. */
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<String> passwordResetEmails = new ArrayList<>();
    FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Stand-in only: forgets all accounts and signs out (a fresh service for the next test or run). */
    public static synchronized void reset() {
        instance = null;
    }

    /** Stand-in only: the addresses a password-reset mail was sent to, oldest first. */
    public synchronized List<String> getSentPasswordResetEmails() {
        return new ArrayList<>(passwordResetEmails);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static String checked(String value, String what) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Given " + what + " is empty or null");
        return value;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        final String mail = checked(email, "email"), pass = checked(password, "password");
        return MainThread.task(() -> {
            synchronized (this) {
                FirebaseUser user = accounts.get(mail.toLowerCase(Locale.ROOT));
                // Plain Exception here and in sendPasswordResetEmail; the SDK fails with
                // FirebaseAuthInvalidUserException for an unknown email and
                // FirebaseAuthInvalidCredentialsException for a wrong password.
                if (user == null) throw new Exception("There is no user record corresponding to this identifier.");
                if (!user.password.equals(pass)) throw new Exception("The password is invalid.");
                currentUser = user;
                return new AuthResult();
            }
        });
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        final String mail = checked(email, "email"), pass = checked(password, "password");
        return MainThread.task(() -> {
            synchronized (this) {
                String key = mail.toLowerCase(Locale.ROOT);
                // Plain Exception for each failure below; the SDK uses
                // FirebaseAuthInvalidCredentialsException, FirebaseAuthWeakPasswordException and
                // FirebaseAuthUserCollisionException for these cases, which callers may test for.
                if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Exception("The email address is badly formatted.");
                if (pass.length() < 6) throw new Exception("The given password is invalid. Password should be at least 6 characters");
                if (accounts.containsKey(key)) throw new Exception("The email address is already in use by another account.");
                StringBuilder uid = new StringBuilder();
                for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
                FirebaseUser user = new FirebaseUser(this, uid.toString(), mail, pass);
                accounts.put(key, user);
                currentUser = user;
                return new AuthResult();
            }
        });
    }

    /** Records the mail; fails for an address without an account. */
    public Task<Void> sendPasswordResetEmail(String email) {
        final String mail = checked(email, "email");
        return MainThread.task(() -> {
            synchronized (this) {
                if (!accounts.containsKey(mail.toLowerCase(Locale.ROOT))) {
                    throw new Exception("There is no user record corresponding to this identifier.");
                }
                passwordResetEmails.add(mail);
                return null;
            }
        });
    }
}
