/*
 * Checks that MediaSale loads Media/MediaList records whose mediaViews and mediaRating counters
 * are stored either as numbers or as text, and that both read back as strings. Two children are
 * written, read once with a single-value listener while the main looper idles, and converted with
 * getValue(MediaSale.class).
 */
package com.dorlalin.bio.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.firebase.StubData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaSaleTest {

    /** The counters are written as numbers; a record may hold them as text too. */
    @Test
    public void recordsWithNumericOrTextCountersBothLoad() {
        StubData.reset();
        DatabaseReference list = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        Map<String, Object> sold = new HashMap<>();
        // The int 7 and the double 4.5 must read back as "7" and "4.5".
        sold.put("mediaViews", 7);
        sold.put("mediaRating", 4.5);
        list.child("sold").setValue(sold);
        Map<String, Object> edited = new HashMap<>();
        // Text values must come back unchanged.
        edited.put("mediaViews", "8");
        edited.put("mediaRating", "3");
        list.child("edited").setValue(edited);
        Map<String, MediaSale> loaded = new HashMap<>();
        list.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Keyed by child key, so the numeric and text records can be checked separately.
                for (DataSnapshot child : snapshot.getChildren()) loaded.put(child.getKey(), child.getValue(MediaSale.class));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        // The listener only runs once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("7", loaded.get("sold").getMediaViews());
        assertEquals("4.5", loaded.get("sold").getMediaRating());
        assertEquals("8", loaded.get("edited").getMediaViews());
        assertEquals("3", loaded.get("edited").getMediaRating());
    }
}
