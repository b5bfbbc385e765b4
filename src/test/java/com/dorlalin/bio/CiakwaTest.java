/*
 * Tests the Ciakwa screen, which lists the signed-in seller's uploads through an UploadsAdapter
 * backed by Media/MediaList. setUp signs Amina in before building the activity, lets pending
 * callbacks run with idle(), and then grabs the list; tearDown stops the stub servers. The tests
 * read rows back through the Selling helpers and compare them with the stored data. They cover
 * newest-first order, the intents started by the edit button and by the row itself, ending an ad,
 * a refused write, and how many listeners the rows and the closed screen leave behind.
 */
package com.dorlalin.bio;

import static com.dorlalin.bio.Selling.AMINA;
import static com.dorlalin.bio.Selling.idle;
import static com.dorlalin.bio.Selling.row;
import static com.dorlalin.bio.Selling.rowNamed;
import static com.dorlalin.bio.Selling.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.google.firebase.database.FirebaseDatabase.listenersStub;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.adapter.UploadsAdapter;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CiakwaTest {
    private ActivityController<Ciakwa> controller;
    private Ciakwa screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Signing in has to happen before the activity is built so that the screen loads Amina's
        // uploads rather than nobody's.
        Selling.signInAmina();
        controller = Robolectric.buildActivity(Ciakwa.class).setup();
        screen = controller.get();
        // Database callbacks arrive as queued work, so idling here fills the adapter before any
        // test reads it.
        idle();
        list = screen.findViewById(R.id.myupload_recycler);
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsOwnUploadsNewestFirst() {
        assertTrue(list.getAdapter() instanceof UploadsAdapter);
        // The whole media node is read so that each shown title can be matched back to its stored
        // record.
        Map<String, Map<String, Object>> media = (Map<String, Map<String, Object>>) value("Media/MediaList");
        List<Long> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            String name = ((TextView) row(list, i).itemView.findViewById(R.id.mediaTitle)).getText().toString();
            for (Map<String, Object> m : media.values()) {
                // Every stored entry whose name equals a row's title must belong to Amina, and its
                // upload date, stored as a string, is collected in row order.
                if (m.get("mediaName").equals(name)) {
                    assertEquals(AMINA, m.get("sellerId"));
                    shown.add(Long.parseLong((String) m.get("mediaUploadDate")));
                }
            }
        }
        // Comparing the collected count with the number of Amina's stored entries shows that none
        // of her uploads is missing from the list.
        long own = media.values().stream().filter(m -> AMINA.equals(m.get("sellerId"))).count();
        assertEquals(own, shown.size());
        // Dates must never increase down the list. For example, 300, 200, 200, 100 passes, while
        // 200 followed by 300 fails.
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.get(i - 1) >= shown.get(i));
        }
    }

    @Test
    public void editOpensEditMediaAndTheRowOpensItsViewer() {
        RecyclerView.ViewHolder notes = rowNamed(list, "Chemistry Revision Questions");
        // On a notes row the edit button starts EditMediaActivity with that item's mediaId,
        // chemQuestions.
        notes.itemView.findViewById(R.id.editButton).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditMediaActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("chemQuestions", edit.getStringExtra("mediaId"));

        // Tapping the same row anywhere else opens the PDF viewer for the same item.
        notes.itemView.performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("chemQuestions", viewer.getStringExtra("mediaId"));
    }

    @Test
    public void endSetsAnAdToEnded() {
        RecyclerView.ViewHolder ad = rowNamed(list, "Holiday Tuition Centre");
        // On an ad row the edit button is labelled END, and pressing it ends the ad instead of
        // opening the editor.
        assertEquals("END", ((TextView) ad.itemView.findViewById(R.id.edit_media_text)).getText().toString());
        ad.itemView.findViewById(R.id.editButton).performClick();
        idle();
        assertEquals("Ended", value("Media/MediaList/tuitionAd/mediaStatus"));
    }

    @Test
    public void aRefusedEndShowsTheError() {
        // denyStub refuses every path under the ad's node, so the write fails, a toast reports the
        // denial and the status stays Available.
        FirebaseDatabase.denyStub = path -> path.startsWith("Media/MediaList/tuitionAd");
        rowNamed(list, "Holiday Tuition Centre").itemView.findViewById(R.id.editButton).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Permission denied"));
        assertEquals("Available", value("Media/MediaList/tuitionAd/mediaStatus"));
    }

    @Test
    public void rowsAndTheLeftScreenKeepNoListeners() {
        // The counts are taken before the rows are bound, so binding every row through row() must
        // leave the MediaReviews count unchanged.
        int reviews = listenersStub("MediaReviews"), uploads = listenersStub("Media/MediaList");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            row(list, i);
        }
        assertEquals(reviews, listenersStub("MediaReviews"));
        // After destroy and idle, exactly one listener on Media/MediaList is gone, the one the
        // screen itself held.
        controller.destroy();
        idle();
        assertEquals(uploads - 1, listenersStub("Media/MediaList"));
    }
}
