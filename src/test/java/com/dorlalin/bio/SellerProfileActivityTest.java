/*
 * Robolectric tests for the seller profile screen, opened for Brian while Amina is signed in.
 * setUp empties the media, payments, reviews and community nodes, then seeds three uploads, two
 * sales, two reviews and one follower, so every figure the screen shows comes from these records
 * alone. Tests read texts by view id and read the uploads list after forcing a wide layout. They
 * also switch the sort spinner and search box, click follow and message, and change Amina's logged
 * device to drive the sign-out path.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.chat_single_user.MessagesActivitySingleUser;
import com.google.firebase.auth.FirebaseAuth;
import com.taufiqrahman.reviewratings.RatingReviews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SellerProfileActivityTest {
    /**
     * Milliseconds in a day, used to date Brian's registration 95 days back, which the screen is
     * expected to show as Member 3 months.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private SellerProfileActivity activity;

    /** One of Brian's items; each sort of docSort orders the three differently. */
    private static void item(String id, String name, String price, long uploaded, int downloads, int rating, int views) {
        Market.media(id, name, "Notes", "Document", price, uploaded, downloads);
        // Rating and views are written onto the stored item so the Rating and Views sorts have
        // values to order by.
        Market.ref("Media/MediaList/" + id + "/mediaRating").setValue(rating);
        Market.ref("Media/MediaList/" + id + "/mediaViews").setValue(views);
    }

    @Before
    public void setUp() {
        Market.reset();
        for (String node : new String[]{"Media", "Payments", "MediaReviews", "Community"}) Market.ref(node).removeValue();
        Market.ref("profiles/" + Market.BRIAN + "/regDate").setValue(String.valueOf(System.currentTimeMillis() - 95 * DAY));
        // Each sort gives a distinct order for Algebra, Botany, Chemistry: uploaded 1, 2, 3;
        // downloads 5, 1, 3; rating 1, 9, 4; views 30, 20, 10; price 50, 100, 20.
        item("a", "Algebra", "50", 1, 5, 1, 30);
        item("b", "Botany", "100", 2, 1, 9, 20);
        item("c", "Chemistry", "20", 3, 3, 4, 10);
        // The two sales give docSold 2.
        Market.sale("s1", "a", Market.AMINA);
        Market.sale("s2", "b", Market.AMINA);
        // Reviews of 5.0 and 4.0 give an average of 4.5 over a count of 2.
        ReviewActivityTest.review("r1", "a", Market.AMINA, Market.BRIAN, "5.0", "Very clear");
        ReviewActivityTest.review("r2", "b", Market.AMINA, Market.BRIAN, "4.0", "Good pictures");
        // Chebet's follow sets the starting follower total to 1.
        FollowActivityTest.follow("c1", ChatListActivityTest.CHEBET, Market.BRIAN);
        // Signing in before the screen is built makes Amina the viewer who follows, messages and
        // gets signed out.
        Market.signInAmina();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SellerProfileActivity.class).putExtra("sellerId", Market.BRIAN);
        activity = Robolectric.buildActivity(SellerProfileActivity.class, intent).setup().get();
        Market.layout(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The names of the uploads, in the order shown. */
    private List<String> uploads() {
        Market.layout(activity);
        RecyclerView list = activity.findViewById(R.id.uploads_rec);
        // Wide enough for the horizontal list to bind every card.
        list.measure(View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 5000, list.getMeasuredHeight());
        List<String> names = new ArrayList<>(Market.texts(list));
        // retainAll keeps only the three upload names, in the order shown, and drops every other
        // text on the cards.
        names.retainAll(Arrays.asList("Algebra", "Botany", "Chemistry"));
        return names;
    }

    @Test
    public void showsTheProfileAgeSalesRatingsAndReputation() {
        assertEquals("Brian", text(R.id.username));
        assertEquals("Lakeside Secondary", text(R.id.schoolname));
        assertEquals("Member 3 months", text(R.id.period));
        assertEquals("2", text(R.id.docSold));
        assertTrue(text(R.id.lastItem).startsWith("Last item sold: "));
        // Bars run from five stars down; one 5.0 and one 4.0 review out of two put 50 in each of
        // the first two bars.
        assertArrayEquals(new int[]{50, 50, 0, 0, 0}, ((RatingReviews) activity.findViewById(R.id.ratingGraph)).getBarValues());
        assertEquals("4.5", text(R.id.averageTextView));
        assertEquals("2", text(R.id.countTextView));
        assertEquals("11", text(R.id.reputationLevel));
    }

    @Test
    public void listsTheUploadsInEachSortAndTheSearchBoxFilters() {
        // Expected orders by spinner position; for example, Best Sold puts Algebra (5 downloads)
        // before Chemistry (3) and Botany (1).
        String[][] orders = {
                {"Chemistry", "Botany", "Algebra"}, // Newest
                {"Algebra", "Chemistry", "Botany"}, // Best Sold
                {"Botany", "Chemistry", "Algebra"}, // Rating
                {"Algebra", "Botany", "Chemistry"}, // Views
                {"Botany", "Algebra", "Chemistry"}, // Price (Highest to lowest)
                {"Chemistry", "Algebra", "Botany"}, // Price (Lowest to highest)
        };
        Spinner sort = activity.findViewById(R.id.docSpinner);
        // Walking back from the last entry makes every setSelection a change of position,
        // including the final return to the first entry, which a Spinner would otherwise already
        // hold.
        for (int i = orders.length - 1; i >= 0; i--) {
            sort.setSelection(i);
            // The spinner's own item text is the failure message, so a failure names the sort that
            // broke.
            assertEquals(sort.getItemAtPosition(i).toString(), Arrays.asList(orders[i]), uploads());
        }
        RecyclerView list = activity.findViewById(R.id.uploads_rec);
        ((SearchView) activity.findViewById(R.id.search)).setQuery("botany", false);
        // The search filters after setQuery returns, so the test waits until a single row is left.
        Market.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Botany"), uploads());
    }

    @Test
    public void showsTheReviews() {
        List<String> reviews = Market.texts(activity.findViewById(R.id.reviewsRec));
        assertTrue(reviews.contains("Very clear"));
        assertTrue(reviews.contains("Good pictures"));
    }

    @Test
    public void followsAndUnfollows() {
        assertEquals("1", text(R.id.followersTotal));
        // Following writes a Community record with Amina as follower and raises the total from 1
        // to 2.
        activity.findViewById(R.id.follow).performClick();
        Market.idle();
        assertEquals("Unfollow", text(R.id.followtxt));
        assertEquals("2", text(R.id.followersTotal));
        assertTrue(Market.value("Community").toString().contains("followerId=" + Market.AMINA));

        // The second click unfollows, which brings the label back to Follow and the total back to
        // 1.
        activity.findViewById(R.id.follow).performClick();
        Market.idle();
        assertEquals("Follow", text(R.id.followtxt));
        assertEquals("1", text(R.id.followersTotal));
    }

    @Test
    public void messageOpensTheChat() {
        activity.findViewById(R.id.message).performClick();
        Intent intent = Market.started();
        assertEquals(MessagesActivitySingleUser.class.getName(), intent.getComponent().getClassName());
        // The chat opens with the seller's id in the userId extra.
        assertEquals(Market.BRIAN, intent.getStringExtra("userId"));
    }

    @Test
    public void anotherDeviceSignsOut() {
        // Changing the logged device while the screen is open signs Amina out, starts
        // SearchActivity with the clear-task flag and finishes the screen.
        Market.ref("profiles/" + Market.AMINA + "/loggedDevice").setValue("another-device");
        Market.idle();
        Intent intent = Market.started();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.isFinishing());
    }
}
