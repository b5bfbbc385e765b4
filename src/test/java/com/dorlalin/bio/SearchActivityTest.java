/*
 * Robolectric tests for the home search screen. setUp clears the media list and seeds two items in
 * different categories, with Brian verified and Amina only active. It then opens and lays out the
 * screen. categoryRow finds a category's row in the outer list, and the tests read the media and
 * seller lists inside it. Other tests cover the search box filtering, the view-all and menu
 * navigation, and that testimonial rows remove their listeners.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h4000dp")
public class SearchActivityTest {
    private SearchActivity home;

    @Before
    public void setUp() {
        Market.reset();
        // Media is cleared so each category holds only the items seeded here.
        Market.ref("Media/MediaList").removeValue();
        Market.media("t1", "Cell division notes", "Notes", "Document", "50", 1_700_000_000_000L, 3);
        Market.media("t2", "KCSE 2019 paper", "Past Papers", "Photo", "0", 1_700_000_100_000L, 1);
        // Only Brian is marked Verified, which is what earns the tick.
        Market.ref("profiles/" + Market.BRIAN + "/userActive").setValue("Verified");
        Market.ref("profiles/" + Market.AMINA + "/userActive").setValue("Active");
        home = Robolectric.setupActivity(SearchActivity.class);
        Market.layout(home);
    }

    /** The category row titled name. */
    private View categoryRow(String name) {
        // Scans the laid-out rows for a visible title equal to name. It throws if none matches, so
        // a missing category fails the test.
        RecyclerView outer = home.findViewById(R.id.outerRecycler);
        for (int i = 0; i < outer.getChildCount(); i++) {
            View row = outer.getChildAt(i);
            TextView title = row.findViewById(R.id.outer_category);
            if (title.getVisibility() == View.VISIBLE && title.getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void listsEachCategoryWithItsMedia() {
        List<String> notes = Market.texts(categoryRow("Notes").findViewById(R.id.rv_outer));
        List<String> papers = Market.texts(categoryRow("Past Papers").findViewById(R.id.rv_outer));
        assertTrue(notes.contains("Cell division notes"));
        assertTrue(papers.contains("KCSE 2019 paper"));
        assertFalse(papers.contains("Cell division notes"));
        // The "Select Category" entry must not appear as a listed row.
        assertFalse(Market.texts(home.findViewById(R.id.outerRecycler)).contains("Select Category"));
    }

    @Test
    public void verifiedSellersFillRowTwoAndGetTheTickOnTheirCards() {
        List<String> sellers = Market.texts(categoryRow("Past Papers").findViewById(R.id.rv_seller));
        // On the seller row the tick follows the name directly; on media cards there is a space
        // before it.
        assertTrue(sellers.contains("Brian\u2714"));
        assertFalse(sellers.contains("Amina\u2714"));
        assertTrue(Market.texts(categoryRow("Notes").findViewById(R.id.rv_outer)).contains("Brian \u2714"));
    }

    @Test
    public void testimonialRowsLeaveNoListeners() {
        // Chebet is seeded and set as a testimonial's seller, so a testimonial row reads her
        // profile.
        ChatListActivityTest.chebet();
        Market.ref("Testimonials/testimonial1/sellerId").setValue(ChatListActivityTest.CHEBET);
        Market.dropsItsListeners(SearchActivity.class, null, "profiles/" + ChatListActivityTest.CHEBET);
    }

    @Test
    public void viewAllOpensThatCategory() {
        categoryRow("Past Papers").findViewById(R.id.view_all).performClick();
        Intent intent = Market.started();
        assertEquals(SearchByCatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Past Papers", intent.getStringExtra("categoryName"));
    }

    @Test
    public void searchBoxFiltersAllMedia() {
        RecyclerView results = home.findViewById(R.id.suggestedRecycler);
        ((SearchView) home.findViewById(R.id.searchView)).setQuery("kcse", false);
        // Lower-case "kcse" matching "KCSE 2019 paper" shows the match ignores case; the test
        // waits for exactly one result.
        Market.await(() -> results.getAdapter().getItemCount() == 1);
        Market.layout(home);
        assertEquals(View.VISIBLE, results.getVisibility());
        // While search results are shown, the home lists are hidden.
        assertEquals(View.GONE, home.findViewById(R.id.homeLists).getVisibility());
        assertTrue(Market.texts(results).contains("KCSE 2019 paper"));
    }

    @Test
    public void theMenuOpensItsScreensAndSendsAVisitorToSignInForTheAccountOnes() {
        // The PopupMenu is there only to supply an empty Menu for the screen to fill.
        Menu menu = new PopupMenu(home, home.findViewById(R.id.searchView)).getMenu();
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(R.id.menu_explore));
        Intent explore = Market.started();
        assertEquals(SearchByCatActivity.class.getName(), explore.getComponent().getClassName());
        assertEquals("Suggested", explore.getStringExtra("categoryName"));
        home.onOptionsItemSelected(menu.findItem(R.id.menu_notes));
        assertEquals(FormActivity.class.getName(), Market.started().getComponent().getClassName());
        home.onOptionsItemSelected(menu.findItem(R.id.menu_profile));
        // No one is signed in yet, so the profile item opens the login screen.
        assertEquals(ActivityLogin.class.getName(), Market.started().getComponent().getClassName());
        Market.signInAmina();
        // Once Amina is signed in, the same item opens her profile.
        home.onOptionsItemSelected(menu.findItem(R.id.menu_profile));
        assertEquals(ProfileActivity.class.getName(), Market.started().getComponent().getClassName());
    }
}
