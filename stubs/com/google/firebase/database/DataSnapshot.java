// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): see Repo.
// An immutable copy of the data at a location (or of a query's ordered result).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** A Map for a node, the leaf's value, or null when there is nothing here. */
    public Object getValue() {
        return Repo.copy(value);
    }

    public <T> T getValue(Class<T> type) {
        return Repo.convert(Repo.copy(value), type);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Repo.get(value, Repo.path(path)));
    }

    public boolean hasChild(String path) {
        return Repo.get(value, Repo.path(path)) != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }
}
