/*
 * Runs Lipa's checkout and payment check against stubbed Firebase data and stub servers, with a
 * NoticeActivity as host. checkout opens Lipa's checkout dialog, types a phone number and presses
 * the positive button, which leaves a payment record under RECORD. confirm then runs
 * checkPayments, whose outcome depends on whether MpesaStatus.paid accepts the stored checkout id.
 * read fetches a database value synchronously by idling the main looper after adding a
 * single-value listener.
 */
package com.dorlalin.bio.mbia_nguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.dorlalin.bio.NoticeActivity;
import com.google.firebase.StubData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.MpesaStatus;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LipaTest {
    /**
     * The path follows the package and product passed to Lipa, and its last segment is the
     * ANDROID_ID set in setUp.
     */
    private static final String RECORD = "Payments/WholePackage/AllVideos/device-1";
    private Activity activity;
    private TextView label;
    private CardView payBtn;

    @Before
    public void setUp() throws Exception {
        // Clears stored data so no record carries over from an earlier test.
        StubData.reset();
        StubServers.start();
        activity = Robolectric.setupActivity(NoticeActivity.class);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // label and payBtn are free-standing views, not part of any layout; they exist only to
        // observe what Lipa writes to them.
        label = new TextView(activity);
        payBtn = new CardView(activity);
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    @Test
    public void unconfirmedPaymentStaysUnpaid() {
        checkout();
        assertEquals("No", read(RECORD + "/paid"));

        confirm();

        assertFalse(label.getText().toString().equals("Bought"));
        // The whole record is gone, not just its paid flag.
        assertNull("a failed checkout is dropped, so the product can be bought again", read(RECORD));
        TextView told = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Not paid", told.getText().toString());
    }

    @Test
    public void confirmedPaymentIsMarkedPaid() {
        checkout();
        String checkoutId = (String) read(RECORD + "/checkoutRequestId");
        // Only the checkout id stored by this test's checkout reports as paid.
        MpesaStatus.paid = checkoutId::equals;

        confirm();

        assertEquals("Yes", read(RECORD + "/paid"));
        assertEquals("Bought", label.getText().toString());
        assertEquals(View.GONE, payBtn.getVisibility());
    }

    private void checkout() {
        Lipa lipa = new Lipa();
        lipa.showCheckoutDialog(lipa.initDaraja(), "50", activity, new ProgressDialog(activity), "174379",
                "600000", "passkey", "Buy AllVideos", "http://callback.example/", "Biology App",
                "AllVideos", "WholePackage", label);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The phone field is the first child of the AlertDialog's custom frame.
        FrameLayout custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("0712345678");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the results Daraja posts to the main looper, along with the work that
        // follows them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm() {
        new Lipa().checkPayments("174379", "passkey", "AllVideos", activity, "WholePackage",
                new ProgressDialog(activity), label, payBtn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A one-element array lets the anonymous listener hand its value back. The answer is null if
     * the path holds nothing or the listener never fired.
     */
    private static Object read(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }
}
