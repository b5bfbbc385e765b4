// Stand-in for Firebase's FirebaseDatabase: the entry to the one in-process JSON tree (see Store).
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.function.Predicate;

public class FirebaseDatabase {
    /**
     * Stand-in only: the paths ("Cart/uid/item") whose writes the database's rules refuse, with "Permission denied".
     * Nothing sets it but a test; resetStub() puts it back to refusing none.
     */
    public static Predicate<String> denyStub = path -> false;

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    @NonNull
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<>());
    }

    @NonNull
    public DatabaseReference getReference(@NonNull String path) {
        return new DatabaseReference(Store.split(path));
    }

    /** Stand-in only: drops the tree and every listener; the next access reads the data file again. */
    public static void resetStub() {
        Store.reset();
        denyStub = path -> false;
    }

    /** Stand-in only: how many value listeners are attached to queries of this path ("Cart/uid"). */
    public static int listenersStub(@NonNull String path) {
        return Store.listeners(Store.split(path));
    }
}
