// Stand-in for Firebase's DataSnapshot: an unchanging copy of one node of the tree, or of a query's result.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

    public boolean exists() {
        return value != null;
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        return new DataSnapshot(ref.child(path), Store.at(value, Store.split(path)));
    }

    public boolean hasChild(@NonNull String path) {
        return child(path).exists();
    }

    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** A String, Long, Double, Boolean or Map (of these), or null. */
    @Nullable
    public Object getValue() {
        // A node with children always comes back as a HashMap here, even when its keys are 0, 1,
        // 2; Firebase returns such array-like nodes as a List.
        return Mapper.toPlain(value);
    }

    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        return Mapper.cast(Mapper.fromTree(value, valueType));
    }

    @Nullable
    public String getKey() {
        return ref.getKey();
    }

    @NonNull
    public DatabaseReference getRef() {
        return ref;
    }

    @NonNull
    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
