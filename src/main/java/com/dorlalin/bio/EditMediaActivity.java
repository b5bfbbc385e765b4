/*
 * Lets a seller edit or hide one media listing stored in Firebase under Media/MediaList, keyed by
 * the "mediaId" intent extra. loadMedia reads the record once, fills the form and then listens to
 * the "Constants" node; that callback supplies the upload base URL, earnings rate and maximum
 * price, and only then wires the price picker and the Update and Delete buttons. Update goes
 * through a confirm dialog, validation and postMain, which either uploads a newly picked preview
 * bitmap with Retrofit before postData rewrites the record, or reuses the stored preview. Delete,
 * once confirmed, only marks the record hidden. Fields such as bitmap, selectedPrice, previewImg,
 * baseUrl and mxPrice carry state between these callbacks.
 */
package com.dorlalin.bio;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.notification.Client;
import com.dorlalin.bio.remote.IUploaderAPI;
import com.dorlalin.bio.remote.RetrofitClient;
import com.dorlalin.bio.remote.utils.ProgressRequestBody;
import com.dorlalin.bio.remote.utils.UploadCallBacks;
import com.dorlalin.bio.utils.DecimalPicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;

public class EditMediaActivity extends AppCompatActivity implements UploadCallBacks {
    EditText Etitle, Edescription;
    Button uploadbutton, deleteButton;
    ProgressDialog progressDialog;
    boolean isOnlyImageAllowed = true;
    public int PICK_FILE_REQUEST = 1;

