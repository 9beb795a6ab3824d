package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the in-memory replacement for the Firebase Realtime Database (see FirebaseDatabase):
 * the children under a path, by key or by one child's value (ties by key), optionally only the
 * last ones.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, limit);
    }

    /** Tells the listener the current value at once, and again after each change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(listener, this);
        return listener;
    }

    /** Tells the listener of no more changes. */
    public void removeEventListener(ValueEventListener listener) {
        database.listeners.remove(listener);
    }

    DataSnapshot snapshot() {
        Object value = database.get(path);
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            List<Map.Entry<String, Object>> children =
                    new ArrayList<>(((Map<String, Object>) value).entrySet());
            if (orderByChild != null) {
                // The map is sorted by key already, and the sort is stable, so ties stay by key.
                Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                    @Override
                    public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                        return compareValues(childValue(a.getValue()), childValue(b.getValue()));
                    }
                });
            }
            if (limitToLast > 0 && children.size() > limitToLast) {
                children = children.subList(children.size() - limitToLast, children.size());
            }
            Map<String, Object> ordered = new LinkedHashMap<>();
            for (Map.Entry<String, Object> child : children) {
                ordered.put(child.getKey(), child.getValue());
            }
            value = ordered;
        }
        return new DataSnapshot(value);
    }

    private Object childValue(Object node) {
        return node instanceof Map ? ((Map<?, ?>) node).get(orderByChild) : null;
    }

    /** Missing values first, then false, true, numbers, text, and nodes with children last. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null || a instanceof Map) {
            return rank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        return value instanceof String ? 3 : 4;
    }
}
