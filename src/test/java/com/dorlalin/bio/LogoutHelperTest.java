/*
 * Signs a test account in, confirms the sign-in took effect once the main looper ran, then checks
 * that LogoutHelper.signOut, given a bare Activity, leaves FirebaseAuth without a current user.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.StubData;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutHelperTest {

    @Test
    public void signsOut() {
        StubData.reset();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("brian@example.com", "brian123");
        // The sign-in completes on the main looper, so the looper is idled before the user is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        new LogoutHelper().signOut(Robolectric.buildActivity(Activity.class).setup().get());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
