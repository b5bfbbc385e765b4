/*
 * Robolectric tests for the seller's review screen. setUp clears reviews and seeds one review of
 * Brian's item and one of Amina's. It then signs Brian in, so the screen should list only the
 * first. The tests reply to a review and edit that reply through the reply dialog, checking each
 * write in the store. They also force store writes to be refused to check the error toast and that
 * the dialog stays open. The last test checks that closing the screen leaves no listeners on the
 * rows' item and profile paths.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReviewActivityTest {

    /** A review by buyer of one of seller's items, not yet answered. */
    static void review(String id, String mediaId, String buyer, String seller, String rating, String comment) {
        Map<String, Object> r = new HashMap<>();
        r.put("reviewId", id);
        r.put("mediaId", mediaId);
        r.put("userId", buyer);
        r.put("sellerId", seller);
        r.put("rating", rating);
        r.put("reviewComment", comment);
        // A single space is the stored value for no reply; the refused-write test checks it is
        // still there.
        r.put("reviewReply", " ");
        r.put("reviewDate", "1700000000000");
        Market.ref("MediaReviews/" + id).setValue(r);
    }

    @Before
    public void setUp() {
        Market.reset();
        // Old reviews are removed so only the ones seeded here are listed.
        Market.ref("MediaReviews").removeValue();
        Market.media("m1", "Cell division notes", "Notes", "Document", "50", 1_700_000_000_000L, 3);
        review("r1", "m1", Market.AMINA, Market.BRIAN, "4.0", "Clear diagrams");
        // r2 has Brian as buyer and Amina as seller, so it must not appear on Brian's list.
        review("r2", "m9", Market.BRIAN, Market.AMINA, "2.0", "Not Brian's item");
        // Brian signs in as the seller; idling lets the sign-in finish before a screen opens.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("brian@example.com", "brian123");
        Market.idle();
    }

    /** Types text into the open reply dialog and submits it. */
    private static void submitReply(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.review_edit)).setText(text);
        dialog.findViewById(R.id.submit).performClick();
        Market.idle();
    }

    @Test
    public void listsTheSellersReviewsAndRepliesThenEditsTheReply() {
        ReviewActivity activity = Robolectric.setupActivity(ReviewActivity.class);
        Market.layout(activity);
        assertTrue(Market.texts(activity.getWindow().getDecorView()).contains("Clear diagrams"));
        assertFalse(Market.texts(activity.getWindow().getDecorView()).contains("Not Brian's item"));

        // Only r1 is listed and unanswered, so this finds its reply button.
        activity.findViewById(R.id.replyBtn).performClick();
        submitReply("Thank you");
        assertEquals("Thank you", Market.value("MediaReviews/r1/reviewReply"));

        // Laying out again lets the updated row show the new reply.
        Market.layout(activity);
        assertTrue(Market.texts(activity.findViewById(R.id.reviewRec)).contains("Thank you"));
        activity.findViewById(R.id.editReply).performClick();
        // The edit dialog opens pre-filled with the current reply.
        assertEquals("Thank you", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.review_edit)).getText().toString());
        submitReply("Thank you, more soon");
        assertEquals("Thank you, more soon", Market.value("MediaReviews/r1/reviewReply"));
    }

    @Test
    public void aRefusedReplyOrEditShowsTheErrorAndKeepsTheDialog() {
        review("r3", "m1", Market.AMINA, Market.BRIAN, "5.0", "Great");
        Market.ref("MediaReviews/r3/reviewReply").setValue("Thanks");
        ReviewActivity activity = Robolectric.setupActivity(ReviewActivity.class);
        Market.layout(activity);
        // From here on, every write under MediaReviews/ is refused.
        FirebaseDatabase.denyStub = path -> path.startsWith("MediaReviews/");
        View list = activity.findViewById(R.id.reviewRec);
        // r1 has no reply, so it shows the reply button; r3 has one, so it shows the edit button.
        // Each row is found by its comment.
        for (View button : new View[]{Market.row(list, "Clear diagrams").findViewById(R.id.replyBtn), Market.row(list, "Great").findViewById(R.id.editReply)}) {
            button.performClick();
            submitReply("Thank you");
            assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // Both refused writes leave the stored replies unchanged.
        assertEquals(" ", Market.value("MediaReviews/r1/reviewReply"));
        assertEquals("Thanks", Market.value("MediaReviews/r3/reviewReply"));
    }

    @Test
    public void rowsLeaveNoListeners() {
        // Closing the screen must remove the listeners on the reviewed item and on both users'
        // profiles.
        Market.dropsItsListeners(ReviewActivity.class, null, "Media/MediaList/m1", "profiles/" + Market.AMINA, "profiles/" + Market.BRIAN);
    }
}
