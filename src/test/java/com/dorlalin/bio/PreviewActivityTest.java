/*
 * Robolectric tests for the single-item and bundle preview screens. Each test starts from a reset
 * store with Amina signed in and item t1 priced at 50, which the tests expect to show as sold by
 * Brian. open builds a screen with the id in its "mediaId" extra and lays it out. The tests then
 * read the screen's text views, click add-to-cart and idle so the write lands. Last, they read the
 * cart entry back from Cart/<user>/<id>.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h4000dp")
public class PreviewActivityTest {

    @Before
    public void setUp() {
        // The store is reset before sign-in, so data left by an earlier test cannot leak into this
        // one.
        Market.reset();
        Market.signInAmina();
        Market.media("t1", "Cell division notes", "Notes", "Document", "50", 1_000L, 0);
    }

    private static PreviewActivity open(Class<? extends PreviewActivity> screen, String id) {
        // The bundle screen gets its bundle id through the same "mediaId" extra. setup() takes the
        // activity through create, start and resume before it is returned.
        PreviewActivity preview = Robolectric.buildActivity(screen, new Intent().putExtra("mediaId", id)).setup().get();
        Market.layout(preview);
        return preview;
    }

    private static String text(PreviewActivity preview, int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
    }

    @Test
    public void previewShowsTheItemAndAddsItToTheCart() {
        PreviewActivity preview = open(PreviewActivity.class, "t1");
        assertEquals("Cell division notes", text(preview, R.id.previewTitle));
        assertEquals("KES 50", text(preview, R.id.previewPrice));
        assertEquals("By Brian", text(preview, R.id.previewSeller));
        preview.findViewById(R.id.addToCartBtn).performClick();
        // The cart write completes asynchronously, so the queue is drained before the entry is
        // read.
        Market.idle();
        Map<?, ?> entry = (Map<?, ?>) Market.value("Cart/" + Market.AMINA + "/t1");
        assertEquals("Single", entry.get("itemType"));
        assertEquals("50", entry.get("mediaAmount"));
        // With one item at 50 in the cart, the cart card's total reads KES 50.
        assertEquals("Checkout KES 50", text(preview, R.id.cartThing));
        preview.findViewById(R.id.cartCard).performClick();
        // Tapping the cart card must start the Riha checkout screen.
        assertEquals(Riha.class.getName(), Market.started().getComponent().getClassName());
    }

    @Test
    public void bundlePreviewShowsTheBundleWithItsItemsAndAddsItToTheCart() {
        Map<String, Object> bundle = new HashMap<>();
        bundle.put("bundleId", "b1");
        bundle.put("bundleName", "Biology revision bundle");
        bundle.put("bundleDescription", "All of Form 4");
        bundle.put("bundlePrice", "100");
        bundle.put("bundleSellerName", "Brian");
        bundle.put("sellerId", Market.BRIAN);
        // The bundle lives under BundlesList/b1. The BundleItem record links it to t1 through
        // bundleId and mediaId, which is why t1's title must appear in the bundle's item list.
        Market.ref("BundlesList/b1").setValue(bundle);
        Map<String, Object> item = new HashMap<>();
        item.put("bundleId", "b1");
        item.put("mediaId", "t1");
        item.put("itemId", "i1");
        Market.ref("BundleItem/i1").setValue(item);

        // open accepts any PreviewActivity subclass, so the bundle screen is opened through the
        // same helper.
        PreviewActivity preview = open(PreviewBundleActivity.class, "b1");
        assertEquals("Biology revision bundle", text(preview, R.id.previewTitle));
        assertEquals("KES 100", text(preview, R.id.previewPrice));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.itemsRecycler).getVisibility());
        assertTrue(Market.texts(preview.findViewById(R.id.itemsRecycler)).contains("Cell division notes"));
        preview.findViewById(R.id.addToCartBtn).performClick();
        Market.idle();
        Map<?, ?> entry = (Map<?, ?>) Market.value("Cart/" + Market.AMINA + "/b1");
        // A bundle is stored with itemType "Bundle", where a single item gets "Single".
        assertEquals("Bundle", entry.get("itemType"));
        assertEquals("100", entry.get("mediaAmount"));
    }
}
