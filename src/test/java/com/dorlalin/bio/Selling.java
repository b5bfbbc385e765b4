package com.dorlalin.bio;

import static com.google.firebase.database.FirebaseDatabase.listenersStub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.StubData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/** Shared steps of the selling tests: data, servers, sign-in, rows, picked files, waiting. */
public final class Selling {
    public static final String AMINA = "aminaUid0000000000000000001";

    private Selling() {
    }

    /** Fresh data file and servers, this device logged in as Amina's, Amina signed in. */
    public static void signInAmina() throws Exception {
        StubData.reset();
        StubServers.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("amina@example.com", "amina123");
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds; uploads and pushes answer on other threads. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The value stored at path, as getValue() gives it. */
    public static Object value(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        idle();
        return value.get();
    }

    /** The row the list's own adapter makes for position, bound as the list would bind it. */
    @SuppressWarnings("unchecked")
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        idle();
        return holder;
    }

    /** The bound row whose mediaTitle shows name. */
    public static RecyclerView.ViewHolder rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(list, i);
            if (((TextView) holder.itemView.findViewById(R.id.mediaTitle)).getText().toString().equals(name)) {
                return holder;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** A gallery or file picker's answer: a content Uri whose bytes and file path the resolver gives. */
    public static Intent picked(String name, byte[] bytes) {
        return picked(name, bytes, "/sdcard/" + name);
    }

    /** The same, with the file path the provider gives, null for one that gives none. */
    public static Intent picked(String name, byte[] bytes, String path) {
        Uri uri = Uri.parse("content://picker/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList("_data"));
        cursor.setResults(new Object[][]{{path}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
        return new Intent().setData(uri);
    }

    /** Hands the last activity started for a result the picked answer. */
    public static void pick(Activity activity, Intent answer) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        idle();
    }

    /**
     * Opens a selling screen and changes Amina's profile: the screen keeps one Constants listener,
     * and once destroyed none on the profile or Constants.
     */
    public static void checkListenersLeft(Class<? extends Activity> type) {
        String profile = "profiles/" + AMINA;
        int profiles = listenersStub(profile), constants = listenersStub("Constants");
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
        idle();
        FirebaseDatabase.getInstance().getReference(profile + "/userActive").setValue("Verified");
        idle();
        assertEquals("one Constants listener, however often the profile changes", constants + 1, listenersStub("Constants"));
        screen.destroy();
        idle();
        assertEquals(profiles, listenersStub(profile));
        assertEquals(constants, listenersStub("Constants"));
    }

    public static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
