/*
 * Robolectric tests for the cart checkout screen paying through M-Pesa stub servers. setUp starts
 * the servers, signs Amina in and fills her cart with item t1 at 50 and bundle b1 at 100. It then
 * opens Riha, and tearDown stops the servers. payThenConfirm sends the payment request with a
 * phone number, waits for the button to offer confirmation and presses it again. MpesaStatus.paid
 * decides whether the stub reports the payment as paid. The tests then check the cart and Amina's
 * sales under Payments/MediaSales.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.MpesaStatus;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RihaTest {
    private Riha riha;

    @Before
    public void setUp() throws Exception {
        Market.reset();
        // The stub servers must be running before the screen opens and sends requests.
        StubServers.start();
        Market.signInAmina();
        Market.media("t1", "Cell division notes", "Notes", "Document", "50", 1_000L, 0);
        Map<String, Object> bundle = new HashMap<>();
        bundle.put("bundleId", "b1");
        bundle.put("bundleName", "Biology revision bundle");
        bundle.put("bundlePrice", "100");
        bundle.put("sellerId", Market.BRIAN);
        Market.ref("BundlesList/b1").setValue(bundle);
        // The cart is emptied first, so it holds exactly the two entries added below.
        Market.ref("Cart/" + Market.AMINA).removeValue();
        cart("t1", "50", "Single");
        cart("b1", "100", "Bundle");
        riha = Robolectric.setupActivity(Riha.class);
        Market.idle();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    /**
     * Writes one cart entry keyed by item id, in the shape the preview screen writes.
     */
    private static void cart(String id, String amount, String type) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("mediaId", id);
        entry.put("mediaAmount", amount);
        entry.put("itemType", type);
        entry.put("addedDate", "1");
        Market.ref("Cart/" + Market.AMINA + "/" + id).setValue(entry);
    }

    @Test
    public void theCartRowsReadTheirItemsOnce() {
        // Each cart row reads its item once, so no listener stays on the item paths.
        assertEquals(0, FirebaseDatabase.listenersStub("Media/MediaList/t1"));
        assertEquals(0, FirebaseDatabase.listenersStub("BundlesList/b1"));
    }

    /** Sends the M-Pesa request for the cart, then confirms it. */
    private void payThenConfirm() {
        TextView button = riha.findViewById(R.id.payTextView);
        // Two entries, 50 + 100, give a total of 150.
        assertEquals("2 items, total KES 150", ((TextView) riha.findViewById(R.id.totalText)).getText().toString());
        riha.findViewById(R.id.payBtn).performClick();
        AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's phone field has no id, so it is found by searching the dialog's views.
        editText(pay.getWindow().getDecorView()).setText("0712345678");
        pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request is answered asynchronously; the button text flips to "Confirm Payments" once
        // it has been sent.
        Market.await(() -> button.getText().toString().equals("Confirm Payments"));
        riha.findViewById(R.id.payBtn).performClick();
        Market.idle();
    }

    /**
     * Searches depth-first and returns the first EditText found, or null if there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Keeps only sales whose buyerId is Amina; with no MediaSales node it returns an empty list.
     */
    private static List<Map<?, ?>> salesOfAmina() {
        List<Map<?, ?>> sales = new ArrayList<>();
        Object all = Market.value("Payments/MediaSales");
        if (all != null) {
            for (Object sale : ((Map<?, ?>) all).values()) {
                if (Market.AMINA.equals(((Map<?, ?>) sale).get("buyerId"))) sales.add((Map<?, ?>) sale);
            }
        }
        return sales;
    }

    @Test
    public void checkoutStaysUnpaid() {
        // The store may already hold sales, so only growth from this count is checked.
        int before = salesOfAmina().size();
        payThenConfirm();
        Dialog notPaid = ShadowDialog.getLatestDialog();
        // Without a paid status the stub payment is not paid: a dialog saying it was cancelled
        // appears, and the cart keeps both entries.
        assertTrue(((TextView) notPaid.findViewById(android.R.id.message)).getText().toString().contains("cancelled"));
        assertEquals(2, ((Map<?, ?>) Market.value("Cart/" + Market.AMINA)).size());
        assertEquals(before, salesOfAmina().size());
        assertEquals("Pay with M-Pesa", ((TextView) riha.findViewById(R.id.payTextView)).getText().toString());
    }

    @Test
    public void paidPaymentWritesTheSalesAndEmptiesTheCart() {
        int before = salesOfAmina().size();
        // A checkout left earlier with Back writes no sales of its own.
        Robolectric.buildActivity(Riha.class).setup().pause().stop().destroy();
        // The stub now reports every checkout as paid.
        MpesaStatus.paid = id -> true;
        payThenConfirm();
        // Emptying the cart is the last visible effect of a paid checkout, so the test waits for
        // it.
        Market.await(() -> Market.value("Cart/" + Market.AMINA) == null);
        List<Map<?, ?>> sales = salesOfAmina();
        // Exactly one sale is written for each of the two cart entries.
        assertEquals(before + 2, sales.size());
        List<String> bought = new ArrayList<>();
        for (Map<?, ?> sale : sales) {
            if (sale.get("mediaId").equals("t1") || sale.get("mediaId").equals("b1")) {
                assertEquals("Yes", sale.get("paid"));
                assertEquals(Market.BRIAN, sale.get("sellerId"));
                // The expected product types are Document for t1 and Bundle for b1, each with its
                // price.
                bought.add(sale.get("mediaId") + " " + sale.get("productType") + " " + sale.get("productPrice"));
            }
        }
        assertTrue(bought.contains("t1 Document 50"));
        assertTrue(bought.contains("b1 Bundle 100"));
        // A paid checkout opens Ngure and leaves no pending entry under Payments/Cart.
        assertEquals(Ngure.class.getName(), Market.started().getComponent().getClassName());
        assertNull(Market.value("Payments/Cart/" + Market.AMINA));
    }
}
