// Stand-in for Cloud Firestore's DocumentReference. Writes apply at once; their tasks complete on
// the main looper.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    /** A missing document succeeds too, with exists() false. */
    public Task<DocumentSnapshot> get() {
        final DocumentSnapshot snapshot = firestore.read(path);
        return MainThread.task(() -> snapshot);
    }

    /** Replaces the whole document with the given map. */
    public Task<Void> set(Object data) {
        // Only a Map is accepted here, because write throws otherwise; Firestore's set also takes
        // a plain Java object and stores its properties.
        firestore.write(path, data);
        return MainThread.task(() -> null);
    }

    /** Deletes the document; its sub-collections stay, as in Firestore. */
    public Task<Void> delete() {
        firestore.write(path, null);
        return MainThread.task(() -> null);
    }
}
