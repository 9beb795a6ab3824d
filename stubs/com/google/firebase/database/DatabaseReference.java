package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the in-memory replacement for the Firebase Realtime Database (see FirebaseDatabase): a
 * path in the tree.
 */
public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, 0);
    }

    /** A new child under this path, with a key that sorts after all earlier ones. */
    public DatabaseReference push() {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(database.nextPushKey());
        return new DatabaseReference(database, childPath);
    }

    /**
     * Stores the value here, an object as its getters' values, tells the listeners, then the
     * completion listener, with no error.
     */
    public void setValue(Object value, CompletionListener listener) {
        database.set(path, DataSnapshot.toNode(value));
        listener.onComplete(null, this);
    }
}
