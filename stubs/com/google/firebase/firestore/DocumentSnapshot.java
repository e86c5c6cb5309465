// Stand-in for Cloud Firestore's DocumentSnapshot: a copy of one document's fields as read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final FirebaseFirestore firestore;
    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    /** All fields (maps as HashMap, arrays as ArrayList), or null for a missing document. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) FirebaseFirestore.normalize(data);
    }

    public Object get(String field) {
        // A dotted name is looked up here as one key; Firestore reads a name like a.b as field b
        // inside map a.
        return data == null ? null : FirebaseFirestore.normalize(data.get(field));
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Double getDouble(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.doubleValue();
    }

    public Long getLong(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.longValue();
    }

    public GeoPoint getGeoPoint(String field) {
        return typed(field, GeoPoint.class);
    }
}
