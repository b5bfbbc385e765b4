package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.StubData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helpers for the market screens: the data file's two accounts, records written through the stand-in, and view look-ups. */
final class Market {
    static final String AMINA = "aminaUid0000000000000000001";
    static final String BRIAN = "brianUid0000000000000000002";
    static final String DEVICE = "test-device";

    private Market() {
    }

    /** Back to the data file, on a device whose ANDROID_ID is DEVICE, signed out. */
    static void reset() {
        StubData.reset();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    /** Signs Amina in on this device, as ActivityLogin leaves her. */
    static void signInAmina() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("amina@example.com", "amina123");
        ref("profiles/" + AMINA + "/loggedDevice").setValue(DEVICE);
        idle();
    }

    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** An available item of Brian's, uploaded at the given time. */
    static void media(String id, String name, String category, String type, String price, long uploaded, int downloads) {
        Map<String, Object> m = new HashMap<>();
        m.put("mediaId", id);
        m.put("mediaName", name);
        m.put("mediaDescription", name + " for Form 4");
        m.put("mediaCategory", category);
        m.put("mediaType", type);
        m.put("mediaPrice", price);
        m.put("mediaStatus", "Available");
        m.put("sellerId", BRIAN);
        m.put("mediaSellerName", "Brian");
        m.put("mediaPreview", "");
        m.put("mediaUri", "http://127.0.0.1:9/" + id);
        m.put("mediaBaseUri", "http://127.0.0.1:9/");
        m.put("mediaUriName", id);
        m.put("mediaUploadDate", String.valueOf(uploaded));
        m.put("mediaViews", 0);
        m.put("mediaDownloads", downloads);
        m.put("mediaRating", 0);
        ref("Media/MediaList/" + id).setValue(m);
    }

    /** A paid sale of mediaId to buyerId. */
    static void sale(String key, String mediaId, String buyerId) {
        Map<String, Object> s = new HashMap<>();
        s.put("mediaId", mediaId);
        s.put("buyerId", buyerId);
        s.put("sellerId", BRIAN);
        s.put("paid", "Yes");
        s.put("productPrice", "50");
        s.put("productType", "Document");
        s.put("downloadDate", "1700000000000");
        s.put("mediaDate", "1700000000000");
        ref("Payments/MediaSales/" + key).setValue(s);
    }

    /** The value stored at path (Map, String, Long, Double, Boolean), or null. */
    static Object value(String path) {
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; work on other threads (filters, HTTP) posts back to it. */
    static void await(BooleanSupplier condition) {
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

    /** Idles, then lays the screen out again, so that the lists bind their rows (test classes use a tall screen). */
    static void layout(Activity activity) {
        idle();
        activity.getWindow().getDecorView().requestLayout();
        idle();
    }

    /** The shown texts under root, in screen order. */
    static List<String> texts(View root) {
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

    /** The list row that shows the text, or null. */
    static View row(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            View v = root;
            while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the screen, checks that it listens at each path, and that destroying it takes those listeners off again. */
    static void assertReleased(ActivityController<? extends Activity> screen, String... paths) {
        List<Integer> before = listeners(paths);
        layout(screen.setup().get());
        List<Integer> open = listeners(paths);
        for (int i = 0; i < paths.length; i++) assertNotEquals(paths[i], before.get(i), open.get(i));
        screen.destroy();
        assertEquals(before, listeners(paths));
    }

    /** How many value listeners are attached at each path. */
    static List<Integer> listeners(String... paths) {
        List<Integer> counts = new ArrayList<>();
        for (String path : paths) counts.add(FirebaseDatabase.listenersStub(path));
        return counts;
    }

    /** The value listeners attached at the children of path, all together. */
    static int listenersUnder(String path) {
        int count = 0;
        for (Object key : ((Map<?, ?>) value(path)).keySet()) count += FirebaseDatabase.listenersStub(path + "/" + key);
        return count;
    }

    /** Signed out, the screen sends the visitor to sign in and closes. */
    static void signedOutOpensSignIn(Class<? extends Activity> screen) {
        FirebaseAuth.getInstance().signOut();
        assertTrue(Robolectric.setupActivity(screen).isFinishing());
        assertEquals(ActivityLogin.class.getName(), started().getComponent().getClassName());
    }

    /** Runs the action, after which each path must hold as many value listeners as before. */
    static void keepsListeners(Runnable action, String... paths) {
        List<Integer> before = listeners(paths);
        action.run();
        assertEquals(Arrays.asList(paths) + " listeners", before, listeners(paths));
    }

    /** Opens the screen (intent may be null), lets its lists bind and closes it: each path keeps the value listeners it had. */
    static void dropsItsListeners(Class<? extends Activity> screen, Intent intent, String... paths) {
        keepsListeners(() -> {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            layout(controller.get());
            controller.destroy();
        }, paths);
    }

    /** The next activity that the app started, or null. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
