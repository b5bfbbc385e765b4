package com.dorlalin.bio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Test helpers for the learning screens, beside Market's: records, prices, list rows and the M-Pesa checkout dialog. */
final class Learn {

    private Learn() {
    }

    /** Writes a record of key, value pairs at path. */
    static void put(String path, Object... pairs) {
        Map<String, Object> record = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) record.put((String) pairs[i], pairs[i + 1]);
        Market.ref(path).setValue(record);
    }

    /** PriceData with every key the screens read; isToPay "Sawa" makes everything free. */
    static void prices(String isToPay) {
        put("PriceData", "tillNumber", "174379", "shortCode", "174379", "passKey", "key", "videoPrice", "20",
                "pdfPrice", "30", "contestPrice", "40", "testQuizPrice", "10", "allTestsPrice", "100",
                "allContestsPrice", "150", "allVideoPrice", "200", "is_to_pay", isToPay);
    }

    /** The list row that shows the text, once the screen is laid out. */
    static View row(Activity activity, String text) {
        Market.layout(activity);
        View row = Market.row(activity.getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text, row);
        return row;
    }

    /** Taps the list row that shows the text. */
    static void tapRow(Activity activity, String text) {
        row(activity, text).performClick();
        Market.idle();
    }

    /** The first view of the type under root, or null. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog on screen. */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) fail("no dialog is showing");
        return (AlertDialog) dialog;
    }

    /** The title of the dialog on screen. */
    static String dialogTitle() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Answers the M-Pesa checkout dialog on screen with a phone number: the STK push is sent. */
    static void payWithMpesa() {
        AlertDialog checkout = dialog();
        first(checkout.getWindow().getDecorView(), EditText.class).setText("0712000001");
        checkout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Market.idle();
    }
}
