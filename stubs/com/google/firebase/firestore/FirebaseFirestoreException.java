// Stand-in for Cloud Firestore's FirebaseFirestoreException. The in-memory store never fails a
// listener, so none is ever made; the type exists for EventListener.onEvent.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    /**
     * There is no public constructor or getCode() here, unlike Firestore's class.
     */
    private FirebaseFirestoreException(String message) {
        super(message);
    }
}
