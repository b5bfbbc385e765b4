// Stand-in support for the Firebase Realtime Database: the one JSON tree of this process, its writes and its listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.StubData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The tree holds Strings, Longs, Doubles, Booleans and key-ordered maps; a write copies the maps
 * along its path, so a snapshot keeps what it was given. Every callback is posted to the main
 * looper, listener events before the completion of the write that raised them.
 */
final class Store {
    /** Firebase's key order: keys that are 32-bit integers first, by value, then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static Object root;
    private static boolean loaded;
    private static final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        boolean started;
        boolean active = true;
        Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private Store() {
    }

    /** Drops the tree and every listener; the data file is read again on the next access. */
    static synchronized void reset() {
        for (Registration r : registrations) r.active = false;
        registrations.clear();
        loaded = false;
        root = null;
    }

    private static Object root() {
        if (!loaded) {
            root = Mapper.toTree(StubData.section("database"));
            loaded = true;
        }
        return root;
    }

    static synchronized Object read(Query query) {
        return query.select(at(root(), query.path));
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /**
     * Applies the writes (absolute path to tree value, null deletes) at once and posts the events they raise;
     * when FirebaseDatabase.denyStub refuses any of their paths, applies none and returns the error.
     */
    static synchronized DatabaseError write(Map<List<String>, Object> writes) {
        for (List<String> path : writes.keySet()) {
            if (FirebaseDatabase.denyStub.test(String.join("/", path))) return new DatabaseError("Permission denied");
        }
        Object tree = root();
        for (Map.Entry<List<String>, Object> e : writes.entrySet()) tree = put(tree, e.getKey(), 0, e.getValue());
        root = tree;
        for (Registration r : new ArrayList<>(registrations)) {
            if (!r.started) continue;
            Object now = r.query.select(at(root, r.query.path));
            if (Objects.equals(now, r.last)) continue;
            r.last = now;
            post(() -> {
                if (r.active) r.listener.onDataChange(new DataSnapshot(r.query.getRef(), now));
            });
        }
        return null;
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        if (node instanceof Map) map.putAll(Mapper.<Map<String, Object>>cast(node));
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    static synchronized void listen(Query query, ValueEventListener listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        post(() -> {
            Object now;
            synchronized (Store.class) {
                if (!r.active) return;
                now = read(query);
                r.last = now;
                r.started = true;
            }
            r.listener.onDataChange(new DataSnapshot(query.getRef(), now));
        });
    }

    static void once(Query query, ValueEventListener listener) {
        post(() -> listener.onDataChange(new DataSnapshot(query.getRef(), read(query))));
    }

    static synchronized void unlisten(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> {
            boolean match = r.listener == listener && r.query.sameAs(query);
            if (match) r.active = false;
            return match;
        });
    }

    /** How many value listeners are attached to queries of this path. */
    static synchronized int listeners(List<String> path) {
        int count = 0;
        for (Registration r : registrations) if (r.query.path.equals(path)) count++;
        return count;
    }

    static void transaction(DatabaseReference ref, Transaction.Handler handler) {
        post(() -> {
            Transaction.Result result = handler.doTransaction(new MutableData(read(ref)));
            DatabaseError error = result.isSuccess() ? write(java.util.Collections.singletonMap(ref.path, result.data.tree())) : null;
            post(() -> handler.onComplete(error, result.isSuccess() && error == null, new DataSnapshot(ref, read(ref))));
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeIf(String::isEmpty);
        return keys;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?[1-9][0-9]{0,9}|0")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }
}
