// Stand-in for Firebase's DatabaseReference: reads and writes one path of the in-process tree.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static final int[] lastPushTail = new int[12];

    public interface CompletionListener {
        void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path, null, null);
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        List<String> child = new ArrayList<>(path);
        child.addAll(Store.split(pathString));
        return new DatabaseReference(child);
    }

    /** A child under a new key: the time in 8 characters, then 12 that count up within one millisecond. */
    @NonNull
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (DatabaseReference.class) {
            long now = Math.max(System.currentTimeMillis(), lastPushTime);
            if (now == lastPushTime) {
                int i = lastPushTail.length - 1;
                while (i >= 0 && lastPushTail[i] == 63) lastPushTail[i--] = 0;
                if (i >= 0) lastPushTail[i]++;
            } else {
                for (int i = 0; i < lastPushTail.length; i++) lastPushTail[i] = random.nextInt(64);
            }
            lastPushTime = now;
            for (int i = 7; i >= 0; i--, now >>>= 6) key.insert(0, PUSH_CHARS.charAt((int) (now & 63)));
            for (int digit : lastPushTail) key.append(PUSH_CHARS.charAt(digit));
        }
        return child(key.toString());
    }

    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        return write(Collections.singletonMap(path, Mapper.toTree(value)), null);
    }

    public void setValue(@Nullable Object value, @Nullable CompletionListener listener) {
        write(Collections.singletonMap(path, Mapper.toTree(value)), listener);
    }

    /** Each key is a path below this one; all of them are written at once. */
    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        // No check here on keys that overlap, such as "a" and "a/b"; Firebase rejects such an
        // update with a DatabaseException.
        for (Map.Entry<String, Object> e : update.entrySet()) writes.put(child(e.getKey()).path, Mapper.toTree(e.getValue()));
        return write(writes, null);
    }

    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(@Nullable CompletionListener listener) {
        setValue(null, listener);
    }

    public void runTransaction(@NonNull Transaction.Handler handler) {
        Store.transaction(this, handler);
    }

    private Task<Void> write(Map<List<String>, Object> writes, CompletionListener listener) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        // A refused write here leaves the tree untouched and raises no events; Firebase applies a
        // write locally and fires listeners at once, then reverts it when the server denies it.
        DatabaseError error = Store.write(writes);
        Store.post(() -> {
            if (error == null) done.setResult(null);
            else done.setException(error.toException());
            if (listener != null) listener.onComplete(error, this);
        });
        return done.getTask();
    }
}