    private static final int PICK_VIDEO = 900;
    private static final int PICK_PHOTOZ = 1958;
    TextView fileName, priceTextView, previewName, earningPerDownloadTextView, earningPrice;
    DecimalPicker decimalPicker;
    APIService apiService;
    /**
     * Non-null only after the seller picks an image in onActivityResult; postMain and uploadFile
     * use it to decide whether a new preview is uploaded.
     */
    private Bitmap bitmap;
    ProgressDialog progressPreview;
    ImageView doc_icon;
    Toolbar toolbar;
    private String filePath;
    private File file;
    private String maxNo = "10";
    String uniqueId;
    /**
     * Price string that postData writes as mediaPrice; it stays empty until the Constants callback
     * copies the stored price into it.
     */
    String selectedPrice = "";
    /**
     * Upper price bound read from Constants "MaxPrice"; used by the picker clamp and by the check
     * in editSomeData.
     */
    int mxPrice;
    /**
     * Multiplier from Constants "ratesPercent"; the shown seller earning is the price times this
     * value, truncated to an int.
     */
    double ratePercent;
    String baseUrl;
    /**
     * URL written as mediaPreview: the stored one when no image was picked, or the newly uploaded
     * one after a successful upload.
     */
    String previewImg;
    String fileNam;
    IUploaderAPI mService;
    boolean success;
    String mediaPath;
    ValueEventListener constantsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_media);

        // Permits all operations on the main thread, so work such as the cache-file write in
        // bitmapFile does not trigger StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        fileName = findViewById(R.id.fileName);
        doc_icon = findViewById(R.id.media_icon);
        toolbar = findViewById(R.id.upload_toolbar);
        toolbar.setTitle("Edit Media");
        toolbar.setTitleTextColor(Color.WHITE);
        apiService = Client.getClient("https://fcm.googleapis.com/").create(APIService.class);

        setSupportActionBar(toolbar);

        progressDialog = new ProgressDialog(EditMediaActivity.this);
        progressDialog.setTitle("Uploading please wait...");

        priceTextView = findViewById(R.id.price_text);
        previewName = findViewById(R.id.previewName);
        earningPerDownloadTextView = findViewById(R.id.earningprice_text);

        toolbar = findViewById(R.id.upload_toolbar);
        Etitle = findViewById(R.id.title_edittext);
        Edescription = findViewById(R.id.description_edittext);
        uploadbutton = findViewById(R.id.upload_button);
        deleteButton = findViewById(R.id.delete_button);
        earningPrice = findViewById(R.id.earningpricetext);
        decimalPicker = findViewById(R.id.number_picker);

        // loadMedia returns at once and fills the form asynchronously; the buttons do nothing
        // until both Firebase reads have returned.
        loadMedia();

        pickImage();
    }

    private void loadMedia() {
        // getStringExtra("mediaId") must be non-null here, because child() needs a path; the same
        // key is read again in removeMedia.
        FirebaseDatabase.getInstance().getReference("Media").child("MediaList").child(getIntent().getStringExtra("mediaId"))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // If the record is missing, nothing is filled and the Constants listener
                        // is never attached, so Update and Delete stay inert.
                        if (snapshot.exists()) {
                            MediaSale mediaSale = snapshot.getValue(MediaSale.class);

                            Etitle.setText(Objects.requireNonNull(mediaSale).getMediaName());
                            Edescription.setText(mediaSale.getMediaDescription());
                            decimalPicker.setNumber(mediaSale.getMediaPrice());

                            Glide.with(EditMediaActivity.this).load(mediaSale.getMediaPreview()).into(doc_icon);

                            // For a "Photo" listing the image view is disabled, so no new image
                            // can be picked, bitmap stays null and postMain always keeps the
                            // existing preview.
                            if (mediaSale.getMediaType().equals("Photo")) {
                                doc_icon.setEnabled(false);
                                previewName.setVisibility(View.GONE);
                            }

                            // This listener stays attached until onDestroy, so every later change
                            // under "Constants" runs this block again. Each run resets
                            // selectedPrice to the stored price and re-registers the picker and
                            // button listeners.
                            FirebaseDatabase.getInstance().getReference("Constants").addValueEventListener(constantsListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshots) {
                                    if (snapshots.exists()) {
                                        // A missing "ratesPercent" or "MaxPrice" child makes
                                        // String.valueOf return "null", and parsing then throws
                                        // NumberFormatException in this callback.
                                        baseUrl = Objects.requireNonNull(snapshots.child("BASEURL").getValue()).toString();
                                        ratePercent = Double.parseDouble(Objects.requireNonNull(String.valueOf(snapshots.child("ratesPercent").getValue())));
                                        mxPrice = Integer.parseInt(Objects.requireNonNull(String.valueOf(snapshots.child("MaxPrice").getValue())));

                                        selectedPrice = mediaSale.getMediaPrice();

                                        // Shows the earning for the price already in the picker,
                                        // which must hold an integer string; for example, a price
                                        // of 150 with ratePercent 0.7 gives (int) 105.0, shown as
                                        // "KES 105".
                                        earningPrice.setText("KES " + ((int) ((Integer.parseInt(decimalPicker.getNumber()) * ratePercent))));

                                        // The lower bound of 10 is the same minimum that the
                                        // listener below enforces by itself.
                                        decimalPicker.setRange(10, mxPrice);

                                        decimalPicker.setOnValueChangeListener(new DecimalPicker.OnValueChangeListener() {
                                            @Override
                                            public void onValueChange(DecimalPicker picker, int oldVal, int newVal) {
                                                int earning = (int) (newVal * ratePercent);

                                                earningPrice.setText("KES " + earning);

                                                // Stored before the range check so that in-range
                                                // values go straight into selectedPrice; the
                                                // branches below overwrite it when they clamp.
                                                selectedPrice = newVal + "";

                                                // Clamp out-of-range values back into [10, mxPrice]
                                                if (newVal > mxPrice || newVal < 10) {
                                                    // With ratePercent 0.7: a newVal of 5 becomes 10
                                                    // with an earning of (int) 7.0 = 7, and with mxPrice
                                                    // 1000 a newVal of 1200 becomes 1000 with an earning
                                                    // of 700.
                                                    if (newVal < 10) {
                                                        double percentD = 10 * ratePercent;
                                                        earningPrice.setText("KES " + ((int) percentD));
                                                        decimalPicker.setNumber("10", true);
                                                        selectedPrice = String.valueOf(10);

                                                    } else {
                                                        double percentD = (mxPrice) * ratePercent;
                                                        earningPrice.setText("KES " + ((int) percentD));
                                                        decimalPicker.setNumber(mxPrice + "", true);
                                                        selectedPrice = String.valueOf(mxPrice);

                                                    }
                                                }
                                            }
                                        });

                                        // The button handlers are set inside the Constants
                                        // callback, so baseUrl, mxPrice and ratePercent are
                                        // already loaded by the time postMain or editSomeData
                                        // reads them.
                                        uploadbutton.setOnClickListener(v -> {
                                            showDialogK("Update", mediaSale, "You are about to edit " + mediaSale.getMediaName() + ", your newly updated info will be available to other users immediately. Ensure the preview image meets StudyHub content policy to avoid media take down");
                                        });

                                        deleteButton.setOnClickListener(v -> {
                                            showDialogK("Delete", mediaSale, "You are about to delete " + mediaSale.getMediaName() + " Note! After deleting this media will not be available to other users. Only users who had downloaded it will be able to access it.");
                                        });

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    private void editSomeData(MediaSale mediaSale) {
        // Checks run in order title, description, price, and only the first failure is reported;
        // the lower price bound is not checked here because the picker listener already clamps to
        // 10.
        if (!Etitle.getText().toString().equals("")) {
            if (!Edescription.getText().toString().equals("")) {
                // Integer.parseInt throws on a non-numeric selectedPrice; a value that passes
                // still has to be at most mxPrice, e.g. 1200 with mxPrice 1000 shows the Snackbar.
                if (!selectedPrice.equals("") && (Integer.parseInt(selectedPrice) <= mxPrice)) {
                    postMain(mediaSale);
                } else {
                    Snackbar.make(uploadbutton, "Please set a valid price. Maximum price is KES " + mxPrice, Snackbar.LENGTH_SHORT).show();
                }
            } else {
                Edescription.setError("Fill this field");
            }
        } else {
            Etitle.setError("Fill this field");
        }
    }

    /**
     * Builds a Retrofit service for the given base URL; postMain passes baseUrl + "media/", so the
     * multipart endpoint resolves under that path.
     */
    private IUploaderAPI getAPIUpload(String baseURL) {
        return RetrofitClient.getClient(baseURL).create(IUploaderAPI.class);
    }

    @Override
    public void onProgressUpdate(int percentage) {

    }

    /**
     * Chains three steps: a GET to the host's delete.php for the stored file name, then on a
     * matching confirmation deletePreview, then removeMedia. Any error response is dropped.
     */
    private void deleteMedia(MediaSale mediaSale) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, mediaSale.getMediaBaseUri() + "delete.php?file=" + mediaSale.getMediaUriName(),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response.equals(fileName + " has been deleted")) {
                            deletePreview(mediaSale);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {

            }
        });

        RequestQueue requestQueue = Volley.newRequestQueue(EditMediaActivity.this);
        requestQueue.add(stringRequest);
    }

    private void removeMedia() {
        // This is a soft delete: only mediaStatus changes to "Hidden", and the rest of the record
        // stays. A failed write shows its error and leaves the screen open.
        FirebaseDatabase.getInstance().getReference("Media").child("MediaList").child(getIntent().getStringExtra("mediaId")).child("mediaStatus").
                setValue("Hidden", new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error != null) {
                            Toast.makeText(EditMediaActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(EditMediaActivity.this, "Deleted successfully", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
    }

    private void deletePreview(MediaSale mediaSale) {
        // The second step of the deleteMedia chain: it asks previews/delete.php to remove the
        // preview, and removeMedia runs only when the text of the response matches.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, mediaSale.getMediaBaseUri() + "previews/delete.php?file=" + fileName,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response.equals(fileName + " has been deleted")) {
                            removeMedia();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {

            }
        });

        RequestQueue requestQueue = Volley.newRequestQueue(EditMediaActivity.this);
        requestQueue.add(stringRequest);
    }

    private void deletePreviewUpdate(MediaSale mediaSale) {
        // Derives the old preview's file name from the last path segment of the stored URL, e.g.
        // ".../previews/StudyHub_abcIMG.jpg" gives "StudyHub_abcIMG.jpg". The response and errors
        // are ignored, so the edit goes on whatever the server replies.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, mediaSale.getMediaBaseUri() + "previews/delete.php?file=" + Uri.parse(mediaSale.getMediaPreview()).getLastPathSegment(),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {

            }
        });

        // Each call builds a new Volley queue, which is used for this single request.
        RequestQueue requestQueue = Volley.newRequestQueue(EditMediaActivity.this);
        requestQueue.add(stringRequest);
    }

    private void postMain(MediaSale mediaSale) {
        // The postData and upload-failure callbacks dismiss this dialog, so one of them has to run
        // for it to close.
        progressPreview = new ProgressDialog(EditMediaActivity.this);
        progressPreview.setTitle("Uploading preview. . .");
        progressPreview.show();


        // A random UUID makes each uploaded preview name unique, e.g. "StudyHub_<uuid>IMG.jpg".
        String imgName = UUID.randomUUID().toString();

        mService = getAPIUpload(baseUrl + "media/");

        // Only upload a new preview when the user picked a new image
        if (bitmap != null) {
            uploadFile(filePath, "StudyHub_" + imgName + "IMG" + ".jpg",
                    baseUrl + "media/", mediaSale);
        } else {
            // With no new image, the existing preview URL is carried over unchanged into the
            // rewritten record.
            previewImg = mediaSale.getMediaPreview();
            postData(mediaSale);
        }
    }

    private void showDialogK(String proccess, MediaSale mediaSale, String message) {
        // Serves both actions: proccess is the OK label and picks the action, and message is the
        // body text shown to the seller.
        View view = LayoutInflater.from(this).inflate(R.layout.terminated, null);
        TextView textView = view.findViewById(R.id.messageText);
        textView.setText(message);
        CardView btnCancel = view.findViewById(R.id.cancelButton);
        CardView btnOK = view.findViewById(R.id.okButton);
        TextView okText = view.findViewById(R.id.okText);

        okText.setText(proccess);

        AlertDialog.Builder downloadProgress = new AlertDialog.Builder(this);
        // Not cancelable, so only the two buttons can close it.
        downloadProgress.setCancelable(false);
        downloadProgress.setView(view);

        final AlertDialog dialog = downloadProgress.create();

        if (proccess.equals("Delete")) {
            btnOK.setCardBackgroundColor(Color.RED);
            btnCancel.setCardBackgroundColor(Color.GREEN);
        }

        // Any exception from show(), for example when the window can no longer be shown, is
        // swallowed and the dialog simply does not appear.
        try {
            dialog.show();
        } catch (Exception e) {

        }

        btnOK.setOnClickListener(v -> {
            // Any label other than "Update" goes to removeMedia, which is the soft delete; the
            // server-side deleteMedia chain is not started from here.
            if (proccess.equals("Update")) {
                editSomeData(mediaSale);
            } else {
                removeMedia();
            }
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    private void postData(MediaSale mediaSale) {
        // setValue on the record replaces the whole node, so every field that should survive the
        // edit has to be put into the map; any child left out is removed.
        DatabaseReference mediaDataRef = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        HashMap<String, Object> mediaList = new HashMap<>();

        mediaList.put("mediaId", mediaSale.getMediaId());
        mediaList.put("mediaName", Etitle.getText().toString());
        mediaList.put("sellerId", mediaSale.getSellerId());
        mediaList.put("mediaSellerName", mediaSale.getMediaSellerName());
        mediaList.put("mediaCategory", mediaSale.getMediaCategory());
        mediaList.put("mediaType", mediaSale.getMediaType());
        // Counters are written as Integers through counter(); the seller cannot change them in
        // this screen, so they are copied from the loaded record.
        mediaList.put("mediaComplain", counter(mediaSale.getMediaComplain()));
        mediaList.put("mediaViews", counter(mediaSale.getMediaViews()));
        mediaList.put("mediaRating", counter(mediaSale.getMediaRating()));
        mediaList.put("mediaPreview", previewImg);
        mediaList.put("mediaStatus", mediaSale.getMediaStatus());
        mediaList.put("mediaDownloads", counter(mediaSale.getMediaDownloads()));
        mediaList.put("mediaUploadDate", mediaSale.getMediaUploadDate());
        // The keywords are overwritten with the new title and not with the stored keywords.
        mediaList.put("mediaKeyWords", Etitle.getText().toString());
        mediaList.put("mediaCountry", mediaSale.getMediaCountry());
        mediaList.put("mediaPrice", selectedPrice);
        mediaList.put("mediaDescription", Edescription.getText().toString());

        // The media file fields are copied unchanged; editing changes only the metadata and the
        // preview, never the file itself.
        mediaList.put("mediaUri", mediaSale.getMediaUri());
        mediaList.put("mediaBaseUri", mediaSale.getMediaBaseUri());
        mediaList.put("mediaUriName", mediaSale.getMediaUriName());

        mediaDataRef.child(mediaSale.getMediaId()).setValue(mediaList).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The dialog is dismissed when the write ends; the screen closes only when it
                // succeeded.
                progressPreview.dismiss();
                if (!task.isSuccessful()) {
                    Toast.makeText(EditMediaActivity.this, Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(EditMediaActivity.this, "Updated", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /** The counter as the number that the transactions read; a missing one stays missing. */
    private static Integer counter(String text) {
        // "42" gives 42; null gives null, and setValue then writes no child for that key; a
        // non-numeric string throws NumberFormatException.
        return text == null ? null : Integer.valueOf(text);
    }

    public boolean uploadFile(String choosedFile, String uploadedFileName, String baseUrl,
                              MediaSale mediaSale) {
        // Reset so the flag reflects only this attempt; the Retrofit callbacks set it again when
        // the request ends.
        success = false;
        if (bitmap != null) {
            // The part is built from the in-memory bitmap, re-encoded to a cache file, not from
            // choosedFile, so a picker that gives no file path still uploads. "uploaded_file" is the form field name the upload endpoint receives.
            MultipartBody.Part body = MultipartBody.Part.createFormData("uploaded_file", uploadedFileName, new ProgressRequestBody(bitmapFile(bitmap), EditMediaActivity.this));

            new Thread(new Runnable() {
                public void run() {
                    // When the server returns a non-2xx status, onResponse sends it to onFailure,
                    // so both kinds of failure take the same path.
                    mService.uploadedFile(body).enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                            if (!response.isSuccessful()) {
                                onFailure(call, new IOException("HTTP " + response.code()));
                                return;
                            }
                            success = true;
                            // After a successful upload, the old preview is asked to be deleted,
                            // and then the record is rewritten to point at the new file under
                            // baseUrl + "previews/".
                            deletePreviewUpdate(mediaSale);
                            previewImg = baseUrl + "previews/" + uploadedFileName;
                            postData(mediaSale);
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            success = false;
                            // A failed upload closes the dialog and shows why; the seller can
                            // save again.
                            progressPreview.dismiss();
                            runOnUiThread(() -> Toast.makeText(EditMediaActivity.this, t.getMessage(), Toast.LENGTH_LONG).show());
                        }
                    });
                }
            }).start();
        }
        return success;
    }

    public File bitmapFile(Bitmap bitmap) {

        // The name comes from the current time in milliseconds, so each call creates a new file in
        // the app cache directory.
        File imgFile = new File(getCacheDir(), new Date().getTime() + ".jpg");

        try {
            imgFile.createNewFile();
        } catch (Exception ex) {
            Log.e("Magic", ex.getLocalizedMessage());
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Re-encoded as JPEG at quality 100, so the uploaded file is always JPEG, whatever format
        // was picked.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bitmapData = bos.toByteArray();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imgFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            fos.write(bitmapData);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imgFile;
    }

    private void pickImage() {
        // isOnlyImageAllowed is never reassigned in this class, so the gallery image picker is the
        // one launched. The permission request is not awaited before the picker opens.
        doc_icon.setOnClickListener(v -> {
            hasStoragePermission(123);
            Intent launchIntent;
            if (isOnlyImageAllowed) {
                launchIntent =
                        new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            } else {
                launchIntent = new Intent(Intent.ACTION_GET_CONTENT);
                launchIntent.setType("file/*");
            }
            startActivityForResult(launchIntent, PICK_PHOTOZ);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_PHOTOZ && data != null) {
                Uri filePath1 = data.getData();
                // filePath is resolved through the MediaStore DATA column; the upload itself reads
                // the decoded bitmap, not this path.
                filePath = getPath(filePath1);
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                getContentResolver().query(filePath1, filePathColumn, null, null, null);
                try {
                    // If decoding throws, bitmap keeps its earlier value (null or a previous
                    // pick), and that value decides whether postMain uploads.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                doc_icon.setImageBitmap(bitmap);
            }
        }
    }

    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // Returns the DATA column from the first row; getColumnIndexOrThrow throws
        // IllegalArgumentException when the provider has no such column.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    public boolean hasStoragePermission(int requestcode) {

        // Below API 23 the permission is granted at install, so this returns true; from API 23 on
        // it requests the permission and returns false until it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(EditMediaActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestcode);

            return false;

        }
        return true;
    }

    private void loadConstants() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the Constants listener that loadMedia attached, so its callback no longer
        // touches this activity's views after it is destroyed; the check skips the case where the
        // listener was never attached.
        if (constantsListener != null) {
            FirebaseDatabase.getInstance().getReference("Constants").removeEventListener(constantsListener);
        }
    }
}
