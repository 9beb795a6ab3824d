package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the in-memory replacement for the Firebase Realtime Database (see FirebaseDatabase): a
 * value read from the tree. An object is stored as a node holding its getters' values, and read
 * back through its no-argument constructor, each child setting the field of its name.
 */
public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) {
                children.add(new DataSnapshot(child));
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> type) {
        if (!(value instanceof Map)) {
            return type.cast(value);
        }
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                // A key with no field of that name, or only an inherited one, throws here; the
                // Firebase SDK also looks for setters and, for an unknown property, logs a warning
                // and goes on.
                Field field = type.getDeclaredField((String) child.getKey());
                field.setAccessible(true);
                field.set(object, child.getValue());
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + type.getName() + " back", e);
        }
    }

    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> node = new TreeMap<>();
        try {
            for (Method getter : value.getClass().getMethods()) {
                String name = getter.getName();
                if (name.startsWith("get") && name.length() > 3 && getter.getParameterCount() == 0
                        && !name.equals("getClass")) {
                    Object child = toNode(getter.invoke(value));
                    if (child != null) {
                        node.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), child);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot store " + value.getClass().getName(), e);
        }
        return node;
    }
}
