/*
 * Checks the chat list screen against Market's in-memory data, with a third profile added beside
 * the two seeded ones. setUp resets the data, adds Chebet's profile and then signs Amina in; the
 * order matters because the profile must exist after the reset. The test writes Amina's chat list
 * entries and opens the screen. It then checks that the list shows only the people Amina chatted
 * with, that a search narrows the rows, and that tapping a row opens that person's seller profile.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.chat_single_user.ChatListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatListActivityTest {
    /**
     * One id serves as both the key under profiles/ and the key under Amina's ChatLists node, so
     * the list can resolve the entry to Chebet's name.
     */
    static final String CHEBET = "chebetUid000000000000000003";

    /** A third person's profile, besides the data file's two. */
    static void chebet() {
        Map<String, Object> p = new HashMap<>();
        p.put("userId", CHEBET);
        p.put("userName", "Chebet");
        p.put("userPhoto", "No");
        p.put("userInstitution", "Highway Girls");
        p.put("userActive", "Active");
        p.put("disputeStatus", "No");
        p.put("loggedDevice", "other-device");
        p.put("regDate", "1600000000000");
        Market.ref("profiles/" + CHEBET).setValue(p);
    }

    @Before
    public void setUp() {
        // The reset comes first so that the profile written by chebet() survives into the test.
        Market.reset();
        chebet();
        Market.signInAmina();
    }

    @Test
    public void listsThePeopleChattedWithFiltersThemAndOpensTheirProfile() {
        // Each chat list entry sits under ChatLists/<viewer>/<other user> and holds that user's id
        // in an id child.
        Market.ref("ChatLists/" + Market.AMINA + "/" + Market.BRIAN + "/id").setValue(Market.BRIAN);
        Market.ref("ChatLists/" + Market.AMINA + "/" + CHEBET + "/id").setValue(CHEBET);
        ChatListActivity activity = Robolectric.setupActivity(ChatListActivity.class);
        Market.layout(activity);
        RecyclerView list = activity.findViewById(R.id.userRec);
        List<String> texts = Market.texts(list);
        // Brian's row is matched by prefix because its text may carry more after the name;
        // Chebet's row must match exactly.
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Brian")));
        assertTrue(texts.contains("Chebet"));
        // The signed-in user never appears in her own chat list.
        assertFalse(texts.contains("Amina"));

        ((SearchView) activity.findViewById(R.id.search)).setQuery("CHE", false);
        // The filter does not apply at once, so the test waits for the single remaining row and
        // then lays the list out again before reading it.
        Market.await(() -> list.getAdapter().getItemCount() == 1);
        Market.layout(activity);
        assertFalse(Market.texts(list).stream().anyMatch(t -> t.startsWith("Brian")));

        // A row click should start SellerProfileActivity with the tapped person's id in the
        // sellerId extra.
        Market.row(list, "Chebet").performClick();
        Intent intent = Market.started();
        assertEquals(SellerProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CHEBET, intent.getStringExtra("sellerId"));
    }
}
