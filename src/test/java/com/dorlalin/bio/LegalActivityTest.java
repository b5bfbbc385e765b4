/*
 * Checks that the legal screen reads the Constants child named by its "legal" extra and shows that
 * value in its WebView. It also checks that closing the screen takes its listener off Constants.
 * Each test resets the shared database state first.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.StubData;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LegalActivityTest {

    @Test
    public void loadsTheUrlStoredUnderTheLegalExtra() {
        StubData.reset();
        // Seeds the value the screen should load; the assertion compares the WebView's last loaded
        // URL with this exact string.
        FirebaseDatabase.getInstance().getReference("Constants").child("privacyUrl").setValue("http://127.0.0.1/privacy.html");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LegalActivity.class).putExtra("legal", "privacyUrl");
        LegalActivity activity = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();
        // Runs queued main-looper work so the database read is delivered and the page load happens
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1/privacy.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void leavingTheScreenStopsListeningToConstants() {
        StubData.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LegalActivity.class).putExtra("legal", "termsUrl");
        // No termsUrl is seeded, because only the listener count at Constants matters: it must
        // change while the screen is open and return to its first value after destroy.
        Market.assertReleased(Robolectric.buildActivity(LegalActivity.class, intent), "Constants");
    }
}
