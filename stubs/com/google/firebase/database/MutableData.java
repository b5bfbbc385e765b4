// Stand-in for Firebase's MutableData: the value a transaction reads and replaces.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One whole value, without Firebase's child(), getChildren() or getKey().
 */
public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    @Nullable
    public Object getValue() {
        return Mapper.toPlain(value);
    }

    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        return Mapper.cast(Mapper.fromTree(value, valueType));
    }

    public void setValue(@Nullable Object value) {
        this.value = Mapper.toTree(value);
    }

    Object tree() {
        return value;
    }
}
