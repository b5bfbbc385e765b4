/*
 * Tests the buyer's downloads, a bought bundle's items and the video viewer against the stub
 * servers. setUp clears the review, payment and bundle nodes, seeds four media items of different
 * types and a bundle b1 holding two of them, records five paid sales (four to Amina, one quiz to
 * Brian) and signs Amina in. Helpers open a screen and lay it out, tap a row and report the
 * started screen and mediaId, and rate a row through its dialog. The tests check order, viewer
 * routing, a one-time rating that updates the item's rating and hides the button, refused reviews,
 * listener counts and video playback.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServers;

/** The buyer's downloads (Ngure with Downloads_Adapter), a bought bundle's items (BundleItemsActivity with BundleBought) and the video viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h4000dp")
public class DownloadsTest {

    @Before
    public void setUp() throws Exception {
        Market.reset();
        StubServers.start();
        // Clearing these nodes makes the first review found by the tests the one they just wrote.
        for (String node : new String[]{"MediaReviews", "Payments", "BundlesList", "BundleItem"}) Market.ref(node).removeValue();
        Market.media("d1", "Cell notes", "Notes", "Document", "50", 1_000L, 1);
        Market.media("p1", "Heart diagram", "Diagrams", "Photo", "30", 2_000L, 1);
        Market.media("q1", "Weekend tips", "Questions and Answers", "Quiz", "20", 3_000L, 1);
        Market.media("v1", "Photosynthesis lesson", "Lessons", "Video", "90", 4_000L, 1);
        Map<String, Object> bundle = new HashMap<>();
        bundle.put("bundleId", "b1");
        bundle.put("bundleName", "Form 4 bundle");
        bundle.put("bundleDescription", "Notes and tips");
        bundle.put("bundlePreview", "");
        bundle.put("sellerId", Market.BRIAN);
        Market.ref("BundlesList/b1").setValue(bundle);
        item("i1", "d1");
        item("i2", "q1");
        // Amina's sales are dated 10 to 40, so newest first they run b1 (40), v1 (30), p1 (20), d1
        // (10); the quiz q1 was sold to Brian and stays out of her list.
        sale("s1", "d1", "Document", Market.AMINA, 10L);
        sale("s2", "b1", "Bundle", Market.AMINA, 40L);
        sale("s3", "p1", "Photo", Market.AMINA, 20L);
        sale("s4", "v1", "Video", Market.AMINA, 30L);
        sale("s5", "q1", "Quiz", Market.BRIAN, 50L);
        Market.signInAmina();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Market.layout(activity);
        return activity;
    }

    private static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Taps the row showing title and answers which screen it opened with which mediaId. */
    private static String tap(Activity activity, String title) {
        // The row is found by its visible title anywhere in the window, and the helper answers
        // with the short class name, for example ".PdfViewerActivity d1".
        Market.row(activity.getWindow().getDecorView(), title).performClick();
        Intent opened = Market.started();
        return opened.getComponent().getShortClassName() + " " + opened.getStringExtra("mediaId");
    }

    /** Rates the row showing title with stars, and a comment unless it is empty. */
    private static void rate(Activity activity, String title, int stars, String comment) {
        // Each row's own rate button opens the dialog, whose stars and comment are filled in
        // before submitting; idle then lets the writes finish.
        Market.row(activity.getWindow().getDecorView(), title).findViewById(R.id.doc_rate).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((RatingBar) dialog.findViewById(R.id.rate)).setRating(stars);
        ((EditText) dialog.findViewById(R.id.review_edit)).setText(comment);
        dialog.findViewById(R.id.submit).performClick();
        Market.idle();
    }

    @Test
    public void listsTheBuyersPurchasesNewestFirst() {
        Ngure downloads = open(Ngure.class, new Intent());
        RecyclerView rows = list(downloads, R.id.uploads_rec);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.mediaTitle)).getText().toString());
        }
        assertEquals(Arrays.asList("Form 4 bundle", "Photosynthesis lesson", "Heart diagram", "Cell notes"), titles);
    }

    @Test
    public void opensEachPurchaseInTheViewerForItsType() {
        Ngure downloads = open(Ngure.class, new Intent());
        assertEquals(".PdfViewerActivity d1", tap(downloads, "Cell notes"));
        assertEquals(".PhotoViewActivity p1", tap(downloads, "Heart diagram"));
        assertEquals(".VideoViewActivity v1", tap(downloads, "Photosynthesis lesson"));
        assertEquals(".BundleItemsActivity b1", tap(downloads, "Form 4 bundle"));
    }

    @Test
    public void ratesAPurchaseOnce() {
        // Brian, the seller, has a push token, yet this rating with an empty comment must leave
        // the push log empty.
        Market.ref("Tokens/" + Market.BRIAN + "/token").setValue("brian-token");
        Ngure downloads = open(Ngure.class, new Intent());
        View row = Market.row(downloads.getWindow().getDecorView(), "Cell notes");
        rate(downloads, "Cell notes", 4, "");
        Map<?, ?> review = (Map<?, ?>) ((Map<?, ?>) Market.value("MediaReviews")).values().iterator().next();
        // The review stores the rating as the string "4.0", while the item's mediaRating becomes
        // the number 4.
        assertEquals("4.0", review.get("rating"));
        assertEquals("d1", review.get("mediaId"));
        assertEquals(4L, Market.value("Media/MediaList/d1/mediaRating"));
        // The row view taken before rating is checked afterwards: its rate button is gone, so the
        // purchase cannot be rated again.
        assertEquals(View.GONE, row.findViewById(R.id.doc_rate).getVisibility());
        assertTrue(StubServers.pushes().isEmpty());
    }

    @Test
    public void aBoughtBundleOpensAndRatesItsItems() {
        BundleItemsActivity items = open(BundleItemsActivity.class, new Intent().putExtra("mediaId", "b1"));
        // Both BundleItem entries point at b1, so the bundle shows two items, d1 and q1.
        assertEquals(2, list(items, R.id.bundleItemsRecycler).getAdapter().getItemCount());
        assertEquals(".PdfViewerActivity d1", tap(items, "Cell notes"));
        // A quiz item opens ViewOddActivity.
        assertEquals(".ViewOddActivity q1", tap(items, "Weekend tips"));
        Market.ref("Tokens/" + Market.BRIAN + "/token").setValue("brian-token");
        rate(items, "Weekend tips", 5, "Spot on");
        Map<?, ?> review = (Map<?, ?>) ((Map<?, ?>) Market.value("MediaReviews")).values().iterator().next();
        assertEquals("5.0", review.get("rating"));
        assertEquals("Spot on", review.get("reviewComment"));
        assertEquals(5L, Market.value("Media/MediaList/q1/mediaRating"));
        // The push to the seller is sent asynchronously, so the test waits until the stub server
        // has recorded one.
        Market.await(() -> !StubServers.pushes().isEmpty());
        assertTrue(StubServers.pushes().get(0).contains("New review: Weekend tips"));
        assertEquals(View.GONE, Market.row(items.getWindow().getDecorView(), "Weekend tips")
                .findViewById(R.id.doc_rate).getVisibility());
    }

    /** Rates the row showing title with a comment: refused first, then tapped twice once allowed. */
    private static void refusedThenTappedTwice(Activity activity, String title, String mediaId) {
        // denyStub refuses writes under MediaReviews/, so the first submit stores nothing, leaves
        // the rating at 0 and toasts the denial.
        FirebaseDatabase.denyStub = path -> path.startsWith("MediaReviews/");
        rate(activity, title, 4, "Clear");
        assertNull(Market.value("MediaReviews"));
        assertEquals(0L, Market.value("Media/MediaList/" + mediaId + "/mediaRating"));
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        FirebaseDatabase.denyStub = path -> false;
        // The dialog stays open after the refusal, and two quick submits must store exactly one
        // review and set the rating to 4.
        View submit = ShadowDialog.getLatestDialog().findViewById(R.id.submit);
        submit.performClick();
        submit.performClick();
        Market.idle();
        assertEquals(1, ((Map<?, ?>) Market.value("MediaReviews")).size());
        assertEquals(4L, Market.value("Media/MediaList/" + mediaId + "/mediaRating"));
        // No Tokens listener may be left behind once the review has been saved.
        assertEquals(0, FirebaseDatabase.listenersStub("Tokens"));
    }

    @Test
    public void aRefusedReviewIsNotCountedAndATapWhileSavingStoresNoSecond() {
        Market.ref("Tokens/" + Market.BRIAN + "/token").setValue("brian-token");
        refusedThenTappedTwice(open(Ngure.class, new Intent()), "Cell notes", "d1");
        // Clearing the reviews lets the bundle screen's check again expect a count of exactly one.
        Market.ref("MediaReviews").removeValue();
        refusedThenTappedTwice(open(BundleItemsActivity.class, new Intent().putExtra("mediaId", "b1")), "Weekend tips", "q1");
    }

    /** The rows keep one reviews listener each through a rebind and a new sale, and leave none when their screen closes. */
    @Test
    public void rebindingTheRowsAddsNoListenersAndClosingTheScreensRemovesThem() {
        // This is the baseline before either screen opens; each screen must come back to it once
        // destroyed.
        int reviews = FirebaseDatabase.listenersStub("MediaReviews");
        List<ActivityController<? extends Activity>> screens = Arrays.asList(Robolectric.buildActivity(Ngure.class),
                Robolectric.buildActivity(BundleItemsActivity.class, new Intent().putExtra("mediaId", "b1")));
        int[] lists = {R.id.uploads_rec, R.id.bundleItemsRecycler};
        for (int i = 0; i < screens.size(); i++) {
            Activity screen = screens.get(i).setup().get();
            Market.layout(screen);
            // This count, taken once the screen is showing, must survive both a rebind and a new
            // sale unchanged.
            int open = FirebaseDatabase.listenersStub("MediaReviews");
            list(screen, lists[i]).getAdapter().notifyDataSetChanged();
            Market.layout(screen);
            // A sale by anyone gives the downloads list a new adapter.
            sale("s" + (6 + i), "q1", "Quiz", Market.BRIAN, 60L);
            Market.layout(screen);
            assertEquals(open, FirebaseDatabase.listenersStub("MediaReviews"));
            screens.get(i).destroy();
            assertEquals(reviews, FirebaseDatabase.listenersStub("MediaReviews"));
        }
        // Once both screens are closed, no listener remains anywhere under Media/MediaList.
        assertEquals(0, Market.listenersUnder("Media/MediaList"));
    }

    @Test
    public void theVideoViewerPlaysTheItemsVideo() {
        VideoViewActivity video = open(VideoViewActivity.class, new Intent().putExtra("mediaId", "v1"));
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoView));
        // The video URI is the storage server's address followed by the media id, and the player
        // is left in the START state.
        assertEquals("http://127.0.0.1:9/v1", player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals("Photosynthesis lesson", ((TextView) video.findViewById(R.id.videoTitle)).getText().toString());
    }

    private static void item(String id, String mediaId) {
        Map<String, Object> item = new HashMap<>();
        // Every item belongs to bundle b1, which is the only bundle seeded.
        item.put("bundleId", "b1");
        item.put("mediaId", mediaId);
        item.put("itemId", id);
        Market.ref("BundleItem/" + id).setValue(item);
    }

    /**
     * Every seeded sale is Brian's and already paid; the date fills both downloadDate and
     * mediaDate and sets the order of the downloads list.
     */
    private static void sale(String id, String mediaId, String type, String buyer, long date) {
        Map<String, Object> sale = new HashMap<>();
        sale.put("mediaId", mediaId);
        sale.put("buyerId", buyer);
        sale.put("sellerId", Market.BRIAN);
        sale.put("paid", "Yes");
        sale.put("productPrice", "50");
        sale.put("productType", type);
        sale.put("downloadDate", String.valueOf(date));
        sale.put("mediaDate", String.valueOf(date));
        Market.ref("Payments/MediaSales/" + id).setValue(sale);
    }
}
