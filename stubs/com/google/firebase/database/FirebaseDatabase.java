// Stand-in for the Firebase Realtime Database client (com.google.firebase.database).
// The "server" is one in-process JSON tree (Repo); its data is local already, so persistence is a
// no-op. reset() gives tests a fresh tree holding only the seed data.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    final Repo repo = new Repo();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** For tests: drops the tree and every listener; the next getInstance() starts from the seed. */
    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, Repo.path(""));
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(repo, Repo.path(path));
    }

    public void setPersistenceEnabled(boolean enabled) {
    }
}
