/*
 * Shows a PDF record read from Firebase Realtime Database at Media/MediaList/<mediaId> and lets
 * the user export it to shared storage. onCreate shows a progress dialog and attaches a listener.
 * Each data change for a record that exists either opens the copy already in the app's files
 * directory or downloads it there with DownloadUtil. Both paths end by rendering the file and
 * wiring payBtn to saveFile. saveFile writes through MediaStore on Android 10 and later; on older
 * releases it copies into public Downloads after a storage-permission check, and
 * onRequestPermissionsResult resumes the save from the shared file and name fields.
 */
package com.dorlalin.bio;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidstudy.daraja.Daraja;
import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.download.DownloadListener;
import com.dorlalin.bio.download.DownloadUtil;
import com.dorlalin.bio.download.InputParameter;
import com.dorlalin.bio.model.MediaSale;
import com.pdfview.PDFView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Objects;


public class PdfViewerActivity extends AppCompatActivity {
    PDFView pdfView;
    Integer pageNumber = 0;
    String pdfFileName;
    String pdf_url;
    /**
     * Shown in onCreate. Dismissed by the cached-file branch of loadDocument or by either download
     * callback; if the record does not exist, nothing dismisses it.
     */
    ProgressDialog progressDialog2;
    CardView payBtn;
    TextView payTextView;
    Daraja daraja;
    /**
     * The same path is used to check for a cached copy and as the download destination, so a
     * finished download is found on the next data change.
     */
    String desFilePath;
    /**
     * Set in loadDocument. The permission callback saves this field rather than a parameter, so it
     * must be set before any save is requested.
     */
    File file;
    private static final int PERMISSION_REQUEST_CODE = 1;
    String name, baseUriDoc, documentId, course;
    String MainName;
    private static final String TAG = "PdfViewerActivity";
    /**
     * Null until the ad loads, and set back to null if loading fails; onBackPressed shows it only
     * when non-null.
     */
    InterstitialAd mInterstitialAd;
    private int retryAttempt;
    /**
     * Kept so onDestroy can detach the exact listener added in loadDocument.
     */
    ValueEventListener documentListener;

    /**
     * Encodes the UTF-8 bytes with Base64.DEFAULT, which adds line breaks and a trailing newline:
     * "hi" becomes "aGk=" followed by a newline. Every Java platform must support UTF-8, so the
     * catch branch and the null return do not occur in practice.
     */
    public static String toBase64(String str) {
        String base64 = null;
        try {
            base64 = Base64.encodeToString(str.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base64;
    }

    /**
     * Reverses toBase64: decodes Base64 (Android's decoder throws IllegalArgumentException on bad
     * padding) and reads the bytes as UTF-8, so "aGk=" gives "hi".
     */
    public static String Password(String str) {
        byte[] data = Base64.decode(str, Base64.DEFAULT);
        String text = null;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        // Replaces any earlier thread policy with one that permits everything, so disk and network
        // work on the main thread is not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        payBtn = findViewById(R.id.payBtn);
        payTextView = findViewById(R.id.payTextView);


        pdfView = findViewById(R.id.activity_main_pdf_view);
        progressDialog2 = new ProgressDialog(this);
        progressDialog2.setTitle("Loading please wait...");
        progressDialog2.show();
        documentId = getIntent().getStringExtra("mediaId");
        // The loading dialog must already be showing here, because the listener callbacks dismiss
        // it.
        loadDocument(documentId);

        AdRequest adRequest = new AdRequest.Builder().build();
        // Loaded once per screen and not reloaded after being shown. If loading fails, back
        // navigation simply skips the ad.
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });

    }

