// Stand-in for Firebase Realtime Database's entry point: one in-memory database per process (see Tree).
package com.google.firebase.database;

/**
 * setPersistenceEnabled never throws here; the SDK throws once the database is in use.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final Tree tree = new Tree();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** Stand-in only: forgets all data and listeners (a fresh database for the next test or run). */
    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** The data lives in memory only; the flag changes nothing here. */
    public void setPersistenceEnabled(boolean enabled) {
    }
}
