// Stand-in for the Realtime Database server and its local cache: one in-memory JSON tree with the
// value listeners registered on it. Used only by the classes of this package.
package com.google.firebase.database;

import com.google.firebase.MainThread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Keeps the whole database as nested TreeMaps in key order, guarded by this object's lock. A write
 * normalizes the value, replaces or removes the node at its path and prunes parents left empty. It
 * then re-evaluates each registered listener whose path equals, contains or lies inside the
 * written path, and posts a snapshot to the main looper only if the result differs from the last
 * one that listener got. Deleting under a parent that does not exist returns without notifying
 * anyone. listen always posts the first result, and a one-off listen is never registered. A
 * listener removed before its post runs gets nothing.
 */
final class Tree {

    private static final Pattern INT_KEY = Pattern.compile("-?(0|[1-9][0-9]{0,9})");

    /** The database's key order: keys that are 32-bit integers first, in numeric order, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private final TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object lastResult;
        boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    static Long intKey(String key) {
        if (!INT_KEY.matcher(key).matches() || key.equals("-0")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? value : null;
    }

    static List<String> segments(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }

    /** The stored form of a value written by the app: Long or Double numbers, sorted maps, no empty nodes; null for nothing. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            return d == Math.floor(d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE ? (Object) (long) d : (Object) d;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
        } else {
            // Unlike the Firebase SDK, which maps a custom object's getters and public fields into
            // a tree, this stub throws for any value that is not null, a string, a boolean, a
            // number, a map or a list.
            throw new IllegalArgumentException("The database cannot store a " + value.getClass().getName());
        }
        return map.isEmpty() ? null : map;
    }

    /** A stored node as getValue() gives it: HashMap, ArrayList for 0..n keys, Long, Double, String, Boolean. */
    static Object export(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        long maxKey = -1;
        boolean allInts = true;
        for (Object key : map.keySet()) {
            Long i = intKey((String) key);
            if (i == null || i < 0) {
                allInts = false;
                break;
            }
            maxKey = Math.max(maxKey, i);
        }
        if (allInts && maxKey < 2L * map.size()) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i <= maxKey; i++) list.add(export(map.get(String.valueOf(i))));
            return list;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) result.put((String) e.getKey(), export(e.getValue()));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> result = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) result.put(e.getKey(), copy(e.getValue()));
        return result;
    }

    @SuppressWarnings("unchecked")
    static Object lookup(Object node, List<String> path) {
        for (String part : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(part);
        }
        return node;
    }

    /** A copy of the node at path, or null when nothing is stored there. */
    synchronized Object read(String path) {
        return copy(lookup(root, segments(path)));
    }

    @SuppressWarnings("unchecked")
    void write(String path, Object value) {
        Object node = normalize(value);
        List<String> parts = segments(path);
        synchronized (this) {
            if (parts.isEmpty()) {
                root.clear();
                if (node instanceof Map) root.putAll((Map<String, Object>) node);
            } else {
                List<Map<String, Object>> chain = new ArrayList<>();
                Map<String, Object> current = root;
                for (int i = 0; i < parts.size() - 1; i++) {
                    chain.add(current);
                    Object next = current.get(parts.get(i));
                    if (!(next instanceof Map)) {
                        if (node == null) return;
                        next = new TreeMap<String, Object>(KEY_ORDER);
                        current.put(parts.get(i), next);
                    }
                    current = (Map<String, Object>) next;
                }
                String last = parts.get(parts.size() - 1);
                if (node == null) current.remove(last); else current.put(last, node);
                // A node left without children no longer exists.
                for (int i = chain.size() - 1; i >= 0 && current.isEmpty(); i--) {
                    chain.get(i).remove(parts.get(i));
                    current = chain.get(i);
                }
            }
            for (Registration r : new ArrayList<>(registrations)) {
                String at = r.query.path;
                if (related(at, String.join("/", parts))) deliver(r, false);
            }
        }
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /** The children of the query's location that it selects, in query order; null when there are none. */
    @SuppressWarnings("unchecked")
    private Object evaluate(Query query) {
        Object node = read(query.path);
        if (!query.isFiltered() || !(node instanceof Map)) return node;
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (query.orderBy != null) {
            final List<String> childPath = segments(query.orderBy);
            children.sort((x, y) -> compareValues(lookup(x.getValue(), childPath), lookup(y.getValue(), childPath)));
            Iterator<Map.Entry<String, Object>> it = children.iterator();
            while (it.hasNext()) {
                Object v = lookup(it.next().getValue(), childPath);
                if ((query.hasStart && compareValues(v, query.start) < 0) || (query.hasEnd && compareValues(v, query.end) > 0)) {
                    it.remove();
                }
            }
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            if (result.size() == query.limit) break;
            result.put(e.getKey(), e.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    /** The database's value order: null, false, true, numbers, strings, then maps. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener);
        if (!once) registrations.add(r);
        deliver(r, true);
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration r = it.next();
            if (r.listener == listener && r.query.path.equals(query.path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    /** Posts the query's current result to the listener, unless it is the same as the last one delivered. */
    private void deliver(final Registration r, boolean first) {
        final Object result = evaluate(r.query);
        Object signature = result instanceof Map ? new ArrayList<>(((Map<?, ?>) result).entrySet()) : result;
        if (!first && Objects.equals(signature, r.lastResult)) return;
        r.lastResult = signature;
        MainThread.post(() -> {
            if (r.active) r.listener.onDataChange(new DataSnapshot(r.query.getRef(), result));
        });
    }
}
