// Stand-in for Firebase's Query: a path with an optional order (by a child or by key) and equalTo filter.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    private static final String BY_KEY = "$key";

    final List<String> path;
    private final String orderBy;
    private final Object equal;

    Query(List<String> path, String orderBy, Object equal) {
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
    }

    @NonNull
    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    @NonNull
    public Query orderByChild(@NonNull String path) {
        // A second orderBy call just replaces the first here; Firebase throws when orderBy methods
        // are combined.
        return new Query(this.path, path, equal);
    }

    @NonNull
    public Query orderByKey() {
        return new Query(path, BY_KEY, equal);
    }

    @NonNull
    public Query equalTo(String value) {
        // Calling equalTo again replaces the value here; Firebase throws when a start point is
        // already set.
        return new Query(path, orderBy, value);
    }

    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        Store.listen(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        Store.once(this, listener);
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        Store.unlisten(this, listener);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy) && Objects.equals(equal, other.equal);
    }

    /** The node at this path, its children ordered and filtered when an order is set. */
    Object select(Object node) {
        if (orderBy == null || !(node instanceof Map)) return orderBy == null || equal == null ? node : null;
        List<Map.Entry<String, Object>> children = new ArrayList<>(Mapper.<Map<String, Object>>cast(node).entrySet());
        if (!orderBy.equals(BY_KEY)) {
            List<String> child = Store.split(orderBy);
            children.sort(Comparator.comparing((Map.Entry<String, Object> e) -> Store.at(e.getValue(), child), Query::compareValues)
                    .thenComparing(Map.Entry::getKey, Store.KEYS));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            Object key = orderBy.equals(BY_KEY) ? e.getKey() : Store.at(e.getValue(), Store.split(orderBy));
            if (equal == null || equal.equals(key)) result.put(e.getKey(), e.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    /** Firebase's order of child values: missing, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0) return byRank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && !(a instanceof Map)) return Mapper.<Comparable<Object>>cast(a).compareTo(b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
