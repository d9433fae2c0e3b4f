// Stand-in for the Firebase Realtime Database client (com.google.firebase.database): see Repo.
// A location plus an order (by key, or by a child's value), bounds on that order and a limit.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final Repo repo;
    final List<String> path;
    private List<String> orderBy;
    private String start;
    private String end;
    private int first;
    private int last;

    Query(Repo repo, List<String> path) {
        this.repo = repo;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(repo, path);
        q.orderBy = orderBy;
        q.start = start;
        q.end = end;
        q.first = first;
        q.last = last;
        return q;
    }

    /**
     * Firebase throws when a second orderBy call is made; here the later call simply replaces the
     * earlier one.
     */
    public Query orderByChild(String child) {
        Query q = copy();
        q.orderBy = Repo.path(child);
        return q;
    }

    public Query startAt(String value) {
        Query q = copy();
        q.start = value;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.end = value;
        return q;
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    /**
     * A limit of 0 or less means no limit here, where Firebase throws IllegalArgumentException;
     * Firebase also throws on a second limit, which is accepted here.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.first = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.last = limit;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(repo, path);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.listen(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.listen(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.unlisten(this, listener);
    }

    /** The query's view of a (copied) location: the value itself, or its children in order. */
    Object result(Object value) {
        if (orderBy == null && start == null && end == null && first == 0 && last == 0) {
            return value;
        }
        if (!(value instanceof Map)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = Repo.compareValues(orderValue(a), orderValue(b));
                return c != 0 ? c : Repo.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries) {
            Object v = orderValue(e);
            if ((start == null || Repo.compareValues(v, start) >= 0) && (end == null || Repo.compareValues(v, end) <= 0)) {
                kept.add(e);
            }
        }
        if (first > 0 && kept.size() > first) {
            kept = kept.subList(0, first);
        }
        if (last > 0 && kept.size() > last) {
            kept = kept.subList(kept.size() - last, kept.size());
        }
        Map<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) {
            children.put(e.getKey(), e.getValue());
        }
        return children.isEmpty() ? null : children;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        // With no orderByChild, the key is what orders and bounds the children; Firebase orders
        // such a query by priority.
        return orderBy == null ? child.getKey() : Repo.get(child.getValue(), orderBy);
    }
}
