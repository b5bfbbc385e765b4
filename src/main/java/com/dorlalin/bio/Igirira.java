/*
 * Runs an upload as a chain of callbacks. onCreate requires a signed-in user, switchOff compares
 * the profile's logged device with this one, loadConstants reads the server address, earning rate
 * and price ceiling, and loadChoices wires the spinners, pickers and upload button.
 * onActivityResult keeps the picked file and preview. postMain uploads the file and then the
 * preview if needed, and postData writes the record and notifies. Fields such as profile, baseUrl,
 * uniqueId and mediaName are filled by earlier steps and read by later ones, so the steps depend
 * on this order.
 */
package com.dorlalin.bio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.download.FileUtil;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.notification.Client;
import com.dorlalin.bio.notification.Data;
import com.dorlalin.bio.notification.MyResponse;
import com.dorlalin.bio.notification.Sender;
import com.dorlalin.bio.notification.Token;
import com.dorlalin.bio.remote.IUploaderAPI;
import com.dorlalin.bio.remote.RetrofitClient;
import com.dorlalin.bio.remote.utils.ProgressRequestBody;
import com.dorlalin.bio.remote.utils.UploadCallBacks;
import com.dorlalin.bio.utils.DecimalPicker;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The upload screen: a seller picks a file and an optional preview image, sets title,
 * description, category, type and price, and the file goes to the media server and a "Review"
 * record to Media/MediaList. The reviewer is notified and the app restarts at UriaKuri.
 */
public class Igirira extends AppCompatActivity implements UploadCallBacks {
    /**
     * Request codes that onActivityResult uses to tell the preview-image pick from the file pick.
     */
    private static final int PICK_PHOTO = 1958;
    private static final int PICK_FILE_DOC = 898;

    EditText Etitle, Edescription;
    Spinner categorySpinner, spinnerMediaType;
    ImageView doc_icon;
    TextView fileName, previewName, earningPrice;
    Button filebutton, uploadbutton;
    DecimalPicker decimalPicker;
    ProgressDialog progressDialog;
    APIService apiService;
    IUploaderAPI mService;
    FirebaseUser firebaseUser;
    Profile profile;
    /**
     * Points to the picked file once a pick succeeds and is null before then. The upload check
     * refuses to go on while it is null.
     */
    File chosenFile;
    /**
     * The picked preview image. It stays null when none was picked, which makes postMain fall back
     * to the profile photo.
     */
    Bitmap bitmap;
    /**
     * The price ceiling from Constants/MaxPrice, also used as the picker's upper bound.
     */
    int mxPrice;
    /**
     * Multiplier from Constants/ratesPercent applied to the price to show the seller's earning.
     * For example, price 100 with rate 0.7 shows KES 70.
     */
    double ratePercent;
    /**
     * Until a spinner reports a selection, the two selections equal the exact strings the upload
     * check rejects. selectedPrice stays empty until the constants load.
     */
    String selectedPrice = "", baseUrl, uniqueId, mediaName, previewImg,
            selectedCategory = "Select Category", selectedDocType = "Select media type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Toolbar toolbar = findViewById(R.id.upload_toolbar);
        toolbar.setTitle("Upload Media");
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        apiService = Client.getClient("https://fcm.googleapis.com/").create(APIService.class);
        // The dialog cannot be cancelled, so it stays up during an upload. It is dismissed only
        // when the record write completes or an upload fails.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Uploading please wait...");
        progressDialog.setCancelable(false);

        Etitle = findViewById(R.id.title_edittext);
        Edescription = findViewById(R.id.description_edittext);
        categorySpinner = findViewById(R.id.category_spinner);
        spinnerMediaType = findViewById(R.id.spinnerMediaType);
        doc_icon = findViewById(R.id.media_icon);
        fileName = findViewById(R.id.fileName);
        previewName = findViewById(R.id.previewName);
        earningPrice = findViewById(R.id.earningpricetext);
        filebutton = findViewById(R.id.button_file_choose);
        uploadbutton = findViewById(R.id.upload_button);
        decimalPicker = findViewById(R.id.number_picker);

