/*
 * Robolectric tests of the screen that edits the "chemQuestions" media record while signed in as
 * Amina. setUp points the record's base URI and old preview at the stub server and opens the
 * screen with that id. Each test then edits fields or picks a preview, presses upload or delete,
 * and confirms the dialog through confirm. It reads the result back from the database and the stub
 * media directory. Failure cases switch the upload server or refuse database writes, then check
 * that the screen stays open and the old values remain.
 */
package com.dorlalin.bio;

import static com.dorlalin.bio.Selling.idle;
import static com.dorlalin.bio.Selling.lastDialog;
import static com.dorlalin.bio.Selling.pick;
import static com.dorlalin.bio.Selling.picked;
import static com.dorlalin.bio.Selling.value;
import static com.dorlalin.bio.Selling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.dorlalin.bio.utils.DecimalPicker;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class EditMediaActivityTest {
    /**
     * The screen under test, rebuilt for each test by setUp.
     */
    private EditMediaActivity screen;

    @Before
    public void setUp() throws Exception {
        Selling.signInAmina();
        // The old preview is deleted from the media server the record names.
        FirebaseDatabase.getInstance().getReference("Media/MediaList/chemQuestions/mediaBaseUri").setValue(StubServers.baseUrl() + "media/");
        // Points the record at old.jpg under previews, which the upload tests create on disk and
        // then expect to be removed or kept.
        FirebaseDatabase.getInstance().getReference("Media/MediaList/chemQuestions/mediaPreview").setValue(StubServers.baseUrl() + "media/previews/old.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMediaActivity.class).putExtra("mediaId", "chemQuestions");
        screen = Robolectric.buildActivity(EditMediaActivity.class, intent).setup().get();
        // Lets the screen's database loads settle before any test reads its fields.
        idle();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    /** Presses a button, then the dialog's OK. */
    private void confirm(int button) {
        screen.findViewById(button).performClick();
        // The dialog exists only once the click has been processed, so idling comes before
        // lastDialog is asked for it.
        idle();
        lastDialog().findViewById(R.id.okButton).performClick();
        idle();
    }

    @Test
    public void updatesTitleDescriptionAndPriceWithinTheMaximum() throws Exception {
        assertEquals("Chemistry Revision Questions", ((EditText) screen.findViewById(R.id.title_edittext)).getText().toString());
        ((EditText) screen.findViewById(R.id.title_edittext)).setText("Chemistry questions, Form 4");
        ((EditText) screen.findViewById(R.id.description_edittext)).setText("Acids, bases and salts");
        ((DecimalPicker) screen.findViewById(R.id.number_picker)).setNumber("5000", true);
        confirm(R.id.upload_button);
        // The save finishes asynchronously and the screen closing is the sign it is done; reading
        // values earlier could still see the old record.
        waitFor(() -> screen.isFinishing());

        assertEquals("Chemistry questions, Form 4", value("Media/MediaList/chemQuestions/mediaName"));
        assertEquals("Acids, bases and salts", value("Media/MediaList/chemQuestions/mediaDescription"));
        // The picker was set to 5000 yet 1000 is expected, so the save holds the price to a
        // maximum of 1000.
        assertEquals("1000", value("Media/MediaList/chemQuestions/mediaPrice"));
        assertEquals("Amina", value("Media/MediaList/chemQuestions/mediaSellerName"));
        // Expected in the order complaints, views, rating, downloads, and as Long values rather
        // than strings.
        assertEquals("the counters, as numbers for the rating and view transactions", Arrays.asList(0L, 5L, 0L, 1L), Arrays.asList(value("Media/MediaList/chemQuestions/mediaComplain"),
                value("Media/MediaList/chemQuestions/mediaViews"), value("Media/MediaList/chemQuestions/mediaRating"),
                value("Media/MediaList/chemQuestions/mediaDownloads")));
    }

    /** Picks a new preview from a provider that gives no file path, and saves. */
    private void saveWithANewPreview() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a real 4 by 4 PNG in memory so the picked file holds valid image bytes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        screen.findViewById(R.id.media_icon).performClick();
        pick(screen, picked("cover.png", png.toByteArray(), null));
        confirm(R.id.upload_button);
    }

    @Test
    public void uploadsANewPreview() throws Exception {
        Path old = Files.write(StubServers.mediaDir().resolve("old.jpg"), new byte[]{1});
        saveWithANewPreview();
        waitFor(() -> screen.isFinishing());

        String preview = (String) value("Media/MediaList/chemQuestions/mediaPreview");
        assertTrue(preview.startsWith(StubServers.baseUrl() + "media/previews/StudyHub_"));
        // The stored file takes the URL's last segment: for example, .../previews/StudyHub_x.jpg
        // is looked up as StudyHub_x.jpg in the media directory.
        assertTrue(Files.exists(StubServers.mediaDir().resolve(preview.substring(preview.lastIndexOf('/') + 1))));
        // The old preview is removed after the screen finishes, so this waits rather than checking
        // once.
        waitFor(() -> !Files.exists(old));
    }

    @Test
    public void aFailedPreviewUploadShowsTheErrorAndKeepsTheOldOne() throws Exception {
        Path old = Files.write(StubServers.mediaDir().resolve("old.jpg"), new byte[]{1});
        // The status server answers every upload 400; port 1 refuses the connection.
        for (String server : new String[]{System.getProperty("mpesa.url"), "http://127.0.0.1:1/"}) {
            // Constants/BASEURL names the upload server; each pass of the loop sends the same save
            // to a different failing one.
            FirebaseDatabase.getInstance().getReference("Constants/BASEURL").setValue(server);
            // Cleared so the wait below sees a toast from this pass, not from the previous one.
            ShadowToast.reset();
            saveWithANewPreview();
            // A failure shows up as the wait dialog closing and a toast appearing, with the screen
            // left open.
            waitFor(() -> !lastDialog().isShowing() && ShadowToast.getTextOfLatestToast() != null);
            assertFalse(screen.isFinishing());
        }
        assertEquals(StubServers.baseUrl() + "media/previews/old.jpg", value("Media/MediaList/chemQuestions/mediaPreview"));
        assertTrue(Files.exists(old));
    }

    @Test
    public void refusedWritesShowTheErrorAndKeepTheScreenOpen() {
        // Every write under the record is refused, for both the update and the delete.
        FirebaseDatabase.denyStub = path -> path.startsWith("Media/MediaList/chemQuestions");
        for (int button : new int[]{R.id.upload_button, R.id.delete_button}) {
            ShadowToast.reset();
            confirm(button);
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Permission denied"));
            assertFalse(screen.isFinishing());
        }
        // Status is still Available, so the refused delete changed nothing.
        assertEquals("Available", value("Media/MediaList/chemQuestions/mediaStatus"));
    }

    @Test
    public void deleteHidesTheItemAfterTheConfirmDialog() {
        screen.findViewById(R.id.delete_button).performClick();
        idle();
        // Pressing delete only opens the dialog; nothing is written until OK.
        assertEquals("Available", value("Media/MediaList/chemQuestions/mediaStatus"));
        lastDialog().findViewById(R.id.okButton).performClick();
        idle();
        // Deleting marks the record Hidden rather than removing it.
        assertEquals("Hidden", value("Media/MediaList/chemQuestions/mediaStatus"));
        assertTrue(screen.isFinishing());
    }
}
