// Stand-in for Firebase Auth's FirebaseUser: one account of the in-memory sign-in service.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;

import java.util.Locale;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    final String password;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public synchronized String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public synchronized Uri getPhotoUrl() {
        return photoUrl;
    }

    /** No verification mail is ever sent here, so no address is verified. */
    public boolean isEmailVerified() {
        return false;
    }

    public Task<Void> updateProfile(final UserProfileChangeRequest request) {
        return MainThread.task(() -> {
            synchronized (this) {
                if (request.displayNameSet) displayName = request.displayName;
                if (request.photoUriSet) photoUrl = request.photoUri;
            }
            return null;
        });
    }

    /** Removes the account and, if it is signed in, signs it out. */
    public Task<Void> delete() {
        // Never fails here; the SDK may fail with FirebaseAuthRecentLoginRequiredException when
        // the user signed in too long ago.
        return MainThread.task(() -> {
            synchronized (auth) {
                auth.accounts.remove(email.toLowerCase(Locale.ROOT));
                if (auth.currentUser == this) auth.currentUser = null;
            }
            return null;
        });
    }
}
