/*
 * Robolectric tests of SellBetActivity: a tip typed into the form is listed for review, the
 * reviewer is notified, and the screen hands over to UriaKuri. A denied write keeps the screen
 * open with its button enabled. upload() opens the screen, fills in title and description, and
 * taps once without running pending work. Checks made right after the tap therefore see the
 * screen's immediate state, and idle() later lets the write and navigation complete.
 */
package com.dorlalin.bio.betting_tips;

import static com.dorlalin.bio.Selling.AMINA;
import static com.dorlalin.bio.Selling.idle;
import static com.dorlalin.bio.Selling.value;
import static com.dorlalin.bio.Selling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dorlalin.bio.R;
import com.dorlalin.bio.Selling;
import com.dorlalin.bio.UriaKuri;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SellBetActivityTest {

    @Before
    public void setUp() throws Exception {
        Selling.signInAmina();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    /** Opens the screen, fills in a tip and taps upload once. */
    private static SellBetActivity upload() {
        SellBetActivity screen = Robolectric.buildActivity(SellBetActivity.class).setup().get();
        idle();
        ((EditText) screen.findViewById(R.id.title_edittext)).setText("Saturday derby");
        ((EditText) screen.findViewById(R.id.description_edittext)).setText("Draw at half time");
        screen.findViewById(R.id.upload_button).performClick();
        return screen;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sellsATipForReviewAndNotifiesTheReviewer() throws Exception {
        SellBetActivity screen = upload();
        // Right after the tap, before any pending work runs, a dialog is showing and the upload
        // button is disabled, so a second tap cannot post the tip again.
        assertTrue("a second tap cannot post it again", Selling.lastDialog().isShowing());
        assertFalse(screen.findViewById(R.id.upload_button).isEnabled());
        idle();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UriaKuri.class.getName(), next.getComponent().getClassName());
        Map<String, Object> tip = ((Map<String, Map<String, Object>>) value("Media/MediaList")).values().stream()
                .filter(m -> "Saturday derby".equals(m.get("mediaName"))).findFirst().get();
        assertEquals(AMINA, tip.get("sellerId"));
        assertEquals("Quiz", tip.get("mediaType"));
        assertEquals("Review", tip.get("mediaStatus"));
        // The tip's description is stored in mediaBaseUri.
        assertEquals("Draw at half time", tip.get("mediaBaseUri"));
        // The reviewer push carries the earnings admin token, and after it no listener stays on
        // Tokens.
        waitFor(() -> StubServers.pushes().stream().anyMatch(p -> p.contains("admin-earnings-token")));
        assertEquals(0, FirebaseDatabase.listenersStub("Tokens"));
    }

    @Test
    public void leavingTheScreenDetachesItsListeners() {
        Selling.checkListenersLeft(SellBetActivity.class);
    }

    @Test
    public void aRefusedListingShowsTheErrorAndStaysOpen() throws Exception {
        // Every write under Media/MediaList fails. The screen shows the error, opens nothing and
        // re-enables the button.
        FirebaseDatabase.denyStub = path -> path.startsWith("Media/MediaList/");
        SellBetActivity screen = upload();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Permission denied"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.upload_button).isEnabled());
    }
}
