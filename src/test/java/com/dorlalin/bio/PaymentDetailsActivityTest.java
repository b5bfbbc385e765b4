/*
 * Robolectric tests cover the signed-in user's payout-details form, which writes to
 * PayoutAccount/<user>. open() signs in, picks a spinner position and lays the form out. Position
 * 0 shows the paypal group with email_edit, names_edit and sNames_edit, and position 1 shows
 * bankDetails. Tests fill fields, tap save and idle, then check the stored map, toasts, field
 * errors and whether the form finished.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentDetailsActivityTest {
    /**
     * These are the ten fields of the bank group, filled in loops; writing "x" + id gives each
     * field a distinct value.
     */
    private static final int[] BANK_FIELDS = {R.id.username_edit, R.id.middleNameE, R.id.lastNameE,
            R.id.accountnum_edit, R.id.phone_edit, R.id.bankName_edit, R.id.branch_code_edit,
            R.id.bankswift_edit, R.id.bankAddress_edit, R.id.location_edit};
    private PaymentDetailsActivity form;

    @Before
    public void setUp() {
        Market.reset();
    }

    /** Amina's form with the payout method of that position in the spinner chosen. */
    private void open(int method) {
        // Sign-in must come before the form is built, because a signed-out form goes to login and
        // finishes, as signedOutGoesToLogin shows.
        Market.signInAmina();
        form = Robolectric.setupActivity(PaymentDetailsActivity.class);
        ((Spinner) form.findViewById(R.id.paymentSpinner)).setSelection(method);
        Market.layout(form);
    }

    private void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private Map<?, ?> saved() {
        return (Map<?, ?>) Market.value("PayoutAccount/" + Market.AMINA);
    }

    @Test
    public void savesMpesaAccount() {
        open(0);
        assertEquals(View.VISIBLE, form.findViewById(R.id.paypal).getVisibility());
        // The payout email field takes a phone number here, and it is stored as
        // sellerPaymentEmail.
        type(R.id.email_edit, "0712000001");
        type(R.id.names_edit, "Amina");
        type(R.id.sNames_edit, "Wanjiru");
        form.findViewById(R.id.save).performClick();
        Market.idle();
        assertEquals("Wanjiru", saved().get("sellerLastName"));
        assertEquals("0712000001", saved().get("sellerPaymentEmail"));
        assertEquals("Saved successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
    }

    @Test
    public void savesBankAccount() {
        open(1);
        assertEquals(View.VISIBLE, form.findViewById(R.id.bankDetails).getVisibility());
        for (int id : BANK_FIELDS) type(id, "x" + id);
        // This overwrites the value the loop gave the account number.
        type(R.id.accountnum_edit, "0123456789");
        form.findViewById(R.id.save).performClick();
        Market.idle();
        assertEquals("0123456789", saved().get("sellerBankNumber"));
        // The bank name keeps its value from the loop: if the id were 42, the stored name would be
        // "x42".
        assertEquals("x" + R.id.bankName_edit, saved().get("sellerBankName"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void emptyRequiredFieldIsRefused() {
        open(1);
        for (int id : BANK_FIELDS) type(id, "x");
        // Only the bank name is blank, so that field gets an error, the stored last name keeps its
        // earlier value and the form stays open.
        type(R.id.bankName_edit, "");
        form.findViewById(R.id.save).performClick();
        Market.idle();
        assertEquals("Please fill this field", ((EditText) form.findViewById(R.id.bankName_edit)).getError().toString());
        assertEquals("Otieno", saved().get("sellerLastName"));
        assertFalse(form.isFinishing());
    }

    /** A save that the database refuses says so, and the form stays open with what was typed. */
    @Test
    public void refusedSaveKeepsTheForm() {
        // The predicate refuses every write whose path starts with PayoutAccount/, and it is set
        // before any form opens.
        FirebaseDatabase.denyStub = path -> path.startsWith("PayoutAccount/");
        for (int method = 0; method < 2; method++) {
            open(method);
            // Both groups are filled on each pass, so whichever group the chosen method shows is
            // complete.
            for (int id : BANK_FIELDS) type(id, "x");
            for (int id : new int[]{R.id.email_edit, R.id.names_edit, R.id.sNames_edit}) type(id, "y");
            form.findViewById(R.id.save).performClick();
            Market.idle();
            assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());
        }
        // After both refused saves, the stored record still holds its earlier last name.
        assertEquals("Otieno", saved().get("sellerLastName"));
    }

    @Test
    public void signedOutGoesToLogin() {
        // There is no signInAmina here, so after the reset the form starts ActivityLogin and
        // finishes.
        form = Robolectric.setupActivity(PaymentDetailsActivity.class);
        assertEquals(ActivityLogin.class.getName(), Market.started().getComponent().getClassName());
        assertTrue(form.isFinishing());
    }
}
