// Stand-in for Firebase Auth's AuthResult, the result of a sign-in or sign-up task.
package com.google.firebase.auth;

/**
 * No getUser() here, unlike the SDK's AuthResult interface.
 */
public class AuthResult {

    AuthResult() {
    }
}
