// Stand-in for Firebase Realtime Database's ValueEventListener (implemented by the app).
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
