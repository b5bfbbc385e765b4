/*
 * Robolectric tests of the profile editing screen for Amina, run against the stub servers started
 * in setUp. Gallery is a fake content provider that serves one temporary photo, with or without a
 * file path in its DATA column. pickPhoto registers it, clicks the change-photo view and answers
 * the pick intent with a URI pointing at it. savedPhoto presses save, then waits for the stored
 * photo address, which starts as "No", to change and for the screen to finish. The remaining tests
 * cover failed uploads, refused writes, a taken username, empty fields and the two ways of leaving
 * for other screens.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    private EditProfileActivity activity;

    /** The gallery the picker returns a photo from: one image, with its file path in DATA unless path is false. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so pickPhoto can set them before Robolectric creates the provider instance.
         */
        static File photo;
        static boolean path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One row with only the DATA column, which holds the image's file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // With path false the column is null, leaving only the stream from openFile to read
            // the image through.
            cursor.addRow(new Object[]{path ? photo.getPath() : null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A new read-only descriptor on the temporary file for each call.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert answers null, and delete and update change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Database state is reset before the stub servers start and Amina signs in, so each test
        // begins from the same records.
        Market.reset();
        StubServers.start();
        Market.signInAmina();
        activity = Robolectric.setupActivity(EditProfileActivity.class);
        // Lets the screen load the profile before tests read or change its fields.
        Market.idle();
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /** Picks the gallery's photo. */
    private void pickPhoto(boolean path) throws Exception {
        Gallery.photo = File.createTempFile("photo", ".jpg");
        Gallery.path = path;
        // The file begins with the JPEG start bytes FF D8, followed by three filler bytes.
        Files.write(Gallery.photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // Registered under the authority that the content URI passed back below uses.
        Robolectric.setupContentProvider(Gallery.class, "people.gallery");
        // Granted ahead of time so no storage permission request interrupts the pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        activity.findViewById(R.id.changedp).performClick();
        // The click must have started a pick for result; that intent is answered with RESULT_OK
        // and the gallery URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://people.gallery/1")));
    }

    /** Saves and answers the stored address of the uploaded photo, once the screen has finished. */
    private String savedPhoto() {
        activity.findViewById(R.id.save).performClick();
        String photos = "profiles/" + Market.AMINA + "/userPhoto";
        // userPhoto holds "No" until an upload is saved, so waiting for any other value waits for
        // the upload; finishing is awaited after that.
        Market.await(() -> !"No".equals(Market.value(photos)));
        Market.await(activity::isFinishing);
        return (String) Market.value(photos);
    }

    @Test
    public void savesTheFieldsAndUploadsANewPhoto() throws Exception {
        pickPhoto(true);
        field(R.id.username_edit).setText("Amina W");
        field(R.id.location_edit).setText("Mombasa");

        String photo = savedPhoto();
        // The stored address sits under the image server's images path with the ElimuCup_ prefix,
        // and its last segment names the file the stub server kept.
        assertTrue(photo.startsWith(StubServers.imageUrl() + "images/ElimuCup_"));
        assertTrue(Files.exists(StubServers.mediaDir().resolve(photo.substring(photo.lastIndexOf('/') + 1))));
        assertEquals("Amina W", Market.value("profiles/" + Market.AMINA + "/userName"));
        assertEquals("Mombasa", Market.value("profiles/" + Market.AMINA + "/userLocation"));
        // Form 4 is not edited here, so this checks that saving keeps fields left untouched.
        assertEquals("Form 4", Market.value("profiles/" + Market.AMINA + "/userProduct"));
    }

    @Test
    public void aPhotoWithoutAFilePathIsUploadedToo() throws Exception {
        pickPhoto(false);
        assertTrue(savedPhoto().startsWith(StubServers.imageUrl() + "images/ElimuCup_"));
    }

    @Test
    public void aFailedUploadSavesNothingAndSaysSo() throws Exception {
        pickPhoto(true);
        // A server that refuses the upload (the M-Pesa stand-in answers 400), then none at all.
        for (String server : new String[]{System.getProperty("mpesa.url"), "http://127.0.0.1:1/"}) {
            ShadowToast.reset();
            // Constants/BASEURLIMG names the image upload server, changed on each pass.
            Market.ref("Constants/BASEURLIMG").setValue(server);
            activity.findViewById(R.id.save).performClick();
            // Waits for this exact message; the toast was cleared above, so an earlier pass cannot
            // satisfy it.
            Market.await(() -> "Upload failed, please try again".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(activity.isFinishing());
            // Still "No", so nothing reached the profile after the upload failed.
            assertEquals("No", Market.value("profiles/" + Market.AMINA + "/userPhoto"));
        }
    }

    @Test
    public void aRefusedSaveShowsTheErrorAndStays() {
        // Refuses every profile write, so the save fails at the database.
        FirebaseDatabase.denyStub = path -> path.startsWith("profiles/");
        activity.findViewById(R.id.save).performClick();
        Market.idle();
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusesAUsernameAnotherProfileHolds() {
        // Brian's name is held by another profile, so the save stops with a field error and the
        // stored name stays Amina.
        field(R.id.username_edit).setText("Brian");
        activity.findViewById(R.id.save).performClick();
        Market.idle();
        assertEquals("Username already exists", field(R.id.username_edit).getError().toString());
        assertEquals("Amina", Market.value("profiles/" + Market.AMINA + "/userName"));
    }

    @Test
    public void eachEmptyRequiredFieldGetsItsErrorAndClosesTheWait() {
        // Fields are emptied in turn and stay empty, so from the second pass on several are blank.
        // Each pass checks only the field just emptied and that the wait dialog closed.
        for (int id : new int[]{R.id.location_edit, R.id.phone_edit, R.id.email_edit, R.id.username_edit}) {
            field(id).setText("");
            activity.findViewById(R.id.save).performClick();
            Market.idle();
            assertNotNull(field(id).getError());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void signedOutItOpensSignIn() {
        // Market's shared check for opening this screen while signed out.
        Market.signedOutOpensSignIn(EditProfileActivity.class);
    }

    @Test
    public void resetPasswordOpensItsScreen() {
        activity.findViewById(R.id.reset_password).performClick();
        // The intent started by the click must target ResetPasswordActivity.
        assertEquals(ResetPasswordActivity.class.getName(), Market.started().getComponent().getClassName());
    }
}
