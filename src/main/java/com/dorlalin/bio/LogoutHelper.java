/*
 * Signs the current Firebase Auth user out through signOut, which calls logoutFirebase only when a
 * user is signed in, so it does nothing otherwise.
 */
package com.dorlalin.bio;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;

public class LogoutHelper {
    private final String TAG=LogoutHelper.class.getSimpleName();


    public void signOut(Activity context) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            logoutFirebase(context.getApplicationContext());
    }


    private static void logoutFirebase(Context applicationContext) {
        FirebaseAuth.getInstance().signOut();
    }
}
