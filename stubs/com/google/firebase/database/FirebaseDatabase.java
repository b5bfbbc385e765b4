// Stand-in for Firebase's FirebaseDatabase: the entry to the one in-process JSON tree (see Store).
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class FirebaseDatabase {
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
    }
}
