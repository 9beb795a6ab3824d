package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Replacement for the Firebase Realtime Database, a server that can't be had here: one tree of
 * values per process, kept in memory. Each node is a map from key to child (sorted by key) or a
 * leaf value (String, Number, Boolean). Listeners hear of every change at, above or under the
 * path they listen to.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Object> root = new TreeMap<>();
    final Map<ValueEventListener, Query> listeners = new LinkedHashMap<>();
    private long lastPushKey;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return new DatabaseReference(this, keys);
    }

    /** A new key, sorting after every key given before. */
    String nextPushKey() {
        return String.format("-%019d", ++lastPushKey);
    }

    Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    void set(List<String> path, Object value) {
        Map<String, Object> parent = root;
        for (String key : path.subList(0, path.size() - 1)) {
            Object child = parent.get(key);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                parent.put(key, child);
            }
            parent = (Map<String, Object>) child;
        }
        parent.put(path.get(path.size() - 1), value);
        for (Map.Entry<ValueEventListener, Query> entry : new ArrayList<>(listeners.entrySet())) {
            List<String> listened = entry.getValue().path;
            int shared = Math.min(listened.size(), path.size());
            if (listened.subList(0, shared).equals(path.subList(0, shared))) {
                entry.getKey().onDataChange(entry.getValue().snapshot());
            }
        }
    }

    void listen(ValueEventListener listener, Query query) {
        listeners.put(listener, query);
        listener.onDataChange(query.snapshot());
    }
}
