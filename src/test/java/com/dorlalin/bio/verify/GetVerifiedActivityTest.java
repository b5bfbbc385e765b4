/*
 * Drives GetVerifiedActivity, the account verification checkout, for a user signed in through
 * Selling, with stub servers. It checks what a payment does to the user's profile and to the
 * VerificationPayments record. The M-Pesa path fills the phone form and then advances the main
 * looper past the first status check. The card path starts RavePayActivity and feeds its result
 * back to the screen. Only when MpesaStatus.paid approves does the profile become Verified,
 * followed by a notification record, a push to the admin token and removal of the Tokens listener.
 */
package com.dorlalin.bio.verify;

import static com.dorlalin.bio.Selling.AMINA;
import static com.dorlalin.bio.Selling.idle;
import static com.dorlalin.bio.Selling.value;
import static com.dorlalin.bio.Selling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorlalin.bio.LegalActivity;
import com.dorlalin.bio.R;
import com.dorlalin.bio.Selling;
import com.dorlalin.bio.UriaKuri;
import com.flutterwave.raveandroid.RavePayActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import stubserver.MpesaStatus;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class GetVerifiedActivityTest {
    private GetVerifiedActivity screen;

    @Before
    public void setUp() throws Exception {
        Selling.signInAmina();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private void open() {
        screen = Robolectric.buildActivity(GetVerifiedActivity.class).setup().get();
        idle();
    }

    /** Checks out by M-Pesa and waits out the first status check. */
    private void payByMpesa() {
        open();
        screen.findViewById(R.id.checkout).performClick();
        idle();
        ((TextView) screen.findViewById(R.id.phoneEditText)).setText("0712000001");
        screen.findViewById(R.id.checkOutBtn).performClick();
        idle();
        // Advancing 11 seconds of looper time means a status check scheduled within that span has
        // run by the time this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void theTermsOpenLegal() {
        open();
        screen.findViewById(R.id.textTerms).performClick();
        Intent legal = shadowOf(screen).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), legal.getComponent().getClassName());
        // The legal extra "termsUrl" selects which document LegalActivity shows.
        assertEquals("termsUrl", legal.getStringExtra("legal"));
    }

    @Test
    public void anMpesaPaymentStaysUnpaid() {
        payByMpesa();
        // The checkout button staying visible shows the screen did not treat the payment as made.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.checkout).getVisibility());
        assertEquals("Active", value("profiles/" + AMINA + "/userActive"));
        assertNull(value("VerificationPayments/" + AMINA));
    }

    @Test
    public void flutterwaveReturnsCancelled() {
        // Setting the method to Card before opening sends checkout to RavePayActivity instead of
        // the phone form.
        FirebaseDatabase.getInstance().getReference("PriceData/paymentMethod").setValue("Card");
        open();
        screen.findViewById(R.id.checkout).performClick();
        idle();
        Intent pay = shadowOf(screen).getNextStartedActivityForResult().intent;
        // RavePayActivity is built from the very intent the screen started, and the result it set
        // with no input is fed back to the screen.
        ActivityController<RavePayActivity> rave = Robolectric.buildActivity(RavePayActivity.class, pay).setup();
        shadowOf(screen).receiveResult(pay, shadowOf(rave.get()).getResultCode(), shadowOf(rave.get()).getResultIntent());
        idle();
        assertEquals(RavePayActivity.RESULT_CANCELLED, shadowOf(rave.get()).getResultCode());
        assertEquals("Active", value("profiles/" + AMINA + "/userActive"));
        assertNull(value("VerificationPayments/" + AMINA));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPaidPaymentMarksTheAccountVerifiedAndNotifiesTheAdmin() throws Exception {
        // Every checkout id reports as paid.
        MpesaStatus.paid = id -> true;
        payByMpesa();
        // The extra idle lets the writes that follow a confirmed payment finish.
        idle();
        assertEquals("Verified", value("profiles/" + AMINA + "/userActive"));
        assertEquals("Yes", ((Map<String, Object>) value("VerificationPayments/" + AMINA)).get("paid"));
        assertEquals(UriaKuri.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, ((Map<?, ?>) value("Notifications/LyRxMpqhH8SuKcZNrV9ewRxgkmk2")).size());
        // The push arrives asynchronously, so it is polled with waitFor rather than asserted at
        // once.
        waitFor(() -> StubServers.pushes().stream().anyMatch(p -> p.contains("admin-coins-token")));
        // No listener is left attached on Tokens once the push has gone.
        assertEquals(0, FirebaseDatabase.listenersStub("Tokens"));
    }
}
