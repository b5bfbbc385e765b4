/*
 * Robolectric tests for the password reset screen. Each test types an address into the email
 * field, presses reset and runs the main looper so the reset call's callback fires. The tests then
 * check the field error, the toast and whether the screen finished, for an empty, a known and an
 * unknown address.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.StubData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {
    private ResetPasswordActivity activity;

    @Before
    public void setUp() {
        // Stub Firebase data is reset so every test starts with the same known users.
        StubData.reset();
        activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
    }

    private void submit(String email) {
        ((EditText) activity.findViewById(R.id.submit_email)).setText(email);
        activity.findViewById(R.id.ResetBtn).performClick();
        // The reset result arrives as a posted callback, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyEmailIsRefusedOnTheField() {
        submit("");
        // An empty address is refused on the field itself, and the screen stays open.
        assertEquals("Enter a Valid Email", ((EditText) activity.findViewById(R.id.submit_email)).getError().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void knownEmailSendsTheResetAndCloses() {
        submit("amina@example.com");
        // A known address shows the confirmation toast and closes the screen.
        assertEquals("Now Check Your Email to Reset Password", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownEmailShowsTheFailure() {
        submit("nobody@example.com");
        // For an unknown address, the toast shows the failure message and the screen stays open.
        assertEquals("There is no user record corresponding to this identifier. The user may have been deleted.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
