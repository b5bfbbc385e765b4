package com.dorlalin.bio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.taufiqrahman.reviewratings.RatingReviews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * The 4000dp-high display gives the long detail page room to lay out every view at once, so the
 * checks below can read and click views far down the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h4000dp")
public class ViewOddActivityTest {

    @Before
    public void setUp() {
        // The three nodes are emptied after the reset so that counts asserted below cannot pick up
        // records left by other tests: the review count, "1 sold", and Community being null after
        // an unfollow.
        Market.reset();
        for (String node : new String[]{"MediaReviews", "Community", "Payments"}) Market.ref(node).removeValue();
        // Item q1 sells for "20", which the cart label "Add to cart KES 20" and the stored
        // mediaAmount both show.
        Market.media("q1", "Weekend tips", "Questions and Answers", "Quiz", "20", 1_000L, 3);
        // This single sale of q1 to the signed-in user is what the screen reports as "1 sold".
        Market.sale("s1", "q1", Market.AMINA);
        Market.signInAmina();
    }

    /**
     * Each call builds a new activity, and every build counts as one more view of q1.
     * Market.layout runs a layout pass so that text views and RecyclerView adapters hold their
     * data before they are read.
     */
    private static ViewOddActivity open() {
        ViewOddActivity tip = Robolectric.buildActivity(ViewOddActivity.class, new Intent().putExtra("mediaId", "q1")).setup().get();
        Market.layout(tip);
        return tip;
    }

    private static String text(ViewOddActivity tip, int id) {
        return ((TextView) tip.findViewById(id)).getText().toString();
    }

    /**
     * Returns the class name of the Intent most recently handed to Market.started(), which tells
     * which screen a click opened.
     */
    private static String started() {
        return Market.started().getComponent().getClassName();
    }

    @Test
    public void opensAPhotoItem() {
        // A Photo-type item must open on the same screen and still show its title.
        Market.media("ph", "Lungs diagram", "Biology", "Photo", "30", 2_000L, 0);
        ViewOddActivity photo = Robolectric.buildActivity(ViewOddActivity.class, new Intent().putExtra("mediaId", "ph")).setup().get();
        Market.layout(photo);
        assertEquals("Lungs diagram", text(photo, R.id.title));
    }

    @Test
    public void leavingTheScreenStopsItsListeners() {
        // The controller is passed unstarted so the helper can run the screen's lifecycle itself;
        // the listed paths are the ones checked for listeners after the screen goes away.
        Market.assertReleased(Robolectric.buildActivity(ViewOddActivity.class, new Intent().putExtra("mediaId", "q1")),
                "Community", "profiles/" + Market.AMINA, "Cart/" + Market.AMINA);
    }

    @Test
    public void showsTheSellerSalesRatingsAndReviewsAndCountsTheView() {
        // With ratings 5.0 and 4.0, the average is (5 + 4) / 2 = 4.5 and the count is 2. Each
        // review is half of all reviews, so the five-to-one star bars read 50, 50, 0, 0, 0.
        Viewers.review("r1", "q1", "5.0", 1700000000000L);
        Viewers.review("r2", "q1", "4.0", 1700000001000L);
        ViewOddActivity tip = open();
        assertEquals("Weekend tips", text(tip, R.id.title));
        assertEquals("Brian", text(tip, R.id.username));
        assertEquals("1 sold", text(tip, R.id.soldAmount));
        assertEquals("4.5", text(tip, R.id.averageTextView));
        assertEquals("2", text(tip, R.id.countTextView));
        assertArrayEquals(new int[]{50, 50, 0, 0, 0}, ((RatingReviews) tip.findViewById(R.id.ratingGraph)).getBarValues());
        assertEquals(2, ((RecyclerView) tip.findViewById(R.id.reviewsRec)).getAdapter().getItemCount());
        // One open adds 1 to mediaViews, and the second open below brings it to 2.
        assertEquals(1L, Market.value("Media/MediaList/q1/mediaViews"));
        open();
        assertEquals(2L, Market.value("Media/MediaList/q1/mediaViews"));
    }

