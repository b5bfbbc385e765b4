/*
 * Checks the login screen under Robolectric. A correct email and password sign the account in,
 * store this device in its profile and start SearchActivity as a fresh task. Empty fields or a
 * wrong password set an error on the field and leave the user signed out on the same screen.
 * Market supplies the data, the ids and the started intent.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {
    private ActivityLogin login;

    @Before
    public void setUp() {
        Market.reset();
        login = Robolectric.setupActivity(ActivityLogin.class);
    }

    /**
     * Types both fields, taps login and idles, so the asynchronous sign-in callbacks run before
     * the caller asserts.
     */
    private void signIn(String email, String password) {
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        Market.idle();
    }

    @Test
    public void signInRecordsThisDeviceAndGoesHome() {
        signIn("amina@example.com", "amina123");
        assertEquals(Market.AMINA, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(Market.DEVICE, Market.value("profiles/" + Market.AMINA + "/loggedDevice"));
        Intent home = Market.started();
        assertEquals(SearchActivity.class.getName(), home.getComponent().getClassName());
        // The new task clears the back stack, so pressing back cannot return to the login screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        signIn("", "amina123");
        assertNotNull(((EditText) login.findViewById(R.id.loginEmail)).getError());
        signIn("amina@example.com", "");
        assertNotNull(((EditText) login.findViewById(R.id.loginPassword)).getError());
        ((EditText) login.findViewById(R.id.loginPassword)).setError(null);
        signIn("amina@example.com", "wrong");
        assertNotNull(((EditText) login.findViewById(R.id.loginPassword)).getError());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(Market.started());
        assertFalse(login.isFinishing());
    }
}
