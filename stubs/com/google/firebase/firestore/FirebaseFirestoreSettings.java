// Stand-in for Cloud Firestore's FirebaseFirestoreSettings and its Builder. The store is in memory,
// so no setting changes anything.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

    private FirebaseFirestoreSettings() {
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder setPersistenceEnabled(boolean value) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
