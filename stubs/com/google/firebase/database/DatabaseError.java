// Stand-in for Firebase Realtime Database's DatabaseError. The in-memory database never cancels a
// listener, so none is ever made; the type exists for ValueEventListener.onCancelled.
package com.google.firebase.database;

/**
 * No getMessage() or getCode() here, unlike the SDK.
 */
public class DatabaseError {

    private DatabaseError() {
    }
}
