/*
 * Tests buying coins on DepositCoinsActivity through the M-Pesa flow against the stub servers.
 * setUp resets the data, starts the servers, signs Amina in and opens the screen. payThenConfirm()
 * walks the shared path: it checks the starting balance, picks 100 coins, enters a phone number in
 * the payment dialog, waits for the confirm state and presses confirm. The two tests differ only
 * in whether MpesaStatus reports the payment as paid, and then check the wallet, the labels and
 * the pending payment record.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorlalin.bio.livematch.DepositCoinsActivity;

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
public class DepositCoinsActivityTest {
    private DepositCoinsActivity deposit;

    @Before
    public void setUp() throws Exception {
        Market.reset();
        StubServers.start();
        Market.signInAmina();
        deposit = Robolectric.setupActivity(DepositCoinsActivity.class);
        Market.idle();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private String text(int id) {
        return ((TextView) deposit.findViewById(id)).getText().toString();
    }

    /** Buys 100 coins with M-Pesa, then asks whether the payment came in. */
    private void payThenConfirm() {
        // Amina's wallet starts at 400 coins, the figure the unpaid test expects to find
        // unchanged.
        assertEquals("Balance: 🥇 400", text(R.id.balanceText));
        ((Spinner) deposit.findViewById(R.id.amountSpinner)).setSelection(1);
        deposit.findViewById(R.id.payBtn).performClick();
        AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
        // Lipa asks for the phone number in the dialog's own view.
        ((EditText) ((ViewGroup) pay.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("0712345678");
        pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button label changes only after the payment request has been answered, so the test
        // waits for it before reading the status.
        Market.await(() -> text(R.id.payTextView).equals("Confirm payment"));
        assertEquals("Not paid yet: pay KES 100 on your phone, then confirm the payment.", text(R.id.statusText));
        deposit.findViewById(R.id.payBtn).performClick();
        Market.idle();
    }

    @Test
    public void unpaidAddsNoCoinsAndSaysSo() {
        payThenConfirm();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Seems you cancelled the payment. Please make another payment.", message.getText().toString());
        // With no payment reported, the wallet stays at 400 and the button and status return to
        // their starting state.
        assertEquals(400L, Market.value("CoinWallet/" + Market.AMINA + "/coinAmount"));
        assertEquals("Buy coins", text(R.id.payTextView));
        assertEquals("", text(R.id.statusText));
    }

    @Test
    public void paidAddsTheCoins() {
        // The lambda reports every checked payment id as paid, so confirming credits the coins.
        MpesaStatus.paid = id -> true;
        payThenConfirm();
        // 400 + 100 = 500, stored as a long.
        assertEquals(500L, Market.value("CoinWallet/" + Market.AMINA + "/coinAmount"));
        assertEquals("100 coins added to your wallet", text(R.id.statusText));
        assertEquals("Balance: 🥇 500", text(R.id.balanceText));
        // Once the coins are credited, Amina's pending record under Payments/Coins is removed.
        assertNull(Market.value("Payments/Coins/" + Market.AMINA));
    }
}
