// Stand-in for Cloud Firestore's ListenerRegistration: what addSnapshotListener gives back.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    /** The listener gets no more snapshots. */
    void remove();
}
