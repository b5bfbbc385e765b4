package com.dorlalin.bio.adapter;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

/**
 * The live listeners of a list's rows, one per key. Rows are not recycled, so a rebind gets a new
 * holder: keeping its listener takes off the one kept before under the same key. All of them go
 * when the screen is destroyed, or when the list drops the adapter.
 */
public class RowListeners {
    private final HashMap<String, Query> queries = new HashMap<>();
    private final HashMap<String, ValueEventListener> listeners = new HashMap<>();

    public RowListeners(Activity screen) {
        ((LifecycleOwner) screen).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) removeAll();
        });
    }

    /** Keeps the listener just added to query under key, and takes off the one kept there before. */
    public void keep(String key, Query query, ValueEventListener listener) {
        if (listeners.containsKey(key)) queries.get(key).removeEventListener(listeners.get(key));
        queries.put(key, query);
        listeners.put(key, listener);
    }

    public void removeAll() {
        for (String key : listeners.keySet()) queries.get(key).removeEventListener(listeners.get(key));
        queries.clear();
        listeners.clear();
    }
}
