/*
 * Drives the lesson list the way a user reaches it, from the home screen's level row, against a
 * database seeded with one free and one priced lesson under VideoLessons/141. One test covers an
 * All-videos payment that stays unpaid, one covers the free case opening the player with the
 * lesson's full address, and one counts listeners before and after closing. setUp and tearDown
 * bracket every test with the stub servers, and open() keeps the ActivityController so a test can
 * drive the lifecycle itself.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LessonActivityTest {
    /**
     * Title of the priced lesson; rows are found and dialog titles are checked by this text.
     */
    private static final String PAID = "Form 1 Biology lesson 02 The cell.mp4";
    /**
     * Set by open() and used by the test that pauses, stops and destroys the screen itself.
     */
    private ActivityController<LessonActivity> controller;

    @Before
    public void setUp() throws Exception {
        Market.reset();
        StubServers.start();
        // Clears both trees so only the lessons and levels written by this class are listed.
        Market.ref("VideoLessons").removeValue();
        Market.ref("Levels").removeValue();
        Learn.put("VideoLessons/141/a", "names", "Form 1 Biology lesson 01 Introduction.mp4", "imgUrl", "",
                "link", "141/intro.mp4", "videoPrice", "Free");
        Learn.put("VideoLessons/141/b", "names", PAID, "imgUrl", "",
                "link", "141/cell.mp4", "videoPrice", "Pay");
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed or not, so the servers started in setUp do not
        // outlive the test.
        StubServers.stop();
    }

    /** Opens the lessons the way a user does: the home screen's levels strip, then level "Form 1". */
    private LessonActivity open() {
        Market.ref("Constants/baseUriVideo").setValue("http://127.0.0.1:9/videos/");
        Learn.put("Levels/l1", "lessonLevel", "Form 1", "lesson_id", "1");
        SearchActivity home = Robolectric.setupActivity(SearchActivity.class);
        Learn.tapRow(home, "Form 1");
        Intent intent = Market.started();
        // The tap must have started an activity, and its level extra is the level's lesson_id "1",
        // not its name "Form 1".
        assertEquals("1", intent.getStringExtra("level"));
        controller = Robolectric.buildActivity(LessonActivity.class, intent).setup();
        LessonActivity lessons = controller.get();
        // Lets the list bind its rows so the tests can find them by their text.
        Market.layout(lessons);
        return lessons;
    }

    @Test
    public void theAllVideosPaymentStaysUnpaidAndKeepsThePaidLessonLocked() {
        Learn.prices("Zii");
        LessonActivity lessons = open();
        TextView payText = lessons.findViewById(R.id.payTextView);
        lessons.findViewById(R.id.payBtn).performClick();
        assertEquals("Buy AllVideos", Learn.dialogTitle());
        // Paying leaves the record's paid field at "No", so the button switches to a confirm step.
        Learn.payWithMpesa();
        assertEquals("No", Market.value("Payments/WholePackage/AllVideos/" + Market.DEVICE + "/paid"));
        assertEquals("Confirm Payments", payText.getText().toString());

        // Pressing again as Confirm Payments, with nothing paid, removes the device's payment
        // record instead of marking it paid, and the pay button stays visible.
        lessons.findViewById(R.id.payBtn).performClick();
        Market.idle();
        assertNull(Market.value("Payments/WholePackage/AllVideos/" + Market.DEVICE));
        assertEquals(View.VISIBLE, lessons.findViewById(R.id.payBtn).getVisibility());
        // Closes the open dialog so that the next dialog title read belongs to the lesson row.
        Learn.dialog().dismiss();
        Learn.tapRow(lessons, PAID);
        assertEquals("Buy " + PAID, Learn.dialogTitle());
        // A locked lesson only shows a purchase dialog and starts no activity.
        assertNull(Market.started());
    }

    @Test
    public void withEverythingFreeALessonOpensTheVideoPlayer() {
        Learn.prices("Sawa");
        LessonActivity lessons = open();
        // With these prices there is nothing to buy, so the pay button is hidden.
        assertEquals(View.GONE, lessons.findViewById(R.id.payBtn).getVisibility());
        Learn.tapRow(lessons, PAID);
        Intent intent = Market.started();
        assertEquals(VideoViewOldActivity.class.getName(), intent.getComponent().getClassName());
        // UrlList holds both lessons of the level, not only the tapped one.
        assertEquals(2, ((java.util.List<?>) intent.getBundleExtra("BundleUrl").getSerializable("UrlList")).size());

        VideoViewOldActivity player = Robolectric.buildActivity(VideoViewOldActivity.class, intent).setup().get();
        Market.layout(player);
        assertEquals(Arrays.asList(PAID, PAID), Arrays.asList(
                ((TextView) player.findViewById(R.id.videoTitle)).getText().toString(),
                ((TextView) player.findViewById(R.id.videoDescription)).getText().toString()));
        // The player's address is baseUriVideo followed by the lesson's link, 141/cell.mp4.
        assertEquals("http://127.0.0.1:9/videos/141/cell.mp4", shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void priceChangesAddNoListenersAndClosingTheLessonsRemovesThem() {
        Learn.prices("Zii");
        open();
        Market.ref("PriceData/videoPrice").setValue("25");
        Market.idle();
        String payment = "Payments/WholePackage/AllVideos/" + Market.DEVICE;
        // Still one listener each after the price change, so reloading prices must not attach
        // another.
        assertEquals(Arrays.asList(1, 1), Market.listeners("VideoLessons/141", payment));
        // Read just before closing: the screen must take off exactly one PriceData listener, so
        // for example 3 here must become 2.
        int prices = FirebaseDatabase.listenersStub("PriceData");
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(0, 0, prices - 1), Market.listeners("VideoLessons/141", payment, "PriceData"));
    }
}
