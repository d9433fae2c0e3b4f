// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): see Repo.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(repo, Repo.concat(this.path, Repo.path(path)));
    }

    /** A child with a new unique key that sorts after every earlier one; nothing is written. */
    public DatabaseReference push() {
        return child(repo.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return repo.write(this, Collections.singletonMap("", value), null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        repo.write(this, update, listener);
    }
}
