package com.dorlalin.bio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.StubData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helpers for the learning screens: the data file's accounts, records, prices, payments and view look-ups. */
public final class Learn {
    public static final String AMINA = "aminaUid0000000000000000001";
    public static final String DEVICE = "test-device";

    private Learn() {
    }

    /** Back to the data file, on a device whose ANDROID_ID is DEVICE, signed out. */
    public static void reset() {
        StubData.reset();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    public static void signInAmina() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("amina@example.com", "amina123");
        idle();
    }

    public static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** Writes a record of key, value pairs at path. */
    public static void put(String path, Object... pairs) {
        Map<String, Object> record = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) record.put((String) pairs[i], pairs[i + 1]);
        ref(path).setValue(record);
    }

    /** PriceData with every key the screens read; isToPay "Sawa" makes everything free. */
    public static void prices(String isToPay) {
        put("PriceData", "tillNumber", "174379", "shortCode", "174379", "passKey", "key", "videoPrice", "20",
                "pdfPrice", "30", "contestPrice", "40", "testQuizPrice", "10", "allTestsPrice", "100",
                "allContestsPrice", "150", "allVideoPrice", "200", "is_to_pay", isToPay);
    }

    /** The value stored at path (Map, String, Long, Double, Boolean), or null. */
    public static Object value(String path) {
        Object[] value = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; work on other threads (HTTP, filters) posts back to it. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met");
    }

    /** Idles, then lays the screen out on a phone-sized window so that the lists bind their rows. */
    public static void layout(Activity activity) {
        idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, 1080, decor.getMeasuredHeight());
        idle();
    }

    /** The shown texts under root, in screen order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The list row that shows the text, once the screen is laid out. */
    public static View row(Activity activity, String text) {
        layout(activity);
        View row = shown(activity.getWindow().getDecorView(), text);
        if (row == null) fail("no row shows " + text);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** Taps the list row that shows the text. */
    public static void tapRow(Activity activity, String text) {
        row(activity, text).performClick();
        idle();
    }

    /** The view under root that shows the text, or null. */
    public static View shown(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the type under root, or null. */
    public static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next activity that the app started, or null. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The dialog on screen. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) fail("no dialog is showing");
        return (AlertDialog) dialog;
    }

    /** Answers the M-Pesa checkout dialog on screen with a phone number: the STK push is sent. */
    public static void payWithMpesa() {
        AlertDialog checkout = dialog();
        first(checkout.getWindow().getDecorView(), EditText.class).setText("0712000001");
        checkout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
