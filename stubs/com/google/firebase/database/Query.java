// Stand-in for Firebase Realtime Database's Query: orderByChild with startAt/endAt/equalTo and
// limitToFirst, evaluated on the in-memory tree (see Tree).
package com.google.firebase.database;

public class Query {

    final FirebaseDatabase database;
    final String path;
    String orderBy;
    boolean hasStart, hasEnd;
    Object start, end;
    int limit = -1;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(database, path);
        q.orderBy = orderBy;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.start = start;
        q.end = end;
        q.limit = limit;
        return q;
    }

    boolean isFiltered() {
        return orderBy != null || limit >= 0;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /**
     * A second orderBy call replaces the first here; the SDK throws IllegalArgumentException.
     */
    public Query orderByChild(String path) {
        Query q = copy();
        q.orderBy = path;
        return q;
    }

    private Query bound(boolean lower, boolean upper, Object value) {
        Query q = copy();
        if (lower) {
            q.hasStart = true;
            q.start = value;
        }
        if (upper) {
            q.hasEnd = true;
            q.end = value;
        }
        return q;
    }

    public Query startAt(String value) {
        return bound(true, false, value);
    }

    public Query startAt(double value) {
        return bound(true, false, value);
    }

    public Query endAt(String value) {
        return bound(false, true, value);
    }

    public Query equalTo(String value) {
        return bound(true, true, value);
    }

    /**
     * Any limit is taken: 0 selects no children and a negative value sets no limit, whereas the
     * SDK throws IllegalArgumentException for a limit below 1.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    /** Delivers the current data now (on the main looper, after this returns) and again after every change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.tree.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.tree.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.tree.unlisten(this, listener);
    }

    /** Everything is local here, so there is nothing to keep synced. */
    public void keepSynced(boolean keepSynced) {
    }
}