        // Without a user the screen closes at once; with one, all further setup waits on the
        // profile read in switchOff.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            switchOff(firebaseUser);
        } else {
            finish();
        }
    }

    /**
     * The single-device rule of the other upload screens: a profile logged in on another device
     * loses its cart and is signed out; otherwise the constants load begins.
     */
    private void switchOff(FirebaseUser firebaseUser) {
        // This Android ID is compared with profiles/<uid>/loggedDevice, which ActivityLogin writes
        // at sign-in.
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing profile leaves the screen without constants, spinners or listeners, so
                // nothing can be uploaded.
                if (snapshot.exists()) {
                    profile = snapshot.getValue(Profile.class);
                    if (!Objects.requireNonNull(profile).getLoggedDevice().equals(androidID)) {
                        // Navigation and sign-out wait for the cart removal. The callback runs
                        // whatever error it reports.
                        FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).removeValue((error, ref) -> {
                            startActivity(new Intent(Igirira.this, SearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            new LogoutHelper().signOut(Igirira.this);
                            finish();
                        });
                    } else {
                        // Only a matching device reaches the rest of the setup.
                        loadConstants();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Reads the upload address, the earning rate and the price ceiling; the price starts at 100
     * and is held within 10..MaxPrice, and the earning shown is price times rate.
     */
    private void loadConstants() {
        FirebaseDatabase.getInstance().getReference("Constants").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // baseUrl is later joined directly with "media/", so the stored value has to
                    // end with its own separator.
                    baseUrl = Objects.requireNonNull(snapshot.child("BASEURL").getValue()).toString();
                    ratePercent = Double.parseDouble(String.valueOf(snapshot.child("ratesPercent").getValue()));
                    mxPrice = Integer.parseInt(String.valueOf(snapshot.child("MaxPrice").getValue()));
                    decimalPicker.setRange(10, mxPrice);
                    decimalPicker.setNumber("100");
                    // The price is read back from the picker rather than set to "100" directly, so
                    // the stored price is whatever the picker accepted.
                    selectedPrice = decimalPicker.getNumber();
                    // The cast truncates: price 150 with rate 0.65 gives 97.5, shown as KES 97.
                    earningPrice.setText("KES " + (int) (Integer.parseInt(selectedPrice) * ratePercent));
                    decimalPicker.setOnValueChangeListener((picker, oldVal, newVal) -> {
                        // Each change updates both the stored price string and the earning text.
                        selectedPrice = newVal + "";
                        earningPrice.setText("KES " + (int) (newVal * ratePercent));
                    });
                    // The choices are wired only after the constants arrive, so the upload button
                    // never runs without a price ceiling or base URL.
                    loadChoices();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadChoices() {
        String[] categories = getResources().getStringArray(R.array.category);
        String[] docTypes = getResources().getStringArray(R.array.media_type);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is looked up in the category resource array, so the spinner's entries
                // must be in the same order as that array.
                selectedCategory = categories[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerMediaType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Looked up the same way in the media_type array. Both checks below depend on the
                // exact text "Photo".
                selectedDocType = docTypes[i];
                // A photo is its own preview.
                doc_icon.setVisibility(selectedDocType.equals("Photo") ? View.GONE : View.VISIBLE);
                previewName.setVisibility(selectedDocType.equals("Photo") ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Any MIME type can be chosen; the result comes back with PICK_FILE_DOC.
        filebutton.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), PICK_FILE_DOC));
        // Picks only from the shared image collection; the result comes back with PICK_PHOTO.
        doc_icon.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO));

        uploadbutton.setOnClickListener(view -> {
            // The checks run in this order and only the first failure is reported. Title and
            // description are not trimmed, so a field holding only spaces passes.
            if (Etitle.getText().toString().equals("")) {
                Etitle.setError("Fill this field");
            } else if (Edescription.getText().toString().equals("")) {
                Edescription.setError("Fill this field");
            } else if (selectedCategory.equals("Select Category")) {
                Snackbar.make(uploadbutton, "Please select a category", Snackbar.LENGTH_SHORT).show();
            } else if (selectedDocType.equals("Select media type")) {
                Snackbar.make(uploadbutton, "Please select media type", Snackbar.LENGTH_SHORT).show();
            } else if (chosenFile == null) {
                Snackbar.make(uploadbutton, "Please choose a file", Snackbar.LENGTH_SHORT).show();
            } else if (selectedPrice.equals("") || Integer.parseInt(selectedPrice) > mxPrice) {
                Snackbar.make(uploadbutton, "Please set a valid price. Maximum price is KES " + mxPrice, Snackbar.LENGTH_SHORT).show();
            } else {
                postMain();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI leaves the earlier choice untouched.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            if (requestCode == PICK_FILE_DOC) {
                // The picked content goes to FileUtil.writeFile with a cache path named by the
                // current time in milliseconds, so repeated picks get distinct paths. The returned
                // File is what gets uploaded.
                chosenFile = FileUtil.writeFile(new File(getCacheDir(), "upload_" + new Date().getTime()).getPath(),
                        getContentResolver().openInputStream(uri));
                fileName.setText(uri.getLastPathSegment());
            } else if (requestCode == PICK_PHOTO) {
                // The full image is decoded into memory; it is compressed to JPEG again only at
                // upload time.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                doc_icon.setImageBitmap(bitmap);
            }
        } catch (IOException e) {
            Toast.makeText(this, "Could not read the file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads the file, then the preview image when one was picked. A photo is its own preview;
     * other media without a preview show the seller's photo, as bundles do.
     */
    private void postMain() {
        progressDialog.show();
        // One UUID per upload ties together the media file name, the preview name and the record
        // key.
        uniqueId = UUID.randomUUID().toString();
        // The extension comes only from the chosen media type, not from the picked file. For
        // example, type "Audio" gives the fixed prefix, the UUID and ".mp3".
        mediaName = "StudyHub_" + uniqueId + extension();
        String mediaUrl = baseUrl + "media/";
        mService = RetrofitClient.getClient(mediaUrl).create(IUploaderAPI.class);
        upload(chosenFile, mediaName, () -> {
            // For a photo, the preview address is the previews/ folder with the media file's own
            // name, so no second upload happens.
            if (selectedDocType.equals("Photo")) {
                previewImg = mediaUrl + "previews/" + mediaName;
                postData();
            } else if (bitmap != null) {
                String imgName = "StudyHub_" + uniqueId + "IMG.jpg";
                // The second upload starts only after the first succeeds. A failure of either one
                // ends the chain in onFailure, so no record is written.
                upload(bitmapFile(bitmap), imgName, () -> {
                    previewImg = mediaUrl + "previews/" + imgName;
                    postData();
                });
            } else {
                // Falls back to the seller's profile photo URL.
                previewImg = profile.getUserPhoto();
                postData();
            }
        });
    }

    private String extension() {
        // Any type name other than the three listed gets ".mp4".
        switch (selectedDocType) {
            case "Document":
                return ".pdf";
            case "Photo":
                return ".jpg";
            case "Audio":
                return ".mp3";
            default:
                return ".mp4";
        }
    }

    private void upload(File file, String name, Runnable then) {
        // Sent as the form field "uploaded_file" with the given name as the file name.
        // ProgressRequestBody reports progress back to this activity through onProgressUpdate.
        MultipartBody.Part body = MultipartBody.Part.createFormData("uploaded_file", name, new ProgressRequestBody(file, this));
        mService.uploadedFile(body).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A non-2xx reply is handled exactly like a network failure, by calling onFailure
                // with the HTTP code.
                if (response.isSuccessful()) {
                    // The next step is run through runOnUiThread because it touches views and
                    // starts further work.
                    runOnUiThread(then);
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Dismissing the dialog is the only cleanup. A new tap on upload starts over with
                // a fresh UUID.
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(Igirira.this, "Upload failed, please try again", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private File bitmapFile(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality setting.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        // The file is named by timestamp in the cache directory. The name on the server comes from
        // upload's name argument, not from this file.
        return FileUtil.writeFile(new File(getCacheDir(), new Date().getTime() + ".jpg").getPath(),
                new ByteArrayInputStream(bos.toByteArray()));
    }

    /**
     * Writes the record with the keys that EditMediaActivity keeps, under the key UUID plus
     * seller uid; it waits for review with zeroed counters.
     */
    private void postData() {
        // The key is the UUID followed directly by the uid, with no separator, and the same key is
        // stored as mediaId.
        String id = uniqueId + firebaseUser.getUid();
        HashMap<String, Object> model = new HashMap<>();
        model.put("mediaId", id);
        model.put("mediaName", Etitle.getText().toString());
        model.put("sellerId", firebaseUser.getUid());
        model.put("mediaCategory", selectedCategory);
        model.put("mediaType", selectedDocType);
        model.put("mediaComplain", 0);
        model.put("mediaViews", 0);
        model.put("mediaRating", 0);
        model.put("mediaPreview", previewImg);
        model.put("mediaSellerName", profile.getUserName());
        model.put("mediaStatus", "Review");
        model.put("mediaDownloads", 0);
        // The upload time is stored as milliseconds since the epoch, written as a string.
        model.put("mediaUploadDate", String.valueOf(new Date().getTime()));
        // The keywords are simply the title.
        model.put("mediaKeyWords", Etitle.getText().toString());
        model.put("mediaCountry", "Kenya");
        // The price is stored as the picker's string, not as a number.
        model.put("mediaPrice", selectedPrice);
        model.put("mediaDescription", Edescription.getText().toString());
        // The full address is stored together with its base and name parts.
        model.put("mediaUri", baseUrl + "media/" + mediaName);
        model.put("mediaBaseUri", baseUrl + "media/");
        model.put("mediaUriName", mediaName);
        // The completion listener runs on success and failure alike, so the notification and the
        // restart happen even when the write failed.
        FirebaseDatabase.getInstance().getReference("Media").child("MediaList").child(id).setValue(model).addOnCompleteListener(task -> {
            progressDialog.dismiss();
            // Started just before leaving; its read and sends carry on after this activity
            // finishes.
            sendNotification();
            startActivity(new Intent(Igirira.this, UriaKuri.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        });
    }

    /**
     * Tells the reviewer, as SellBetActivity does, that a new upload waits for review.
     */
    private void sendNotification() {
        // Reads only the Tokens child under one fixed key and sends to each token found there, so
        // zero or one message goes out.
        FirebaseDatabase.getInstance().getReference("Tokens").orderByKey().equalTo("t3yQkEh2O1aqXLVMydjT6FfW5Nf1").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot datasnapshot : snapshot.getChildren()) {
                    Token token = datasnapshot.getValue(Token.class);
                    // The current user is the sender, and the same fixed key is passed as the
                    // recipient.
                    Data data = new Data(firebaseUser.getUid(), R.mipmap.elimucup_launcher,
                            "Hello A new media has been uploaded. Please review it as soon as possible",
                            "New media", "t3yQkEh2O1aqXLVMydjT6FfW5Nf1", "media");
                    // Both callbacks ignore the result of the send.
                    apiService.sendNotification(new Sender(data, Objects.requireNonNull(token).getToken())).enqueue(new Callback<MyResponse>() {
                        @Override
                        public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                        }

                        @Override
                        public void onFailure(Call<MyResponse> call, Throwable t) {
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    public void onProgressUpdate(int percentage) {
        // Called by ProgressRequestBody while the body is written. It shows text such as "42%"
        // under the dialog title.
        progressDialog.setMessage(percentage + "%");
    }
}
