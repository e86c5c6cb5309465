// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree.
// Writes apply at once and their tasks complete on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;

import java.security.SecureRandom;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    /** The last segment of the location; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference child(String pathString) {
        // Segments are not checked; the SDK throws DatabaseException for . # $ [ ] in a path.
        String joined = String.join("/", Tree.segments(pathString));
        return new DatabaseReference(database, path.isEmpty() ? joined : path + "/" + joined);
    }

    /** A child with a new key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }

    /**
     * A plain Java object throws IllegalArgumentException here; the SDK writes it through its
     * getters and public fields.
     */
    public Task<Void> setValue(Object value) {
        database.tree.write(path, value);
        return MainThread.task(() -> null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
