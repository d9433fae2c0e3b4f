// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): see Repo.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
