// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): see Repo.
// The local tree never fails a read or write, so nothing creates one; listeners still take it.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
