/*
 * Robolectric tests cover the PDF viewer, which opens the item named by a "mediaId" extra. setUp
 * resets the database, starts StubServers and stores item d1 with the PDF bytes through
 * Viewers.stored, and tearDown stops the servers. open() waits until the PDFView has a shown file,
 * so each test begins with the document on screen. Tests then check the shown bytes, the title,
 * saving, the storage permission flow, listener release and the back key.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.pdfview.PDFView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {
    /**
     * These known bytes are stored as item d1's file and compared byte for byte with what is shown
     * and saved.
     */
    private static final byte[] PDF = "%PDF-1.4 cell notes".getBytes();

    @Before
    public void setUp() throws Exception {
        Market.reset();
        StubServers.start();
        Viewers.stored("d1", "Cell notes", "Document", "cellnotes", PDF);
    }

    @After
    public void tearDown() {
        StubServers.stop();
    }

    private static PdfViewerActivity open() {
        return open("d1");
    }

    private static PdfViewerActivity open(String mediaId) {
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class,
                new Intent().putExtra("mediaId", mediaId)).setup().get();
        // The shown file is not ready when setup() returns, so this polls until PDFView reports
        // one.
        Market.await(() -> ((PDFView) viewer.findViewById(R.id.activity_main_pdf_view)).getShownFile() != null);
        return viewer;
    }

    @Test
    public void downloadsThePdfFromTheMediaServerAndShowsIt() throws Exception {
        PdfViewerActivity viewer = open();
        File shown = ((PDFView) viewer.findViewById(R.id.activity_main_pdf_view)).getShownFile();
        assertArrayEquals(PDF, Files.readAllBytes(shown.toPath()));
        assertEquals("Cell notes", viewer.getTitle().toString());
    }

    @Test
    public void opensTheDataFilesDocumentFromTheMediaServer() throws Exception {
        // "cellNotes" is not seeded in setUp; its shown file must equal sample.pdf, read from a
        // path relative to the test's working directory.
        File shown = ((PDFView) open("cellNotes").findViewById(R.id.activity_main_pdf_view)).getShownFile();
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/stubserver/sample.pdf")), Files.readAllBytes(shown.toPath()));
    }

    @Test
    public void saveStoresACopyInDocuments() throws Exception {
        PdfViewerActivity viewer = open();
        // The payBtn view acts as the save control here. The copy is looked up in MediaStore as
        // cellnotes.pdf under Documents, and a dialog must confirm the save.
        viewer.findViewById(R.id.payBtn).performClick();
        Market.idle();
        assertArrayEquals(PDF, Viewers.savedCopy(viewer, MediaStore.Files.getContentUri("external"), "cellnotes.pdf", "Documents"));
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Document saved to Documents", shadowOf(saved).getMessage().toString());
    }

    @Test
    public void anOlderAndroidAsksForStorageOnceAndSavesWhenAllowed() throws Exception {
        PdfViewerActivity viewer = open();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to P so that the older-Android path asks for storage permission. The
        // finally block restores the real value even when a step throws, so later tests are
        // unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            viewer.findViewById(R.id.payBtn).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
            shadowOf(viewer.getApplication()).grantPermissions(asked.requestedPermissions);
            // Both result entries are PERMISSION_GRANTED and are sent back with the request code
            // and permissions the activity asked for.
            viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // On that path the file lands in a subfolder of the public Downloads directory, named with
        // the item's file name plus .pdf.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/Elimu Hub/");
        assertArrayEquals(PDF, Files.readAllBytes(new File(folder, "cellnotes.pdf").toPath()));
    }

    @Test
    public void leavingTheViewerStopsListeningToTheItem() {
        // Market.assertReleased takes the controller, which is not yet started, and
        // Media/MediaList/d1, the item's path.
        Market.assertReleased(Robolectric.buildActivity(PdfViewerActivity.class, new Intent().putExtra("mediaId", "d1")),
                "Media/MediaList/d1");
    }

    @Test
    public void backClosesTheViewerWhenTheAdHasNoFill() {
        PdfViewerActivity viewer = open();
        // With no ad shown, back must finish the viewer at once.
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }
}
