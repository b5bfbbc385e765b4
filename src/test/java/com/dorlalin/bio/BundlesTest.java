/*
 * Drives the bundle screens under Robolectric as the signed-in seller Amina and reads back what
 * they wrote through Selling.value. It covers creating a bundle from picked uploads, editing it,
 * removing items, hiding it and listing it. Each action is a click followed by idle, so queued
 * callbacks run before the asserts. FirebaseDatabase.denyStub makes chosen paths refuse writes, to
 * exercise the error paths. listenersStub counts a path's listeners, to check that screens and
 * rows leave none behind. The data has biologyPack as Amina's bundle, with two items and price
 * "350".
 */
package com.dorlalin.bio;

import static com.dorlalin.bio.Selling.idle;
import static com.dorlalin.bio.Selling.row;
import static com.dorlalin.bio.Selling.rowNamed;
import static com.dorlalin.bio.Selling.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.google.firebase.database.FirebaseDatabase.listenersStub;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BundlesTest {

    /**
     * Signs Amina in before each test, so every screen runs as her.
     */
    @Before
    public void setUp() throws Exception {
        Selling.signInAmina();
    }

    /**
     * Runs after every test, whether it passed or failed, so StubServers is always stopped.
     */
    @After
    public void tearDown() {
        StubServers.stop();
    }

    /**
     * Builds the create screen, idles so the uploads list loads, taps the first picks rows and
     * fills in the title and description. Pressing proceed is left to the caller. picks must not
     * exceed the number of loaded uploads, or row finds nothing.
     */
    private CreateBundleActivity createWithPicks(int picks) {
        CreateBundleActivity screen = Robolectric.buildActivity(CreateBundleActivity.class).setup().get();
        idle();
        RecyclerView uploads = screen.findViewById(R.id.pick_recyclerview);
        for (int i = 0; i < picks; i++) {
            row(uploads, i).itemView.performClick();
        }
        ((EditText) screen.findViewById(R.id.title_edittext)).setText("Revision pack");
        ((EditText) screen.findViewById(R.id.description_edittext)).setText("Everything for the mock");
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static long itemsOf(String bundleId) {
        // Counts the children of BundleItem whose bundleId matches; the unchecked cast is needed
        // because value returns an Object. biologyPack starts with 2.
        return ((Map<String, Map<String, Object>>) value("BundleItem")).values().stream()
                .filter(item -> bundleId.equals(item.get("bundleId"))).count();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void proceedWritesTheBundleAndItsItems() {
        CreateBundleActivity screen = createWithPicks(2);
        // Each tapped upload adds one row to the picked list.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.picked_recyclerview)).getAdapter().getItemCount());
        screen.findViewById(R.id.proceed_button).performClick();
        idle();

        // The bundle is found by name because its key is generated when it is written; its
        // bundleId field then links its items.
        Map<String, Map<String, Object>> bundles = (Map<String, Map<String, Object>>) value("BundlesList");
        Map<String, Object> bundle = bundles.values().stream()
                .filter(b -> "Revision pack".equals(b.get("bundleName"))).findFirst().get();
        assertEquals(Selling.AMINA, bundle.get("sellerId"));
        assertEquals("Available", bundle.get("bundleStatus"));
        assertEquals(2, itemsOf((String) bundle.get("bundleId")));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anItemRemovedFromThePicksLeavesTooFewAndProceedDoesNothing() {
        // The bundle count is taken before anything is created, so the test can show that proceed
        // added none.
        int bundles = ((Map<?, ?>) value("BundlesList")).size();
        CreateBundleActivity screen = createWithPicks(2);
        RecyclerView picked = screen.findViewById(R.id.picked_recyclerview);
        // Removing one of the two picks leaves a single item, which is too few for proceed to
        // write a bundle.
        row(picked, 0).itemView.findViewById(R.id.removeButton).performClick();
        idle();
        assertEquals(1, picked.getAdapter().getItemCount());

        screen.findViewById(R.id.proceed_button).performClick();
        idle();
        assertEquals(bundles, ((Map<?, ?>) value("BundlesList")).size());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aRefusedBundleShowsTheErrorAndWritesNoItems() {
        // Only writes under BundlesList/ are refused, so the item writes are free to go through.
        // Finding no items for the screen's bundleId therefore shows that items are written only
        // after the bundle write succeeds.
        FirebaseDatabase.denyStub = path -> path.startsWith("BundlesList/");
        CreateBundleActivity screen = createWithPicks(2);
        screen.findViewById(R.id.proceed_button).performClick();
        idle();
        // The refusal is shown in a Snackbar, found by the Material library's own text id.
        TextView shown = screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertTrue(shown.getText().toString().contains("Permission denied"));
        assertEquals(0, itemsOf(screen.bundleId));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void leavingTheBundleScreensDetachesTheirListeners() {
        // Runs Selling's listener check on the create screen first.
        Selling.checkListenersLeft(CreateBundleActivity.class);
        // The counts are taken before the edit screen opens. Equal counts after destroy mean the
        // screen removed every listener it added on Constants and BundleItem.
        int constants = listenersStub("Constants"), items = listenersStub("BundleItem");
        editController().destroy();
        idle();
        assertEquals(constants, listenersStub("Constants"));
        assertEquals(items, listenersStub("BundleItem"));
    }

    /**
     * Opens the edit screen for biologyPack through its bundleId extra. setup runs create, start
     * and resume, and idle lets the bundle and its items load.
     */
    private ActivityController<EditBundleActivity> editController() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditBundleActivity.class).putExtra("bundleId", "biologyPack");
        ActivityController<EditBundleActivity> controller = Robolectric.buildActivity(EditBundleActivity.class, intent).setup();
        idle();
        return controller;
    }

    private EditBundleActivity editBiologyPack() {
        return editController().get();
    }

    @Test
    public void editSavesTheBundleAndRemoveTakesAnItemOut() {
        EditBundleActivity screen = editBiologyPack();
        RecyclerView items = screen.findViewById(R.id.picked_recyclerview);
        assertEquals(2, items.getAdapter().getItemCount());
        // Remove deletes the item from BundleItem at once, before proceed is pressed.
        row(items, 0).itemView.findViewById(R.id.removeButton).performClick();
        idle();
        assertEquals(1, itemsOf("biologyPack"));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.picked_recyclerview)).getAdapter().getItemCount());

        ((EditText) screen.findViewById(R.id.title_edittext)).setText("Biology pack, Form 4");
        screen.findViewById(R.id.proceed_button).performClick();
        idle();
        assertEquals("Biology pack, Form 4", value("BundlesList/biologyPack/bundleName"));
        // The price was not touched, so proceed keeps "350"; the price is stored as text.
        assertEquals("350", value("BundlesList/biologyPack/bundlePrice"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theBundleRowsReadTheirMediaOnce() {
        editBiologyPack();
        createWithPicks(2);
        // With both screens' rows bound, no listener remains under Media/MediaList, so each row
        // read its media once.
        assertEquals(0, Market.listenersUnder("Media/MediaList"));
    }

    @Test
    public void refusedEditsShowTheErrorAndKeepTheScreenOpen() {
        // Both proceed and cancel write under BundlesList/biologyPack, so each of them must hit
        // the refusal.
        FirebaseDatabase.denyStub = path -> path.startsWith("BundlesList/biologyPack");
        EditBundleActivity screen = editBiologyPack();
        for (int button : new int[]{R.id.proceed_button, R.id.cancel_button}) {
            // Toasts are reset for each button, so the assertion sees only that button's toast.
            ShadowToast.reset();
            screen.findViewById(button).performClick();
            idle();
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Permission denied"));
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void cancelHidesTheBundle() {
        EditBundleActivity screen = editBiologyPack();
        screen.findViewById(R.id.cancel_button).performClick();
        idle();
        // Cancel marks the bundle "Hidden" rather than deleting it.
        assertEquals("Hidden", value("BundlesList/biologyPack/bundleStatus"));
    }

    @Test
    public void bundlesListsOwnBundlesWithEditAndPreview() {
        // A "Verified" userActive makes the row show the seller's name followed by a mark.
        FirebaseDatabase.getInstance().getReference("profiles/" + Selling.AMINA + "/userActive").setValue("Verified");
        BundlesActivity screen = Robolectric.buildActivity(BundlesActivity.class).setup().get();
        idle();
        RecyclerView list = screen.findViewById(R.id.bundleRecycler);
        // The counts are taken after the list loads; rowNamed then brings rows into view twice,
        // and the counts must not change.
        int profiles = listenersStub("profiles/" + Selling.AMINA), items = listenersStub("BundleItem");
        RecyclerView.ViewHolder pack = rowNamed(list, "Biology pack");
        rowNamed(list, "Biology pack");
        assertEquals("rows keep no listener", profiles, listenersStub("profiles/" + Selling.AMINA));
        assertEquals(items, listenersStub("BundleItem"));
        assertEquals("Amina \u2714", ((TextView) pack.itemView.findViewById(R.id.sellText)).getText().toString());

        // The edit button passes the id as bundleId, while tapping the row opens the preview with
        // the same id under mediaId.
        pack.itemView.findViewById(R.id.checkOutBtn).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditBundleActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("biologyPack", edit.getStringExtra("bundleId"));

        pack.itemView.performClick();
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(PreviewBundleActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("biologyPack", preview.getStringExtra("mediaId"));
    }
}
