// Stand-in for Cloud Firestore's entry point. Holds the in-memory store: each collection path
// ("comercios", "comercios/<id>/valoraciones") maps document ids, in id order, to their fields;
// snapshot listeners are kept per collection.
package com.google.firebase.firestore;

import com.google.firebase.MainThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final Map<String, List<EventListener<QuerySnapshot>>> listeners = new HashMap<>();

    private FirebaseFirestore() {
    }

    /**
     * No FirebaseApp is needed here; Firestore's getInstance throws IllegalStateException when the
     * default app is not initialized.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /** Stand-in only: forgets all documents and listeners (a fresh store for the next test or run). */
    public static synchronized void reset() {
        instance = null;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** The data lives in memory only; the settings change nothing here. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    /** The stored form of a value: Long and Double numbers, HashMap and ArrayList copies. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof GeoPoint
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            // Keys are turned into strings here; Firestore throws on a map key that is not a
            // String.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(normalize(item));
            return list;
        }
        // Firestore also stores Date, Timestamp, Blob, DocumentReference and plain Java objects;
        // this stub throws for them.
        throw new IllegalArgumentException("Firestore cannot store a " + value.getClass().getName());
    }

    private static String parent(String documentPath) {
        return documentPath.substring(0, documentPath.lastIndexOf('/'));
    }

    private static String id(String documentPath) {
        return documentPath.substring(documentPath.lastIndexOf('/') + 1);
    }

    @SuppressWarnings("unchecked")
    synchronized DocumentSnapshot read(String documentPath) {
        TreeMap<String, Map<String, Object>> docs = collections.get(parent(documentPath));
        Map<String, Object> data = docs == null ? null : docs.get(id(documentPath));
        return new DocumentSnapshot(this, documentPath, data == null ? null : (Map<String, Object>) normalize(data));
    }

    synchronized QuerySnapshot query(String collectionPath) {
        List<DocumentSnapshot> result = new ArrayList<>();
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        if (docs != null) {
            for (String docId : docs.keySet()) result.add(read(collectionPath + "/" + docId));
        }
        return new QuerySnapshot(result);
    }

    /** Replaces (data) or deletes (null) a document and tells the collection's listeners. */
    @SuppressWarnings("unchecked")
    synchronized void write(String documentPath, Object data) {
        String collectionPath = parent(documentPath);
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        if (data == null) {
            if (docs == null || docs.remove(id(documentPath)) == null) return;
        } else {
            if (!(data instanceof Map)) throw new IllegalArgumentException("A document is written from a Map");
            if (docs == null) collections.put(collectionPath, docs = new TreeMap<>());
            docs.put(id(documentPath), (Map<String, Object>) normalize(data));
        }
        List<EventListener<QuerySnapshot>> list = listeners.get(collectionPath);
        if (list != null) {
            for (EventListener<QuerySnapshot> l : list) deliver(l, collectionPath);
        }
    }

    synchronized ListenerRegistration listen(String collectionPath, EventListener<QuerySnapshot> callback) {
        List<EventListener<QuerySnapshot>> list = listeners.get(collectionPath);
        if (list == null) listeners.put(collectionPath, list = new ArrayList<>());
        list.add(callback);
        deliver(callback, collectionPath);
        final List<EventListener<QuerySnapshot>> registered = list;
        // An event that deliver has already posted still reaches the callback after remove();
        // Firestore mutes a removed listener, so no event arrives after remove().
        return () -> {
            synchronized (this) {
                registered.remove(callback);
            }
        };
    }

    private void deliver(final EventListener<QuerySnapshot> callback, String collectionPath) {
        final QuerySnapshot snapshot = query(collectionPath);
        MainThread.post(() -> callback.onEvent(snapshot, null));
    }
}
