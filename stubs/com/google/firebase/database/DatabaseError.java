// Stand-in for Firebase's DatabaseError: the error a listener or write reports (the in-process tree raises only "Permission denied", for FirebaseDatabase.denyStub).
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
