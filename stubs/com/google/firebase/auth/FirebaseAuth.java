// Stand-in for Firebase Auth: the accounts of the data file's "auth" section, and the one signed-in user.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.StubData;

import org.json.JSONObject;

import java.util.Iterator;

/** No mail is sent and no token is issued: a sign-in only checks the password against the data file. */
public class FirebaseAuth {
    private static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static JSONObject accounts;
    private static FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: signs out and reads the accounts from the data file again on the next call. */
    public static synchronized void resetStub() {
        accounts = null;
        currentUser = null;
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    @NonNull
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        // An empty email or password only fails the task here, while the real call throws
        // IllegalArgumentException at once.
        String uid = uidOf(email);
        if (uid == null) return failed(NO_USER);
        if (!password.equals(accounts.optJSONObject(uid).optString("password"))) {
            return failed("The password is invalid or the user does not have a password.");
        }
        FirebaseUser user = new FirebaseUser(uid, accounts.optJSONObject(uid).optString("email"));
        TaskCompletionSource<AuthResult> done = new TaskCompletionSource<>();
        post(() -> {
            synchronized (this) {
                currentUser = user;
            }
            done.setResult(() -> user);
        });
        return done.getTask();
    }

    @NonNull
    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return failed("The email address is badly formatted.");
        if (uidOf(email) == null) return failed(NO_USER);
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        post(() -> done.setResult(null));
        return done.getTask();
    }

    private static synchronized String uidOf(String email) {
        if (accounts == null) accounts = StubData.section("auth");
        for (Iterator<String> uids = accounts.keys(); uids.hasNext(); ) {
            String uid = uids.next();
            if (email.trim().equalsIgnoreCase(accounts.optJSONObject(uid).optString("email"))) return uid;
        }
        return null;
    }

    /**
     * Failures carry a plain Exception, while the real tasks fail with FirebaseAuthException
     * subclasses, such as FirebaseAuthInvalidUserException, that carry an error code.
     */
    private static <T> Task<T> failed(String message) {
        TaskCompletionSource<T> done = new TaskCompletionSource<>();
        post(() -> done.setException(new Exception(message)));
        return done.getTask();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
