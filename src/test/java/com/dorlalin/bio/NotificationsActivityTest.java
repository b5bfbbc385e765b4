/*
 * Robolectric tests cover the signed-in user's notifications list, laid out on a 2000dp-tall
 * screen. setUp writes the media notification note0, opens the screen once and keeps its decor
 * view, so every test finds rows by their title text. Besides New upload, the list holds rows
 * titled New Message, Item sold and New review, which the tests tap as note1 to note3. Each tap
 * must mark the row Read and start the screen for its target.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.dorlalin.bio.chat_single_user.MessagesActivitySingleUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** On a tall screen, so that every row is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NotificationsActivityTest {
    /**
     * This is the decor view of the activity built in setUp, and Market.texts and Market.row
     * search from it.
     */
    private View screen;

    @Before
    public void setUp() {
        Market.reset();
        Market.signInAmina();
        Map<String, Object> media = new HashMap<>();
        media.put("notificationId", "note0");
        media.put("notificationTitle", "New upload");
        // For a media target the message carries the media id, so tapping this row must start the
        // preview with mediaId "foodTests".
        media.put("notificationMessage", "foodTests");
        media.put("notificationStatus", "Unread");
        media.put("notificationDate", "1717000000000");
        media.put("notificationTarget", "media");
        media.put("notificationSender", Market.BRIAN);
        media.put("notificationReceiver", Market.AMINA);
        Market.ref("Notifications/" + Market.AMINA + "/note0").setValue(media);
        // The activity is built only after note0 is written, so its first load includes that row.
        NotificationsActivity activity = Robolectric.setupActivity(NotificationsActivity.class);
        Market.layout(activity);
        screen = activity.getWindow().getDecorView();
    }

    @Test
    public void listsNewestFirst() {
        List<String> texts = Market.texts(screen);
        int review = texts.indexOf("New review"), sold = texts.indexOf("Item sold"),
                message = texts.indexOf("New Message"), upload = texts.indexOf("New upload");
        assertTrue(0 <= review && review < sold && sold < message && message < upload);
        // Only the unread ones keep their mark.
        assertEquals(View.GONE, Market.row(screen, "Item sold").findViewById(R.id.viewedIcon).getVisibility());
        assertEquals(View.VISIBLE, Market.row(screen, "New review").findViewById(R.id.viewedIcon).getVisibility());
    }

    /** Taps the row, which is then Read, and answers the screen it opened. */
    private Intent open(String title, String id) {
        Market.row(screen, title).performClick();
        Market.idle();
        // The Read status is checked only after Market.idle(), and then the last started intent is
        // returned.
        assertEquals("Read", Market.value("Notifications/" + Market.AMINA + "/" + id + "/notificationStatus"));
        return Market.started();
    }

    @Test
    public void tapMarksReadAndOpensTheTarget() {
        Intent chat = open("New Message", "note1");
        // A messages target opens the chat with the sender as userId and a media target opens the
        // preview; the other two targets are checked only by class.
        assertEquals(MessagesActivitySingleUser.class.getName(), chat.getComponent().getClassName());
        assertEquals(Market.BRIAN, chat.getStringExtra("userId"));
        Intent preview = open("New upload", "note0");
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("foodTests", preview.getStringExtra("mediaId"));
        assertEquals(Marihi.class.getName(), open("Item sold", "note2").getComponent().getClassName());
        assertEquals(ReviewActivity.class.getName(), open("New review", "note3").getComponent().getClassName());
    }

    @Test
    public void signedOutItOpensSignIn() {
        Market.signedOutOpensSignIn(NotificationsActivity.class);
    }

    @Test
    public void closingTheScreenDropsItsListener() {
        Market.dropsItsListeners(NotificationsActivity.class, null, "Notifications/" + Market.AMINA);
    }
}
