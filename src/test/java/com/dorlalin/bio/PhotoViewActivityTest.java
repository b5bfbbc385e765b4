/*
 * Robolectric tests cover the photo item screen, opened for p1 on a 411dp by 4000dp screen so
 * every section is laid out. setUp resets the database, starts StubServers, clears MediaReviews
 * and Community, stores p1 with the PHOTO bytes and a second photo, p2, and signs in. Each test
 * opens p1 and checks one area: details, the bottom sheet, the download behind the consent box,
 * following, reviews, the cart card, listener release or the guest view. tearDown stops the
 * servers.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h4000dp")
public class PhotoViewActivityTest {
    /**
     * Five bytes are stored as p1's file, and both saved copies must come back identical.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

    @Before
    public void setUp() throws Exception {
        Market.reset();
        StubServers.start();
        // Both nodes start empty, so a follow gives exactly one Community entry, an unfollow can
        // leave the node null and review counts start at zero.
        for (String node : new String[]{"MediaReviews", "Community"}) Market.ref(node).removeValue();
        Viewers.stored("p1", "Heart diagram", "Photo", "heart", PHOTO);
        // p2 is a second Photo item, and it is expected among the related items of p1.
        Market.media("p2", "Lungs diagram", "Biology", "Photo", "0", 2_000L, 0);
        Market.signInAmina();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private static PhotoViewActivity open() {
        // This opens p1 and lays the screen out, so the recycler rows and text fields can be read.
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent().putExtra("mediaId", "p1")).setup().get();
        Market.layout(photo);
        return photo;
    }

    private static String text(PhotoViewActivity photo, int id) {
        return ((TextView) photo.findViewById(id)).getText().toString();
    }

    /** Ticks the consent box if asked, then taps OK. */
    private static void consent(boolean tick) {
        // The latest dialog is fetched on each call, so a second consent() acts on whatever dialog
        // is showing at that moment.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkUnderstand)).setChecked(tick);
        dialog.findViewById(R.id.okButton).performClick();
    }

    @Test
    public void showsThePhotosDetailsAndTheRelatedItems() {
        PhotoViewActivity photo = open();
        // Title, description, download count and seller name all come from the p1 record stored in
        // setUp, and p2 must appear among the related items.
        assertEquals("Heart diagram", text(photo, R.id.video_title));
        assertEquals("Heart diagram for Form 4", text(photo, R.id.video_description));
        assertEquals("2 Downloads", text(photo, R.id.sales_number));
        assertEquals("Brian", text(photo, R.id.ProfileName));
        assertTrue(Market.texts(photo.findViewById(R.id.videosRelated)).contains("Lungs diagram"));
    }

    @Test
    public void expandsAndCollapsesTheBottomSheet() {
        PhotoViewActivity photo = open();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(photo.findViewById(R.id.bottom_sheet));
        // The first tap must expand the sheet and the second must collapse it, with each state
        // read after a fresh Market.layout.
        photo.findViewById(R.id.expand).performClick();
        Market.layout(photo);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        photo.findViewById(R.id.expand).performClick();
        Market.layout(photo);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
    }

    @Test
    public void downloadsThePhotoOnlyOnceTheCopyrightBoxIsTicked() throws Exception {
        PhotoViewActivity photo = open();
        photo.findViewById(R.id.payBtn).performClick();
        // With the box unticked, OK only shows a toast. With it ticked, the download runs and ends
        // with notification 123 reading "Downloaded".
        consent(false);
        assertEquals("Please agree above before downloading this file", ShadowToast.getTextOfLatestToast());
        consent(true);
        NotificationManager notifications = photo.getSystemService(NotificationManager.class);
        Market.await(() -> "Downloaded".equals(shadowOf(notifications).getNotification(123)
                .extras.getString("android.text")));
        // The file is kept in the app's files directory under its file name, heart, and copied to
        // Pictures under the title plus .jpg.
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(photo.getFilesDir(), "heart").toPath()));
        assertArrayEquals(PHOTO, Viewers.savedCopy(photo, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "Heart diagram.jpg", "Pictures"));
        assertTrue(ShadowToast.showedToast("Saved to Pictures"));
    }

    @Test
    public void theSellersPictureOpensTheProfile() {
        PhotoViewActivity photo = open();
        // The seller's id is passed as the "sellerId" extra.
        photo.findViewById(R.id.profileImage).performClick();
        Intent started = Market.started();
        assertEquals(SellerProfileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Market.BRIAN, started.getStringExtra("sellerId"));
    }

    @Test
    public void followsAndUnfollowsTheSeller() {
        PhotoViewActivity photo = open();
        assertEquals("0 followers", text(photo, R.id.review));
        // The first tap writes one Community entry linking follower and followed and raises the
        // count to 1. The second tap removes it, leaving Community null and the count at 0.
        photo.findViewById(R.id.followButton).performClick();
        Market.idle();
        Map<?, ?> community = (Map<?, ?>) Market.value("Community");
        Map<?, ?> follow = (Map<?, ?>) community.values().iterator().next();
        assertEquals(Market.AMINA, follow.get("followerId"));
        assertEquals(Market.BRIAN, follow.get("followedId"));
        assertEquals("1 followers", text(photo, R.id.review));
        assertEquals("Unfollow", text(photo, R.id.followtxt));
        photo.findViewById(R.id.followButton).performClick();
        Market.idle();
        assertNull(Market.value("Community"));
        assertEquals("0 followers", text(photo, R.id.review));
    }

    @Test
    public void showsTheReviewsAndTheirAverage() {
        // Ratings of 4.0 and 5.0 give an average of (4.0 + 5.0) / 2 = 4.5 and a count of "(2)",
        // and both rows reach the adapter.
        Viewers.review("r1", "p1", "4.0", 1L);
        Viewers.review("r2", "p1", "5.0", 2L);
        PhotoViewActivity photo = open();
        assertEquals(4.5f, ((RatingBar) photo.findViewById(R.id.rating_bar)).getRating(), 0.01f);
        assertEquals("(2)", text(photo, R.id.mediaRating));
        assertEquals(2, ((RecyclerView) photo.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aReviewIsStoredCountedAndPushedToTheSeller() {
        Market.ref("Tokens/" + Market.BRIAN + "/token").setValue("brian-token");
        PhotoViewActivity photo = open();
        ((RatingBar) photo.findViewById(R.id.rate)).setRating(4);
        ((EditText) photo.findViewById(R.id.sendReview)).setText("Clear labels");
        // There are two taps in a row, and only one review may be stored; this is checked once the
        // seller's push has arrived.
        photo.findViewById(R.id.sendBtn).performClick();
        photo.findViewById(R.id.sendBtn).performClick();
        Market.await(() -> !StubServers.pushes().isEmpty());
        Map<?, ?> reviews = (Map<?, ?>) Market.value("MediaReviews");
        assertEquals("a second tap while saving stores no second review", 1, reviews.size());
        // No listener may remain on Tokens once the push has been sent.
        assertEquals(0, FirebaseDatabase.listenersStub("Tokens"));
        Map<?, ?> review = (Map<?, ?>) reviews.values().iterator().next();
        assertEquals("4.0", review.get("rating"));
        assertEquals("Clear labels", review.get("reviewComment"));
        assertEquals(Market.AMINA, review.get("userId"));
        // The review stores its rating as the text "4.0". The item's mediaRating becomes the
        // number 4, up from the 0 it keeps when the write is refused.
        assertEquals(4L, Market.value("Media/MediaList/p1/mediaRating"));
        assertTrue(StubServers.pushes().get(0).contains("New review: Heart diagram"));
        assertTrue(StubServers.pushes().get(0).contains("brian-token"));
        // After a successful send the review form is hidden.
        assertEquals(View.GONE, photo.findViewById(R.id.relative).getVisibility());
    }

    @Test
    public void aRefusedReviewIsNotCounted() {
        PhotoViewActivity photo = open();
        // Refusal is set after open(), so the screen loads normally and only the review write
        // under MediaReviews/ fails.
        FirebaseDatabase.denyStub = path -> path.startsWith("MediaReviews/");
        ((RatingBar) photo.findViewById(R.id.rate)).setRating(4);
        ((EditText) photo.findViewById(R.id.sendReview)).setText("Clear labels");
        photo.findViewById(R.id.sendBtn).performClick();
        Market.idle();
        // A refused review leaves mediaRating at 0, shows the database error and hides the
        // progress bar.
        assertEquals(0L, Market.value("Media/MediaList/p1/mediaRating"));
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, photo.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void leavingTheScreenStopsItsListenersAndTheReviewRowsReadOnce() {
        Viewers.review("r1", "p1", "4.0", 1_000L);
        Market.assertReleased(Robolectric.buildActivity(PhotoViewActivity.class, new Intent().putExtra("mediaId", "p1")),
                "MediaReviews", "Community", "profiles/" + Market.AMINA, "Cart/" + Market.AMINA);
        // Besides the released paths, the media item and the seller's profile must also hold no
        // listener after the screen is gone.
        assertEquals(0, FirebaseDatabase.listenersStub("Media/MediaList/p1"));
        assertEquals(0, FirebaseDatabase.listenersStub("profiles/" + Market.BRIAN));
    }

    @Test
    public void theCartCardOpensCheckout() {
        Map<String, Object> item = new HashMap<>();
        item.put("mediaId", "p2");
        item.put("mediaAmount", "50");
        item.put("itemType", "Single");
        Market.ref("Cart/" + Market.AMINA + "/p2").setValue(item);
        PhotoViewActivity photo = open();
        // The single cart item, with amount "50", gives the label "Checkout KES 50".
        assertEquals("Checkout KES 50", text(photo, R.id.cartThing));
        photo.findViewById(R.id.cartCard).performClick();
        assertEquals(Riha.class.getName(), Market.started().getComponent().getClassName());
    }

    @Test
    public void aGuestSeesThePhotoWithoutTheReviewForm() {
        // The user is signed out before opening, so the details still show but the review form
        // does not.
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        PhotoViewActivity photo = open();
        assertEquals("Heart diagram", text(photo, R.id.video_title));
        assertFalse(photo.findViewById(R.id.relative).isShown());
    }
}