    private void loadDocument(String documentId) {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference reference = firebaseDatabase.getReference("Media").child("MediaList").child(documentId);
        // This listener stays attached until the screen is destroyed, so every later change to the
        // record runs this again and can start another download or replace the click handler.
        documentListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    // requireNonNull throws a NullPointerException if the snapshot could not be
                    // mapped to MediaSale.
                    name = Objects.requireNonNull(mediaSale).getMediaUriName();
                    baseUriDoc  = mediaSale.getMediaBaseUri();
                    MainName = mediaSale.getMediaName();
                    setTitle(MainName);
                    desFilePath = getFilesDir() + name;
                    file = new File(desFilePath);
                    // A copy from an earlier download is shown at once; without one, startDownload
                    // fetches it to desFilePath.
                    if(file.exists()){
                        loadDocumentFile(file);
                        progressDialog2.dismiss();
                        // Replaced on every data change, so the button always saves the current
                        // file and name.
                        payBtn.setOnClickListener(view ->{
                            saveFile(PdfViewerActivity.this,file,"application/pdf", name);
                        });
                    } else {
                        startDownload();
                    }
                }
            }


            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }



    /**
     * payBtn stays disabled while bytes are arriving so a half-written file cannot be saved; both
     * onFinish and onFailed enable it again.
     */
    private void startDownload() {
        payBtn.setEnabled(false);
        // The listener below changes views and dismisses the dialog, so it is built with the
        // UI-thread callback flag set.
        DownloadUtil.getInstance().downloadFile(new InputParameter.Builder(baseUriDoc,name, desFilePath).setCallbackOnUiThread(true).build(), new DownloadListener() {
            @Override
            public void onFinish(File file) {
                payBtn.setEnabled(true);
                progressDialog2.dismiss();
                loadDocumentFile(file);
                payBtn.setOnClickListener(view1 -> {
                    saveFile(PdfViewerActivity.this,file,"application/pdf", name);
                });
            }

            @Override
            public void onProgress(int progress, long downloadedBytes, long totalBytes) {
                // Shows the percentage followed by the downloaded and total counts as passed in;
                // for example, progress 40 with 400 of 1000 puts "40%" first, then 400 and 1000.
                progressDialog2.setMessage(String.format("\uff1a%d%s \n\n  :%sKB | /:%sKB", progress, "%", downloadedBytes+"", totalBytes+""));
            }

            @Override
            public void onFailed(String error) {
                payBtn.setEnabled(true);
                progressDialog2.dismiss();
                showToast(error);
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // saveReceivedImage asks for WRITE first, so index 0 holds its answer. Only a
                // grant of that permission resumes the save, using the file and name fields.
                if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0
                        && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    saveFile(PdfViewerActivity.this, file, "application/pdf", name);
                } else {
                    Toast.makeText(this, "Accept permissions", Toast.LENGTH_LONG).show();
                    // Asks again with code 123, which this switch does not handle, so granting it
                    // does not restart the save by itself.
                    hasStoragePermission(123);
                }
                break;
        }
    }

    /**
     * Chooses a folder and extension from the MIME type, then writes a copy of file either through
     * MediaStore (API 29+) or straight into public Downloads. The gif test comes before the image/
     * test, so image/gif gets ".gif"; "application/pdf" matches only the last test, giving
     * Documents and ".pdf"; any other type falls back to Pictures and ".jpg".
     */
    public void saveFile(Context context, File file, String type, String fileNamealt) {
        String mainDirectory;
        String extension;
        String mimeType = type;
        if (type.endsWith("gif")) {
            mainDirectory = Environment.DIRECTORY_PICTURES + "";
            extension = ".gif";
        } else if (type.startsWith("image/")) {
            mainDirectory = Environment.DIRECTORY_PICTURES + "";
            extension = ".jpg";
        } else if (type.startsWith("video/")) {
            mainDirectory = Environment.DIRECTORY_MOVIES + "";
            extension = ".mp4";
        } else if (type.startsWith("audio/")) {
            mainDirectory = Environment.DIRECTORY_MUSIC + "";
            extension = ".mp3";
        } else if (type.endsWith("pdf")) {
            mainDirectory = Environment.DIRECTORY_DOCUMENTS + "";
            extension = ".pdf";
        } else {
            mainDirectory = Environment.DIRECTORY_PICTURES + "";
            extension = ".jpg";
        }

        Uri tempUri = null;


        // From Android 10, an app can add its own entries through MediaStore with RELATIVE_PATH,
        // without a storage permission.
        if(Build.VERSION. SDK_INT >= Build.VERSION_CODES. Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, mainDirectory);
            values.put(MediaStore.MediaColumns.IS_PENDING, true);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileNamealt + extension);



            // The collection follows the type; PDFs go to the generic Files collection. A type
            // matching none of these leaves tempUri null, and nothing is written.
            if (type.startsWith("image/")) {
                tempUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else if (type.startsWith("video/")) {
                tempUri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else if (type.startsWith("audio/")) {
                tempUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else if (type.endsWith("pdf")) {
                tempUri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            } else {
                tempUri = null;
            }

            if (tempUri != null) {
                try {
                    // Reads the app's private copy through a file Uri and writes into the new
                    // MediaStore entry; saveFileToStream closes both streams.
                    InputStream inputStream = context.getContentResolver().openInputStream(Uri.fromFile(file));
                    OutputStream outputStream = context.getContentResolver().openOutputStream(tempUri);
                    saveFileToStream(inputStream, outputStream);
                    values.put(MediaStore.MediaColumns.IS_PENDING, false);
                    context.getContentResolver().update(tempUri, values, null, null);
                } catch (Exception e) {
                    Log.e("PdfViewActivity","Some exemptions caught");
                }
            }
        }else {
            // Before Android 10, the older path writes directly to a public folder and always
            // names the copy with ".pdf", whatever the type.
            saveReceivedImage(file, fileNamealt);
        }
    }


    private void showToast(String message) {
        Toast.makeText(PdfViewerActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Requests permissions only when both read and write are missing; if either one is held, it
     * goes straight to writing.
     */
    private void saveReceivedImage(File fileImage, String extraDeatails) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // One request for both, write first, so the answer resumes the save in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            showToast("Need Permission to access storage for Downloading Image");

        }else{
            try {
                // A fixed subfolder of the public Downloads directory. mkdir creates only that
                // last level, so it relies on Downloads existing.
                File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/Elimu Hub" + "/");

                // Existing files with the same name are overwritten by FileOutputStream.
                File imageFile = new File(storageDir, extraDeatails + ".pdf");
                if (!storageDir.exists()) {
                    storageDir.mkdir();
                }
                if (fileImage != null) {
                    FileInputStream inputStream = new FileInputStream(fileImage);
                    FileOutputStream outputStream = new FileOutputStream(imageFile);
                    saveFileToFileStream(inputStream, outputStream);
                } else {
                    showToast("unavailable");
                }
            } catch (FileNotFoundException e) {
                Log.e("File", "Saving received message failed with", e);
            } catch (IOException e) {
                Log.e("File", "Saving received message failed with", e);
            }
        }
    }


    /**
     * Both copy helpers pass the fixed label "Documents", so this text does not depend on the
     * folder actually used.
     */
    private void showSavedDialog(String fileUri) {
        new CFAlertDialog.Builder(this)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.NOTIFICATION)
                .setTitle("Downloads")
                .setIcon(getResources().getDrawable(R.mipmap.elimucup_launcher))
                .setMessage("Document saved to " + fileUri)
                .setTextGravity(Gravity.CENTER_HORIZONTAL)
                .addButton("OK", Color.WHITE, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE,
                        CFAlertDialog.CFAlertActionAlignment.CENTER, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * try-with-resources closes both streams even when a read or write fails. Read returns up to
     * 4096 bytes and -1 at the end; writing only le bytes handles the short final chunk, so a
     * 10000-byte file is copied as 4096, 4096 and 1808. IOExceptions, including those from
     * closing, are caught and shown as a toast.
     */
    private void saveFileToStream(final InputStream inputStream,
                                  final OutputStream outputStream) throws IOException {
        try
        (
                InputStream streamIn = inputStream;

                OutputStream streamOut = outputStream) {
            byte[] buffer = new byte[4096];
            int le;
            while ((le = streamIn.read(buffer)) != -1) {
                streamOut.write(buffer, 0, le);
            }
            showSavedDialog("Documents");
            streamOut.flush();
        } catch (IOException ex) {
            showToast("Error");
            ex.printStackTrace();
        }
    }

    /**
     * Same chunked copy as saveFileToStream, but the streams are closed by hand. If closing the
     * output throws, the input is left open and the exception reaches saveReceivedImage's catch.
     */
    private void saveFileToFileStream(final FileInputStream inputStream,
                                  final FileOutputStream outputStream) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            int lend;
            while ((lend = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, lend);
            }
            outputStream.flush();
            showSavedDialog("Documents");
        }catch (IOException e) {
            showToast("Error");
            e.printStackTrace();
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Builds a new reference to the same path; Firebase matches the listener by path and
        // instance, so this detaches the one added in loadDocument.
        FirebaseDatabase.getInstance().getReference("Media").child("MediaList").child(documentId)
                .removeEventListener(documentListener);
    }

    @Override
    public void onBackPressed() {
        // Shows the ad if one loaded, then continues back navigation straight away.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        }
        super.onBackPressed();
    }


    /**
     * On API 23+, returns false after requesting WRITE_EXTERNAL_STORAGE with the given code if it
     * is not granted. Below 23, permissions are granted at install, so it returns true.
     */
    public boolean hasStoragePermission(int requestCode) {
        String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            int res = ContextCompat.checkSelfPermission(this, permission);
            if ((res != PackageManager.PERMISSION_GRANTED)) {
                this.requestPermissions(
                        new String[]{permission},
                        requestCode
                );
                return false;
            }
        }
        return true;
    }

    void afterViews(String filePath, String filePath1) {
        pdfView.setBackgroundColor(Color.LTGRAY);
        setTitle(filePath1);
    }

    private void loadDocumentFile(File file) {
        // Sets the source before show(), which renders it.
        pdfView.fromFile(file);
        pdfView.show();
    }

    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }


}