    @Test
    public void addToCartAndTheCheckoutCardLeadToCheckout() {
        ViewOddActivity tip = open();
        assertEquals("Add to cart KES 20", text(tip, R.id.payTextView));
        // Paying adds q1 to the user's cart, stored with mediaAmount as the string "20", and opens
        // a dialog whose checkout button leads to Riha.
        tip.findViewById(R.id.payBtn).performClick();
        Market.idle();
        assertEquals("20", ((Map<?, ?>) Market.value("Cart/" + Market.AMINA + "/q1")).get("mediaAmount"));
        ShadowDialog.getLatestDialog().findViewById(R.id.checkout).performClick();
        assertEquals(Riha.class.getName(), started());
        // Once the item is in the cart, the checkout card shows the cart total, and tapping the
        // card opens the same checkout dialog again.
        assertEquals("Checkout KES 20", text(tip, R.id.cartThing));
        tip.findViewById(R.id.cartCard).performClick();
        Market.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.checkout).performClick();
        assertEquals(Riha.class.getName(), started());
    }

    @Test
    public void followsAndUnfollowsTheSeller() {
        ViewOddActivity tip = open();
        tip.findViewById(R.id.followButton).performClick();
        Market.idle();
        // setUp emptied Community, so the only record in it is the one written by this click.
        Map<?, ?> follow = (Map<?, ?>) ((Map<?, ?>) Market.value("Community")).values().iterator().next();
        assertEquals(Market.AMINA, follow.get("followerId"));
        assertEquals(Market.BRIAN, follow.get("followedId"));
        assertEquals("Unfollow", text(tip, R.id.followtxt));
        tip.findViewById(R.id.followButton).performClick();
        Market.idle();
        // The second click deletes that record, which leaves the whole Community node empty.
        assertNull(Market.value("Community"));
        assertEquals("Follow", text(tip, R.id.followtxt));
    }

    @Test
    public void aGuestWhoFollowsIsSentToSignIn() {
        // With no user signed in, the follow click goes to ActivityLogin straight away, so nothing
        // needs to be run before checking.
        FirebaseAuth.getInstance().signOut();
        ViewOddActivity tip = open();
        tip.findViewById(R.id.followButton).performClick();
        assertEquals(ActivityLogin.class.getName(), started());
    }

    @Test
    public void opensTheChatWithTheSellerAndTheSellersProfile() {
        ViewOddActivity tip = open();
        tip.findViewById(R.id.message_Button).performClick();
        Intent chat = Market.started();
        // Both links pass on the seller's id: as "userId" to the chat, and as "sellerId" to the
        // profile.
        assertEquals(com.dorlalin.bio.chat_single_user.MessagesActivitySingleUser.class.getName(), chat.getComponent().getClassName());
        assertEquals(Market.BRIAN, chat.getStringExtra("userId"));
        tip.findViewById(R.id.profile_image).performClick();
        Intent profile = Market.started();
        assertEquals(SellerProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(Market.BRIAN, profile.getStringExtra("sellerId"));
    }

    @Test
    public void aCopyrightComplaintIsRecordedAndCounted() {
        ViewOddActivity tip = open();
        tip.findViewById(R.id.copyright).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.legalName_edit)).setText("Jane Wanjiru");
        ((EditText) form.findViewById(R.id.email_edit)).setText("jane@example.com");
        ((EditText) form.findViewById(R.id.description_edittext)).setText("My tips were copied");
        ((EditText) form.findViewById(R.id.link_edit)).setText("Weekend tips");
        ((EditText) form.findViewById(R.id.sign_edit)).setText("Jane Wanjiru");
        ((CheckBox) form.findViewById(R.id.checkFaith)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.checkAccurate)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.checkUnderstand)).setChecked(true);
        // The country list uses the spinnerMediaType id. Index 1 selects its second entry, and the
        // saved country is compared with whatever that entry is, not with a fixed string.
        Spinner country = form.findViewById(R.id.spinnerMediaType);
        country.setSelection(1);
        Market.layout(tip);
        form.findViewById(R.id.save).performClick();
        Market.idle();
        Map<?, ?> complaints = (Map<?, ?>) Market.value("CopyrightComplains");
        Map<?, ?> complaint = (Map<?, ?>) complaints.values().iterator().next();
        assertEquals("q1", complaint.get("mediaId"));
        assertEquals("Jane Wanjiru", complaint.get("reporterName"));
        assertEquals(country.getSelectedItem(), complaint.get("reporterCountry"));
        assertEquals("Pending", complaint.get("reportStatus"));
        // Each recorded complaint also adds 1 to the item's mediaComplain counter.
        assertEquals(1L, Market.value("Media/MediaList/q1/mediaComplain"));
    }
}
