/*
 * Robolectric tests for the category list screen, which is opened through open() with a
 * categoryName extra. Each test seeds media, sales, follows or bundles through Market and then
 * reads row titles from the laid-out RecyclerView. The sort order depends on the hour, so atHour
 * moves the JVM default time zone and tearDown puts it back. Several tests count database
 * listeners with FirebaseDatabase.listenersStub before and after rebinding, profile changes or
 * destroy, to check that rows and the screen add no extra listeners and remove their own. Others
 * click cart boxes and rows and check the stored cart entry or the next started intent.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The very tall screen qualifier lets every row fit on screen, so titles(), which reads only
 * attached children, sees the whole list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h4000dp")
public class SearchByCatActivityTest {
    /**
     * Captured per test instance so tearDown can undo the zone changes that atHour makes.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        Market.reset();
        Market.ref("Media/MediaList").removeValue();
        // Arguments follow the order of SellerProfileActivityTest.item: id, title, category, type,
        // price, upload time, downloads. The three TestCat items sort differently by upload time
        // (Gamma, Beta, Alpha) and by downloads (Gamma 9, Alpha 5, Beta 1).
        Market.media("a", "Alpha notes", "TestCat", "Document", "50", 1_000L, 5);
        Market.media("b", "Beta notes", "TestCat", "Document", "50", 2_000L, 1);
        Market.media("c", "Gamma notes", "TestCat", "Document", "50", 3_000L, 9);
        // Zeta sits in another category with price "0" and type Photo, which the tap test expects
        // to open straight in the photo viewer.
        Market.media("z", "Zeta diagrams", "OtherCat", "Photo", "0", 4_000L, 0);
        // The cards of a paid item wait for the sales records before they take taps.
        Market.sale("s0", "z", Market.BRIAN);
    }

    @After
    public void tearDown() {
        // The default zone is JVM-wide, so an atHour change left in place would shift the hour
        // that later tests see.
        TimeZone.setDefault(zone);
    }

    /** Puts the device's clock at the given hour of the day. */
    private static void atHour(int hour) {
        int utc = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // floorMod keeps the offset in 0..23; for hour 5 at 22 UTC it gives floorMod(-17, 24) = 7.
        int offset = Math.floorMod(hour - utc, 24);
        // Offsets above 14 are written as negative, because zones only reach GMT+14: for hour 20
        // at 3 UTC the offset 17 becomes GMT-7. The %+d format always writes a sign, so zero gives
        // GMT+0.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
    }

    private static SearchByCatActivity open(String category) {
        // setup() takes the activity through create, start and resume before the rows are laid
        // out.
        SearchByCatActivity screen = Robolectric.buildActivity(SearchByCatActivity.class,
                new Intent().putExtra("categoryName", category)).setup().get();
        Market.layout(screen);
        return screen;
    }

    private static List<String> titles(SearchByCatActivity screen) {
        RecyclerView list = screen.findViewById(R.id.myupload_recycler);
        List<String> titles = new ArrayList<>();
        // Only rows that are attached as children are read, so rows outside the laid-out area
        // would be missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.mediaTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void categorySortsNewestFirstEarlyAndMostDownloadedInTheEvening() {
        // At hour 5 the list is expected newest first by upload time: 3000, 2000, 1000.
        atHour(5);
        SearchByCatActivity screen = open("TestCat");
        assertEquals("TestCat", ((Toolbar) screen.findViewById(R.id.myupload_toolbar)).getTitle());
        // The title is set on the Toolbar itself, and the screen installs no support action bar.
        assertNull(screen.getSupportActionBar());
        assertEquals(Arrays.asList("Gamma notes", "Beta notes", "Alpha notes"), titles(screen));
        // At hour 20 a newly opened screen orders by downloads instead: 9, 5, 1.
        atHour(20);
        assertEquals(Arrays.asList("Gamma notes", "Alpha notes", "Beta notes"), titles(open("TestCat")));
    }

    @Test
    public void listsAllExploreAndBundles() {
        atHour(20);
        // The category None lists items from every category, under the title All media.
        SearchByCatActivity all = open("None");
        assertEquals("All media", ((Toolbar) all.findViewById(R.id.myupload_toolbar)).getTitle());
        assertTrue(titles(all).containsAll(Arrays.asList("Alpha notes", "Zeta diagrams")));

        // With Amina following Brian through a Community record, the Suggested list is expected to
        // hold all three items named below.
        Market.signInAmina();
        Map<String, Object> follow = new HashMap<>();
        follow.put("followerId", Market.AMINA);
        follow.put("followedId", Market.BRIAN);
        follow.put("followDate", "1");
        Market.ref("Community/f1").setValue(follow);
        assertTrue(titles(open("Suggested")).containsAll(Arrays.asList("Alpha notes", "Beta notes", "Zeta diagrams")));

        Map<String, Object> bundle = new HashMap<>();
        bundle.put("bundleId", "b1");
        bundle.put("bundleName", "Biology revision bundle");
        bundle.put("bundleStatus", "Available");
        bundle.put("bundlePrice", "100");
        bundle.put("sellerId", Market.BRIAN);
        bundle.put("bundleUploadDate", "1000");
        Market.ref("BundlesList/b1").setValue(bundle);
        // Bundle rows are read through all of their texts; the seller shows as the name followed
        // by a check mark.
        List<String> bundles = Market.texts(open("Bundles").findViewById(R.id.myupload_recycler));
        assertTrue(bundles.contains("Biology revision bundle"));
        assertTrue(bundles.contains("Brian \u2714"));
    }

    @Test
    public void searchBoxFiltersTheList() {
        SearchByCatActivity screen = open("None");
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery("zeta", false);
        RecyclerView list = screen.findViewById(R.id.myupload_recycler);
        // Filtering finishes after setQuery returns, so the test waits on the adapter count before
        // laying out and reading the rows.
        Market.await(() -> list.getAdapter().getItemCount() == 1);
        Market.layout(screen);
        assertEquals(Arrays.asList("Zeta diagrams"), titles(screen));
    }

    @Test
    public void profileChangesKeepOneCartListenerAndALeftScreenNoLongerSignsOut() {
        Market.signInAmina();
        // Both counts are taken before the screen opens, so the assertions measure only what the
        // screen adds.
        String cart = "Cart/" + Market.AMINA, profile = "profiles/" + Market.AMINA;
        int carts = FirebaseDatabase.listenersStub(cart), profiles = FirebaseDatabase.listenersStub(profile);
        ActivityController<SearchByCatActivity> screen = Robolectric.buildActivity(SearchByCatActivity.class,
                new Intent().putExtra("categoryName", "TestCat")).setup();
        Market.layout(screen.get());
        // Two profile changes in a row would leave two cart listeners if each change attached one;
        // the count must be exactly one above the start.
        Market.ref(profile + "/userName").setValue("Amina W");
        Market.ref(profile + "/userName").setValue("Amina K");
        Market.idle();
        assertEquals(carts + 1, FirebaseDatabase.listenersStub(cart));
        // After destroy, the cart and profile listener counts must return to their values from
        // before the screen opened.
        screen.destroy();
        assertEquals(carts, FirebaseDatabase.listenersStub(cart));
        assertEquals(profiles, FirebaseDatabase.listenersStub(profile));
        // This device change arrives after the screen is gone, so Amina must stay signed in.
        Market.ref(profile + "/loggedDevice").setValue("other-device");
        Market.idle();
        assertEquals(Market.AMINA, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void rebindingTheRowsAddsNoListeners() {
        Market.signInAmina();
        // Each row gives the category to open, then the paths whose listener counts must not
        // change when the rows are bound again.
        String[][] screens = {{"TestCat", "MediaReviews", "Payments/MediaSales", "profiles/" + Market.BRIAN, "Cart/" + Market.AMINA + "/a"},
                {"Bundles", "BundleItem", "Payments/MediaSales", "profiles/" + Market.BRIAN, "Cart/" + Market.AMINA + "/form4Bundle"}};
        for (String[] paths : screens) {
            SearchByCatActivity screen = open(paths[0]);
            // counts[0] stays unused so that indexes line up with paths.
            int[] counts = new int[paths.length];
            for (int i = 1; i < paths.length; i++) counts[i] = FirebaseDatabase.listenersStub(paths[i]);
            ((RecyclerView) screen.findViewById(R.id.myupload_recycler)).getAdapter().notifyDataSetChanged();
            Market.layout(screen);
            for (int i = 1; i < paths.length; i++) assertEquals(paths[i], counts[i], FirebaseDatabase.listenersStub(paths[i]));
        }
    }

    /** A sale written while a list stays open marks its row bought; the rows' listeners go with the screen. */
    @Test
    public void aPurchaseShowsOnTheOpenListAndClosingItRemovesTheRowsListeners() {
        Market.signInAmina();
        // This sale record is cleared first; the bundle row is then expected to show its price,
        // KES 110, until the sale below is written.
        Market.ref("Payments/MediaSales/saleViewersBundle").removeValue();
        // Each entry holds the category, the item id, the row title and the amount the row shows
        // before purchase.
        String[][] screens = {{"TestCat", "a", "Alpha notes", "KES 50"}, {"Bundles", "form4Bundle", "Form 4 Biology Bundle", "KES 110"}};
        for (String[] item : screens) {
            String[] paths = {"Payments/MediaSales", "Cart/" + Market.AMINA + "/" + item[1]};
            // Listener counts on the sales node and on the item's cart entry, taken before
            // opening, are the baseline the destroyed screen must return to.
            List<Integer> before = Market.listeners(paths);
            ActivityController<SearchByCatActivity> screen = Robolectric.buildActivity(SearchByCatActivity.class,
                    new Intent().putExtra("categoryName", item[0])).setup();
            Market.layout(screen.get());
            View row = Market.row(screen.get().findViewById(R.id.myupload_recycler), item[2]);
            TextView amount = row.findViewById(R.id.amount);
            assertEquals(item[3], amount.getText().toString());
            // As the checkout writes it once the payment is confirmed.
            Market.sale("bought" + item[1], item[1], Market.AMINA);
            Market.idle();
            // The row that is already on screen, not a rebound one, must change its amount to a
            // check mark and hide its cart box.
            assertEquals("\u2714", amount.getText().toString());
            assertEquals(View.INVISIBLE, row.findViewById(R.id.checkOutBtn).getVisibility());
            screen.destroy();
            assertEquals(before, Market.listeners(paths));
        }
    }

    @Test
    public void aShorterBundleSearchBringsBackTheRowsALongerOneHid() {
        SearchByCatActivity screen = open("Bundles");
        SearchView search = screen.findViewById(R.id.searchView);
        RecyclerView list = screen.findViewById(R.id.myupload_recycler);
        search.setQuery("brian", false);
        Market.await(() -> list.getAdapter().getItemCount() == 1);
        // Shortening the query must filter the full bundle list again, not just the single row
        // that brian left, so two rows come back.
        search.setQuery("b", false);
        Market.await(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void anotherDeviceSignInSignsThisOneOutAndGoesHome() {
        Market.signInAmina();
        // The cart entry and the sign-in on another device both exist before the screen opens, so
        // the check runs as the screen opens.
        Market.ref("Cart/" + Market.AMINA + "/a/mediaAmount").setValue("50");
        Market.ref("profiles/" + Market.AMINA + "/loggedDevice").setValue("other-device");
        SearchByCatActivity screen = open("TestCat");
        // Opening signs Amina out and removes her whole cart node. It also starts SearchActivity
        // with exactly the new-task and clear-task flags and finishes this screen.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(Market.value("Cart/" + Market.AMINA));
        Intent home = Market.started();
        assertEquals(SearchActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cartBoxAddsToTheCartAndRemovesFromIt() {
        Market.signInAmina();
        SearchByCatActivity screen = open("TestCat");
        // The count is taken after opening, so whatever the cart box brings up must leave no
        // listener behind by the end.
        int carts = FirebaseDatabase.listenersStub("Cart/" + Market.AMINA);
        CheckBox box = Market.row(screen.findViewById(R.id.myupload_recycler), "Alpha notes").findViewById(R.id.checkOutBtn);
        // The first click writes the cart entry with the row's price and type Single, and it shows
        // the cart card.
        box.performClick();
        Market.idle();
        Map<?, ?> entry = (Map<?, ?>) Market.value("Cart/" + Market.AMINA + "/a");
        assertEquals("50", entry.get("mediaAmount"));
        assertEquals("Single", entry.get("itemType"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cartCard).getVisibility());
        // A second click deletes the entry and leaves the box unchecked.
        box.performClick();
        Market.idle();
        assertNull(Market.value("Cart/" + Market.AMINA + "/a"));
        assertFalse(box.isChecked());
        assertEquals("the closed cart dialog leaves no listener", carts, FirebaseDatabase.listenersStub("Cart/" + Market.AMINA));
    }

    @Test
    public void tapOpensTheViewerOfAFreeOrOwnedItemAndThePreviewOfAnother() {
        Market.signInAmina();
        // This sale makes Amina the buyer of Beta notes, so that item counts as owned.
        Market.sale("s1", "b", Market.AMINA);
        RecyclerView list = open("None").findViewById(R.id.myupload_recycler);

        // Zeta is free and of type Photo, so tapping its row goes straight to the photo viewer.
        Market.row(list, "Zeta diagrams").performClick();
        assertViewer(PhotoViewActivity.class, "z");
        // Beta is an owned Document, and tapping its icon opens the PDF viewer.
        Market.row(list, "Beta notes").findViewById(R.id.media_icon).performClick();
        assertViewer(PdfViewerActivity.class, "b");
        // Alpha is neither free nor owned, so a tap opens only the preview.
        Market.row(list, "Alpha notes").performClick();
        assertViewer(PreviewActivity.class, "a");
    }

    @Test
    public void signedOutCartBoxOpensLogin() {
        SearchByCatActivity screen = open("TestCat");
        // When signed out, the cart card stays hidden and the cart box leads to login instead of
        // writing an entry.
        assertEquals(View.GONE, screen.findViewById(R.id.cartCard).getVisibility());
        Market.row(screen.findViewById(R.id.myupload_recycler), "Alpha notes").findViewById(R.id.checkOutBtn).performClick();
        assertEquals(ActivityLogin.class.getName(), Market.started().getComponent().getClassName());
    }

    /**
     * Checks the target class of the next started intent and its mediaId extra.
     */
    private static void assertViewer(Class<?> viewer, String mediaId) {
        Intent intent = Market.started();
        assertEquals(viewer.getName(), intent.getComponent().getClassName());
        assertEquals(mediaId, intent.getStringExtra("mediaId"));
    }
}
