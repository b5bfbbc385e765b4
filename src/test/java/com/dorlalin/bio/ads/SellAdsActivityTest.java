/*
 * Robolectric tests of SellAdsActivity. They cover the price set by the priority picker, a payment
 * that stays unpaid, a paid ad whose preview is uploaded and listed for review with an admin push,
 * listener cleanup, and a failed preview upload that can be retried. payForAnAd fills in the form
 * and pays in one fixed order. MpesaStatus.paid decides whether the status stub reports the
 * payment, and Constants/BASEURL chooses the server that uploads go to.
 */
package com.dorlalin.bio.ads;

import static com.dorlalin.bio.Selling.idle;
import static com.dorlalin.bio.Selling.pick;
import static com.dorlalin.bio.Selling.picked;
import static com.dorlalin.bio.Selling.value;
import static com.dorlalin.bio.Selling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlalin.bio.R;
import com.dorlalin.bio.Selling;
import com.dorlalin.bio.UriaKuri;
import com.dorlalin.bio.utils.DecimalPicker;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import stubserver.MpesaStatus;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SellAdsActivityTest {
    /**
     * Rebuilt in setUp and again for each server in the failed-upload test, so the helpers always
     * act on the latest screen.
     */
    private SellAdsActivity screen;

    @Before
    public void setUp() throws Exception {
        Selling.signInAmina();
        screen = Robolectric.buildActivity(SellAdsActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private String price() {
        return ((TextView) screen.findViewById(R.id.earningpricetext)).getText().toString();
    }

    /**
     * Picks the image (its provider giving that file path), the ad type and the details, pays,
     * and waits out the first status check.
     */
    private void payForAnAd(String path) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG serves as the picked poster. The path argument sets the file path its provider
        // reports, which may be null.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        screen.findViewById(R.id.media_icon).performClick();
        pick(screen, picked("poster.png", png.toByteArray(), path));
        ((Spinner) screen.findViewById(R.id.spinnerMediaType)).setSelection(4);
        ((EditText) screen.findViewById(R.id.title_edittext)).setText("Chemistry camp");
        ((EditText) screen.findViewById(R.id.description_edittext)).setText("https://camp.example/");
        ((EditText) screen.findViewById(R.id.number_edittext)).setText("0712000001");
        idle();
        screen.findViewById(R.id.upload_button).performClick();
        idle();
        // Advancing the main looper clock by 11 seconds runs the delayed tasks due in that time,
        // which covers the first payment status check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @SuppressWarnings("unchecked")
    private static Optional<Map<String, Object>> ad() {
        // Finds the ad by its title among all listed items; the result is empty when nothing was
        // posted.
        return ((Map<String, Map<String, Object>>) value("Media/MediaList")).values().stream()
                .filter(m -> "Chemistry camp".equals(m.get("mediaName"))).findFirst();
    }

    @Test
    public void thePriceFollowsThePriority() {
        // Prices at three priorities: 200 at the start, 300 at 15, and 1000 at 80.
        assertEquals("KES 200", price());
        DecimalPicker priority = screen.findViewById(R.id.number_picker);
        priority.setNumber("15", true);
        assertEquals("KES 300", price());
        priority.setNumber("80", true);
        assertEquals("KES 1000", price());
    }

    @Test
    public void anMpesaPaymentStaysUnpaidAndNothingIsPosted() throws Exception {
        // MpesaStatus.paid is not set here, so the status check finds no payment. The button keeps
        // asking for payment, no record is written, and no file reaches the media directory.
        payForAnAd("/sdcard/poster.png");
        assertEquals("Make a payment", ((TextView) screen.findViewById(R.id.upload_button)).getText().toString().trim());
        assertFalse(ad().isPresent());
        assertEquals(0, Files.list(StubServers.mediaDir()).count());
    }

    @Test
    public void aPaidAdIsUploadedAndWrittenForReview() throws Exception {
        // Every payment id is reported as paid, so the status check lets the upload go ahead.
        MpesaStatus.paid = id -> true;
        payForAnAd(null);
        waitFor(() -> screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UriaKuri.class.getName(), next.getComponent().getClassName());

        Map<String, Object> ad = ad().get();
        assertEquals("Ad", ad.get("mediaCategory"));
        assertEquals("web", ad.get("mediaType"));
        assertEquals("Review", ad.get("mediaStatus"));
        String preview = (String) ad.get("mediaPreview");
        // The preview URL ends in the stored file name, which must exist in the stub media
        // directory.
        assertTrue(Files.exists(StubServers.mediaDir().resolve(preview.substring(preview.lastIndexOf('/') + 1))));
        waitFor(() -> StubServers.pushes().stream().anyMatch(p -> p.contains("admin-coins-token")));
        // After the push is sent, no listener stays on Tokens or on the base URL.
        assertEquals(0, FirebaseDatabase.listenersStub("Tokens"));
        assertEquals("a later address change uploads nothing again", 0, FirebaseDatabase.listenersStub("Constants/BASEURL"));
    }

    @Test
    public void leavingTheScreenDetachesItsListeners() {
        Selling.checkListenersLeft(SellAdsActivity.class);
    }

    @Test
    public void aFailedPreviewUploadShowsTheErrorAndPostsNothing() throws Exception {
        MpesaStatus.paid = id -> true;
        // The status server answers every upload 400; port 1 refuses the connection.
        for (String server : new String[]{System.getProperty("mpesa.url"), "http://127.0.0.1:1/"}) {
            // The base URL is set before the screen is built, so this screen uploads to the
            // failing server.
            FirebaseDatabase.getInstance().getReference("Constants/BASEURL").setValue(server);
            screen = Robolectric.buildActivity(SellAdsActivity.class).setup().get();
            idle();
            payForAnAd("/sdcard/poster.png");
            // Each attempt must close its progress dialog and must not report success.
            waitFor(() -> !Selling.lastDialog().isShowing());
            waitFor(() -> !ShadowToast.getTextOfLatestToast().equals("Ad posted successfully"));
            assertFalse(ad().isPresent());
            assertFalse(screen.isFinishing());
        }
        // The paid ad's preview can be sent again with a tap on the button, shown again for it.
        TextView button = screen.findViewById(R.id.upload_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Upload preview", button.getText().toString());
        // The retry shows the progress dialog again and finishes with it closed.
        button.performClick();
        assertTrue(Selling.lastDialog().isShowing());
        waitFor(() -> !Selling.lastDialog().isShowing());
    }
}
