/*
 * Robolectric tests of the Igirira upload screen, signed in as Amina. fill sets the title, a fixed
 * description and both spinners, while files and previews are picked through Selling's pick
 * helper. upload presses upload, waits for the screen to finish, checks that the next screen is
 * UriaKuri, and returns the new MediaList record, whose key ends in Amina's id. The tests cover a
 * document with a separate preview and a photo that serves as its own preview. They also check
 * that a missing title or file saves nothing and sends no push.
 */
package com.dorlalin.bio;

import static com.dorlalin.bio.Selling.AMINA;
import static com.dorlalin.bio.Selling.idle;
import static com.dorlalin.bio.Selling.pick;
import static com.dorlalin.bio.Selling.picked;
import static com.dorlalin.bio.Selling.value;
import static com.dorlalin.bio.Selling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Map;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class IgiriraTest {
    private Igirira screen;

    @Before
    public void setUp() throws Exception {
        Selling.signInAmina();
        screen = Robolectric.buildActivity(Igirira.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private void fill(String title, int category, int type) {
        ((EditText) screen.findViewById(R.id.title_edittext)).setText(title);
        ((EditText) screen.findViewById(R.id.description_edittext)).setText("Read before the exam");
        ((Spinner) screen.findViewById(R.id.category_spinner)).setSelection(category);
        ((Spinner) screen.findViewById(R.id.spinnerMediaType)).setSelection(type);
        // Lets the spinner selections be delivered before anything reads them.
        idle();
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 4 by 4 PNG encoded in memory, used as valid image bytes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Uploads and waits for the restart at UriaKuri; answers the one new record. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> upload() throws Exception {
        screen.findViewById(R.id.upload_button).performClick();
        waitFor(() -> screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UriaKuri.class.getName(), next.getComponent().getClassName());
        Map<String, Object> list = (Map<String, Object>) value("Media/MediaList");
        for (Map.Entry<String, Object> e : list.entrySet()) {
            // A key equal to Amina's id alone is skipped, and the first longer key ending in it is
            // taken. With a hypothetical id "A1", for example, "x7A1" matches but "A1" does not.
            if (e.getKey().endsWith(AMINA) && e.getKey().length() > AMINA.length()) {
                return (Map<String, Object>) e.getValue();
            }
        }
        // Reached only when no such key exists, which fails the test.
        throw new AssertionError("no new record");
    }

    @Test
    public void uploadsADocumentWithItsPreviewForReview() throws Exception {
        // Positions 1 and 1 are expected to save as category Notes and type Document.
        fill("Respiration notes", 1, 1);
        screen.findViewById(R.id.button_file_choose).performClick();
        pick(screen, picked("respiration.pdf", "%PDF-1.4 notes".getBytes()));
        screen.findViewById(R.id.media_icon).performClick();
        pick(screen, picked("cover.png", png()));

        Map<String, Object> media = upload();
        assertEquals("Respiration notes", media.get("mediaName"));
        assertEquals("Notes", media.get("mediaCategory"));
        assertEquals("Document", media.get("mediaType"));
        // New uploads are stored with status Review.
        assertEquals("Review", media.get("mediaStatus"));
        // fill never sets a price, so 100 is what the screen saves when the price is left alone.
        assertEquals("100", media.get("mediaPrice"));
        assertEquals("Amina", media.get("mediaSellerName"));
        String name = (String) media.get("mediaUriName");
        // The stub server keeps the uploaded file under mediaUriName with its bytes unchanged.
        assertEquals("%PDF-1.4 notes", new String(Files.readAllBytes(StubServers.mediaDir().resolve(name))));
        assertEquals(StubServers.baseUrl() + "media/", media.get("mediaBaseUri"));
        String preview = (String) media.get("mediaPreview");
        // The preview has its own name, ending in IMG.jpg, under the previews path.
        assertTrue(preview.startsWith(StubServers.baseUrl() + "media/previews/") && preview.endsWith("IMG.jpg"));
        assertTrue(Files.exists(StubServers.mediaDir().resolve(preview.substring(preview.lastIndexOf('/') + 1))));
        // The upload also sends a push whose body carries the admin earnings token; it is awaited
        // because it may arrive after the screen finishes.
        waitFor(() -> StubServers.pushes().stream().anyMatch(p -> p.contains("admin-earnings-token")));
    }

    @Test
    public void aPhotoIsItsOwnPreview() throws Exception {
        // Type position 2 saves as Photo, and no separate preview is picked.
        fill("Leaf section", 5, 2);
        screen.findViewById(R.id.button_file_choose).performClick();
        pick(screen, picked("leaf.jpg", png()));

        Map<String, Object> media = upload();
        assertEquals("Photo", media.get("mediaType"));
        // The photo's preview address is the previews path plus the photo's own upload name.
        assertEquals(StubServers.baseUrl() + "media/previews/" + media.get("mediaUriName"), media.get("mediaPreview"));
    }

    @Test
    public void refusesAMissingTitleOrFile() throws Exception {
        // Counted first, so the end can check that no record was added.
        int records = ((Map<?, ?>) value("Media/MediaList")).size();
        fill("", 1, 1);
        screen.findViewById(R.id.button_file_choose).performClick();
        pick(screen, picked("notes.pdf", "%PDF".getBytes()));
        screen.findViewById(R.id.upload_button).performClick();
        idle();
        // The empty title is refused with a field error.
        assertNotNull(((EditText) screen.findViewById(R.id.title_edittext)).getError());

        // A fresh screen, so the file picked above is not carried over.
        screen = Robolectric.buildActivity(Igirira.class).setup().get();
        idle();
        fill("Notes without a file", 1, 1);
        screen.findViewById(R.id.upload_button).performClick();
        // Gives any background save time to start before idling, so an upload that should not
        // happen would show up in the checks below.
        Thread.sleep(200);
        idle();
        assertFalse(screen.isFinishing());
        assertEquals(records, ((Map<?, ?>) value("Media/MediaList")).size());
        assertTrue(StubServers.pushes().isEmpty());
    }
}
