// Stand-in for FirebaseUI Auth's IdpResponse (the sign-in screen's result). No sign-in screen runs
// here, so no result intent ever carries one.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    private IdpResponse() {
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return null;
    }
}
