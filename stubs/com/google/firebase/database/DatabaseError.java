package com.google.firebase.database;

/**
 * Part of the in-memory replacement for the Firebase Realtime Database (see FirebaseDatabase),
 * which keeps everything in this process and so never fails a read or a write.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
