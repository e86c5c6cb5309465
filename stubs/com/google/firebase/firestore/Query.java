// Stand-in for Cloud Firestore's Query: here always a whole collection, its documents in id order.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;

public class Query {

    final FirebaseFirestore firestore;
    final String path;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<QuerySnapshot> get() {
        final QuerySnapshot snapshot = firestore.query(path);
        return MainThread.task(() -> snapshot);
    }

    /** Fires now (on the main looper, after this returns) and after every change in the collection. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(path, listener);
    }
}
