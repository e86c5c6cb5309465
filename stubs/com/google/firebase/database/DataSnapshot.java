// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of a location's data
// (or of a query's result, its children in query order).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Only the untyped getValue() is offered; the SDK's DataSnapshot also has exists(), hasChild() and
 * getValue(Class), which maps the data onto a given class.
 */
public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    /** As the SDK gives it: HashMap, ArrayList for keys 0..n, Long for whole numbers, Double, String, Boolean; null when absent. */
    public Object getValue() {
        return Tree.export(node);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Tree.lookup(node, Tree.segments(path)));
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        if (!(node instanceof Map)) return Collections.emptyList();
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        }
        return children;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
