// Stand-in for Firebase's Transaction: the handler a transaction runs and the result it returns.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Transaction {
    public interface Handler {
        @NonNull
        Result doTransaction(@NonNull MutableData currentData);

        void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData);
    }

    public static class Result {
        private final boolean success;
        final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    private Transaction() {
    }

    @NonNull
    public static Result success(@NonNull MutableData resultData) {
        return new Result(true, resultData);
    }

    @NonNull
    public static Result abort() {
        return new Result(false, null);
    }
}
