/*
 * Robolectric tests of the screen that lists a user's followers or followings, chosen by the
 * "follow" extra. setUp clears Community, writes two follow records (Brian follows Amina, Amina
 * follows Chebet) and signs in Amina. Followers must therefore show Brian only, and followings
 * Chebet only. The tests also check that no listener is left on the paths read and that tapping a
 * row opens that seller's page.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FollowActivityTest {

    /** A Community record: follower follows followed. */
    static void follow(String key, String follower, String followed) {
        Map<String, Object> f = new HashMap<>();
        f.put("followerId", follower);
        f.put("followedId", followed);
        // A fixed date, so the records are the same on every run.
        f.put("followDate", "1700000000000");
        Market.ref("Community/" + key).setValue(f);
    }

    @Before
    public void setUp() {
        Market.reset();
        // Cleared so only the two records written below exist.
        Market.ref("Community").removeValue();
        ChatListActivityTest.chebet();
        follow("c1", Market.BRIAN, Market.AMINA);
        follow("c2", Market.AMINA, ChatListActivityTest.CHEBET);
        Market.signInAmina();
    }

    private RecyclerView list(String which) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowActivity.class).putExtra("follow", which);
        FollowActivity activity = Robolectric.buildActivity(FollowActivity.class, intent).setup().get();
        // Lays out the screen so the list binds its rows before texts or row read them.
        Market.layout(activity);
        return activity.findViewById(R.id.userRec);
    }

    @Test
    public void theExtraChoosesFollowersOrFollowings() {
        List<String> followers = Market.texts(list("followers"));
        assertTrue(followers.contains("Brian"));
        assertFalse(followers.contains("Chebet"));
        List<String> followings = Market.texts(list("followings"));
        assertTrue(followings.contains("Chebet"));
        assertFalse(followings.contains("Brian"));
    }

    @Test
    public void neitherTheScreenNorItsRowsLeaveListeners() {
        for (String which : new String[]{"followers", "followings"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowActivity.class).putExtra("follow", which);
            // Each variant is checked against the Community path and the two profile paths its
            // rows read.
            Market.dropsItsListeners(FollowActivity.class, intent, "Community", "profiles/" + Market.BRIAN, "profiles/" + ChatListActivityTest.CHEBET);
        }
    }

    @Test
    public void aRowOpensThatSellersPage() {
        Market.row(list("followers"), "Brian").performClick();
        Intent intent = Market.started();
        assertEquals(SellerProfileActivity.class.getName(), intent.getComponent().getClassName());
        // The row passes the follower's id as sellerId.
        assertEquals(Market.BRIAN, intent.getStringExtra("sellerId"));
    }
}
