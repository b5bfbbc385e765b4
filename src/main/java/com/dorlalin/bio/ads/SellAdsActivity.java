/*
 * Lets a signed-in seller build an ad from a picked image, a title, a description, an ad type and
 * a priority, pay for it through a Daraja mobile-money push request, and then publish it. Setup
 * runs as a chain of Firebase listeners: switchOff checks the profile and calls loadConstants,
 * which sets up the priority picker and calls loadCountry, which wires the image picker, the ad
 * type spinner and the upload button. A valid tap reads PriceData and calls performPurchase, and a
 * success code starts localPayment, which polls checkPayments on CountDownTimers. On "Bought",
 * postMain reads the base URL, uploadFile sends the bitmap as a multipart JPEG, and postData
 * writes the ad under Media/MediaList, sends a notification and leaves for UriaKuri. Fields such
 * as selectedPrice, bitmap, uniqueId and access_token carry state between these asynchronous
 * steps.
 */
package com.dorlalin.bio.ads;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.androidstudy.daraja.Daraja;
import com.androidstudy.daraja.DarajaListener;
import com.androidstudy.daraja.model.AccessToken;
import com.androidstudy.daraja.model.LNMExpress;
import com.androidstudy.daraja.model.LNMResult;
import com.androidstudy.daraja.util.Env;
import com.androidstudy.daraja.util.TransactionType;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.LogoutHelper;
import com.dorlalin.bio.R;
import com.dorlalin.bio.SearchActivity;
import com.dorlalin.bio.UriaKuri;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.mbia.Utils;
import com.dorlalin.bio.mbia.VerifyMbeca;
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
import retrofit2.Response;

/**
 * Implements UploadCallBacks so the ProgressRequestBody built in uploadFile can report to
 * onProgressUpdate.
 */
public class SellAdsActivity extends AppCompatActivity implements UploadCallBacks {

    private static final String TAG = "";
    /**
     * Request code for the image picker; onActivityResult acts on results that come back under
     * this code.
     */
    private static final int PICK_PHOTO = 1958;
    private static final int PICK_PHOTOZ = 1958;
    private static final int PICK_VIDEO = 900;
    String fileNam;
    EditText Etitle, Edescription;
    /**
     * Highest priority the picker accepts, read from Constants/MaxPriority; the lowest is fixed at
     * 10 in loadConstants.
     */
    int mxPrice;
    RelativeLayout relativeLayout2, relativeLayout1;
    /**
     * Set while a payment request has been sent and its status has not settled; onBackPressed then
     * asks before leaving, and the failure and "Bought" cases of checkPayments clear it.
     */
    boolean tried;
    String selectedCountry = "Select Country";
    String selectedDocType = "Select ad type";
    String selectedCourse = "Select Media";
    FirebaseUser firebaseUser;
    /**
     * Chooses the picker in pickImage: true opens the MediaStore image list, false a generic
     * content chooser.
     */
    boolean isOnlyImageAllowed = true;
    /**
     * Amount charged and stored as mediaDownloads, kept as a decimal string equal to per_priority
     * times priority; it stays empty until Constants load, and the upload button rejects an empty
     * value.
     */
    String selectedPrice = "";
    protected Uri imgUrl;
    private String maxNo = "10";
    ProgressDialog progressPreview;
    private final int REQUEST_PERMISSION = 1;
    public int PICK_FILE_REQUEST = 1;
    public int PICK_FILE_DOC = 898;
    public int PICK_MAIN_PHOTO = 1000;
    private final int REQUEST_FILE_CODE = 34;
    Spinner spinner1, spinner2;
    Spinner spinnerMediaType;
    TextView titleTextView;
    TextView descriptionTextView;
    TextView courseTextView;
    TextView mediaTypeTextView;
    TextView priceTextView;
    TextView earningPerDownloadTextView;
    /**
     * Charge per priority step, read from Constants/per_priority; the default of 1 holds until
     * that read arrives.
     */
    int per_priority = 1;
    TextView uploadTextView;
    TextView fileTypeTextView;
    Button filebutton;
    Button uploadbutton;
    TextView schoolnameTextView;
    boolean card;
    boolean paypal;
    Toolbar toolbar;
    TextView subjectTextView;
    ProgressDialog progressDialog;
    TextView earningPrice;
    EditText phoneNumber;
    APIService apiService;
    String BASE_URL;
    TextView upText;
    boolean isPhoto;
    /**
     * Priority chosen on the picker, clamped by the picker listener to the range 10 to mxPrice.
     */
    int priority;


    private static final int EOF = -1;
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    /**
     * Retrofit upload service, rebuilt in postMain for the base URL read from Constants/BASEURL.
     */
    IUploaderAPI mService;
    private String filePath;
    /**
     * New UUID for each publish attempt in postMain; joined with the user id it keys the Media
     * record and names the uploaded preview.
     */
    String uniqueId;
    boolean success;
    DecimalPicker decimalPicker;
    /**
     * User name from the profile, stored with the ad as mediaSellerName.
     */
    String sellerName;
    /**
     * URL of the uploaded preview, set by uploadFile just before postData stores it.
     */
    String previewImg;
    TextView fileName;
    String previewNameUr;
    String baseUrl;
    ImageView doc_icon;
    /**
     * Image picked in onActivityResult. Null means no image, and the upload button and postMain
     * both refuse to go on without one.
     */
    private Bitmap bitmap;
    int priceTotal = 1;
    boolean mpesa;
    double ratePercent;
    Daraja daraja;
    /**
     * Daraja token delivered asynchronously by initDaraja; it stays null until that callback runs.
     */
    private String access_token;
    ProgressDialog progressDialog1;
    /**
     * Timer of the current status poll, replaced on each re-check; the "Bought" case cancels it.
     */
    CountDownTimer countDownTimer;
    TextView previewName;
    /**
     * Kept so loadConstants can replace its listener and onDestroy can remove both persistent
     * listeners.
     */
    ValueEventListener profileListener, constantsListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_ads);
        // Permits every operation on the main thread under StrictMode, so disk or network work
        // done there is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getIntent();
        fileName = findViewById(R.id.fileName);

        phoneNumber = findViewById(R.id.number_edittext);

        relativeLayout2 = findViewById(R.id.higher_lerning);
        doc_icon = findViewById(R.id.media_icon);
        relativeLayout1 = findViewById(R.id.lower_learning);

        spinnerMediaType = findViewById(R.id.spinnerMediaType);

        toolbar = findViewById(R.id.upload_toolbar);
        // Starts fetching the Daraja access token; performPurchase later reads it through
        // getAccess_token.
        daraja = initDaraja();
        previewName = findViewById(R.id.previewName);

        toolbar.setTitle("Post Ad");
        toolbar.setTitleTextColor(Color.WHITE);
        // Retrofit client for the FCM endpoint, used by sendNotification after an ad is written.
        apiService = Client.getClient("https://fcm.googleapis.com/").create(APIService.class);

        setSupportActionBar(toolbar);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Uploading please wait...");

        titleTextView = findViewById(R.id.title_text);
        descriptionTextView = findViewById(R.id.description_text);
        courseTextView = findViewById(R.id.course_text);
        mediaTypeTextView = findViewById(R.id.doctype_text);
        priceTextView = findViewById(R.id.price_text);
        earningPerDownloadTextView = findViewById(R.id.earningprice_text);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        uploadTextView = findViewById(R.id.upload_media_text);
        fileTypeTextView = findViewById(R.id.filetype);
        toolbar = findViewById(R.id.upload_toolbar);
        Etitle = findViewById(R.id.title_edittext);
        Edescription = findViewById(R.id.description_edittext);
        spinner1 = findViewById(R.id.category_spinner);
        spinner2 = findViewById(R.id.country_spinner);
        filebutton = findViewById(R.id.button_file_choose);
        uploadbutton = findViewById(R.id.upload_button);
        // The lower layout starts hidden.
        relativeLayout1.setVisibility(View.GONE);
        schoolnameTextView = findViewById(R.id.school_text);
        subjectTextView = findViewById(R.id.subject_text);
        earningPrice = findViewById(R.id.earningpricetext);
        decimalPicker = findViewById(R.id.number_picker);
        // Starts the setup chain. The picker, spinner and button handlers are not wired until the
        // profile and Constants reads come back.
        switchOff(firebaseUser);

    }


    private IUploaderAPI getAPIUpload(String baseUrl) {

        return RetrofitClient.getClient(baseUrl).create(IUploaderAPI.class);
    }

    /**
     * Sends the picked bitmap as a multipart field named uploaded_file, with imageTitle as its
     * file name. The outcome arrives through the Retrofit callbacks: on success they continue to
     * postData, and on failure they turn the upload button into a retry. choosedFile is passed on
     * only to that retry. The value returned is whatever success holds just after the thread is
     * started.
     */
    public boolean uploadFile(String choosedFile, String imageTitle, String baseUrl) {
        success = false;
        // The part is built from the picked bitmap, so a picker that gives no file path still
        // uploads.
        if (bitmap != null) {
            // bitmapFile writes a new JPEG to the cache directory; ProgressRequestBody reports its
            // progress to this activity's onProgressUpdate.
            ProgressRequestBody requestFile = new ProgressRequestBody(bitmapFile(bitmap), this);

            MultipartBody.Part body = MultipartBody.Part.createFormData("uploaded_file", imageTitle, requestFile);
            Thread uploadImg = new Thread(new Runnable() {

                @Override
                public void run() {
                    mService.uploadedFile(body).enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                            if (!response.isSuccessful()) {
                                // A reply that is not 2xx takes the same path as a network
                                // failure, with the status as its message, for example "HTTP 500".
                                onFailure(call, new IOException("HTTP " + response.code()));
                                return;
                            }

                            success = true;
                            // With baseUrl "B/media/" and title "Svileo_<id>IMG.jpg", the stored
                            // preview becomes "B/media/previews/Svileo_<id>IMG.jpg".
                            previewImg = baseUrl + "previews/" + imageTitle;
                            // postData closes progressDialog when its write completes; the preview
                            // dialog is closed here as soon as the write has started.
                            postData();
                            progressPreview.dismiss();

                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            success = false;
                            progressPreview.dismiss();
                            runOnUiThread(() -> {
                                Toast.makeText(SellAdsActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                                // The ad is paid for: the upload button, hidden after the payment, comes back
                                // and sends its preview again.
                                uploadbutton.setVisibility(View.VISIBLE);
                                uploadbutton.setText("Upload preview");
                                uploadbutton.setOnClickListener(v -> {
                                    progressPreview.show();
                                    // The retry reuses the same imageTitle and uniqueId, so a
                                    // later success writes under the same record key.
                                    uploadFile(choosedFile, imageTitle, baseUrl);
                                });
                            });

                        }

                    });

                }
            });
            uploadImg.start();
        }
        return success;
    }

    /**
     * Writes the ad under Media/MediaList/<uniqueId><uid> with status Review and price "0". On
     * success it sends the notification and restarts the app on UriaKuri; on failure it shows the
     * exception message. It relies on uniqueId, previewImg, sellerName and selectedPrice set by
     * earlier steps.
     */
    private void postData() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Media")
                .child("MediaList");
        HashMap<String, Object> model = new HashMap<>();
        model.put("mediaId", uniqueId + FirebaseAuth.getInstance().getCurrentUser().getUid());
        model.put("mediaName", Etitle.getText().toString());
        model.put("sellerId", FirebaseAuth.getInstance().getCurrentUser().getUid());
        model.put("mediaCategory", "Ad");
        model.put("mediaType", selectedDocType);
        model.put("mediaComplain", 0);
        model.put("mediaViews", 0);
        model.put("mediaRating", 0);
        model.put("mediaPreview", previewImg);
        model.put("mediaSellerName", sellerName);
        model.put("mediaStatus", "Review");
        // The paid amount is stored as an int; for example, per_priority 5 and priority 12 give
        // selectedPrice "60" and 60 here.
        model.put("mediaDownloads", Integer.parseInt(selectedPrice));
        model.put("mediaUploadDate", String.valueOf(new Date().getTime()));
        model.put("mediaKeyWords", Etitle.getText().toString());
        model.put("mediaCountry", "Kenya");
        model.put("mediaPrice", "0");
        model.put("mediaDescription", Edescription.getText().toString());
        model.put("mediaUri", Edescription.getText().toString());
        model.put("mediaBaseUri", Edescription.getText().toString());
        model.put("mediaUriName", "Ad");

        // The child key equals mediaId, and setValue replaces whatever is at that key, so a
        // retried upload of the same uniqueId overwrites the record instead of adding one.
        databaseReference.child(uniqueId + FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(model).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                progressDialog.dismiss();
                if (!task.isSuccessful()) {
                    Toast.makeText(SellAdsActivity.this, Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                sendNotification(FirebaseAuth.getInstance().getCurrentUser());
                Intent intent = new Intent(SellAdsActivity.this, UriaKuri.class);
                // Clearing the task means back does not return to this form after posting.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Continues a confirmed payment. It gives this attempt a new uniqueId, reads Constants/BASEURL
     * once, points mService at its media/ path and uploads the picked bitmap as the preview.
     */
    private void postMain() {


        uniqueId = UUID.randomUUID().toString();
        progressPreview = new ProgressDialog(this);
        progressPreview.setTitle("Uploading preview. . .");
        progressPreview.setCancelable(false);
        FirebaseDatabase.getInstance().getReference("Constants")
                .child("BASEURL").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // When BASEURL is missing, nothing is uploaded and no message is shown.
                if (snapshot.exists()) {
                    BASE_URL = snapshot.getValue().toString();
                    mService = getAPIUpload(BASE_URL + "media/");
                    if (bitmap != null) {
                        progressPreview.show();
                        // The preview name embeds uniqueId, so the stored image and postData's
                        // record share that id.
                        uploadFile(filePath, "Svileo_" + uniqueId + "IMG.jpg", BASE_URL + "media/");

                    } else {
                        progressPreview.dismiss();
                        Toast.makeText(SellAdsActivity.this, "Please add a preview image", Toast.LENGTH_LONG).show();
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    /**
     * Keeps a persistent listener on the user's profile. When its loggedDevice differs from this
     * device's ANDROID_ID, the user's Cart is removed, the app goes to SearchActivity and the user
     * is signed out. Otherwise sellerName is set and loadConstants continues setup. Because the
     * listener stays attached, every later profile change repeats this check.
     */
    private void switchOff(FirebaseUser firebaseUser) {


        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid());
        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        databaseReference.addValueEventListener(profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Profile profile = snapshot.getValue(Profile.class);
                    if (!Objects.requireNonNull(profile).getLoggedDevice().equals(android_id)) {
                        FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                // Navigation and sign-out wait for the Cart removal to complete;
                                // its error, if any, is not checked.
                                startActivity(new Intent(SellAdsActivity.this, SearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                new LogoutHelper().signOut(SellAdsActivity.this);
                                finish();
                            }
                        });
                    } else {
                        sellerName = profile.getUserName();
                        loadConstants();
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        //check if firebase user logged device is this device if not sign him out

    }

    /**
     * Encodes the bitmap as a JPEG at quality 100 and writes it to a new cache file named by the
     * current time in milliseconds, such as "<millis>.jpg".
     */
    public File bitmapFile(Bitmap bitmap) {
        File f = new File(SellAdsActivity.this.getCacheDir(), new Date().getTime() + ".jpg");
        try {
            // The result of createNewFile is not used; opening the FileOutputStream below also
            // creates the file.
            boolean success = f.createNewFile();
        } catch (Exception e) {
            Log.e("Magic", e.getLocalizedMessage());
        }

        //Convert bitmap to byte array

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return f;

    }


    /**
     * Only wires the click handler. Each tap on doc_icon opens a picker, and its result comes back
     * in onActivityResult under PICK_PHOTO.
     */
    private void pickImage() {
        doc_icon.setOnClickListener(view -> {


            // A permission request, if needed, is sent in the same tap that opens the picker; the
            // boolean it returns is not used.
            SellAdsActivity.this.hasStoragePermission(123);
            Intent Int;
            if (isOnlyImageAllowed) {
                Int = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            } else {
                Int = new Intent(Intent.ACTION_GET_CONTENT);
                Int.setType("file/*");
            }
            startActivityForResult(Int, PICK_PHOTO);
        });
    }

    /**
     * Listens on Constants for MaxPriority and per_priority and resets the picker to priority 10
     * within 10 to MaxPriority. It keeps selectedPrice and the KES label equal to per_priority
     * times priority, then wires the form through loadCountry. Each Constants change resets the
     * priority to 10.
     */
    private void loadConstants() {
        // Each profile change calls this again, so the previous Constants listener goes first.
        if (constantsListener != null) {
            FirebaseDatabase.getInstance().getReference("Constants").removeEventListener(constantsListener);
        }
        FirebaseDatabase.getInstance().getReference().child("Constants").addValueEventListener(constantsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Both values are parsed from their string form, so a missing key yields "null"
                // and parseInt throws.
                mxPrice = Integer.parseInt(String.valueOf(snapshot.child("MaxPriority").getValue()));
                per_priority = Integer.parseInt(String.valueOf(snapshot.child("per_priority").getValue()));

                decimalPicker.setNumber(("10"), true);
                // With per_priority 5, the starting priority of 10 gives selectedPrice "50" and
                // the label "KES 50".
                selectedPrice = String.valueOf((10 * per_priority));
                priority = 10;
                earningPrice.setText("KES " + (int) (per_priority * 10));
                decimalPicker.setRange(10, mxPrice);
                decimalPicker.setOnValueChangeListener(new DecimalPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(DecimalPicker picker, int i, int i1) {
                        double result = per_priority * i1;
                        priority = i1;
                        earningPrice.setText("KES " + (int) result);
                        selectedPrice = per_priority * i1 + "";
                        // Out-of-range values are clamped. With mxPrice 100, a value of 120 sets
                        // priority 100 and selectedPrice to 100 times per_priority; a value of 7
                        // snaps back to 10.
                        if (i1 > mxPrice || i1 < 10) {
                            if (i1 < 10) {
                                double multi = per_priority * 10;
                                priority = 10;
                                earningPrice.setText("KES " + (int) multi);
                                decimalPicker.setNumber("10", true);
                                selectedPrice = String.valueOf((int) (multi));
                            } else {
                                double multi = mxPrice * per_priority;
                                priority = mxPrice;
                                earningPrice.setText("KES " + (int) multi);
                                decimalPicker.setNumber(String.valueOf(mxPrice), true);
                                selectedPrice = String.valueOf((int) (multi));
                            }

                        }
                    }
                });

                // Runs on every Constants change, so the spinner and button handlers are set again
                // each time.
                loadCountry();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Looks up the token entries under Tokens whose key equals a fixed key, and sends each one an
     * FCM message saying a new ad awaits review, with the poster's uid as receiver. The send
     * result is read but does not change anything.
     */
    private void sendNotification(FirebaseUser firebaseUser) {
        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference("Tokens");
        Query query = tokens.orderByKey().equalTo("LyRxMpqhH8SuKcZNrV9ewRxgkmk2");
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                    Token token = snapshot1.getValue(Token.class);
                    String receiver = firebaseUser.getUid(), title = "New Ad", message = "Hello A new ad has been posted. Please review it as soon as possible";

                    Data data = new Data(receiver, R.mipmap.elimucup_launcher, message, title, "LyRxMpqhH8SuKcZNrV9ewRxgkmk2", "media");
                    String usertoken = Objects.requireNonNull(token).getToken();
                    Sender sender = new Sender(data, usertoken);

                    //sendNotification
                    apiService.sendNotification(sender).enqueue(new Callback<MyResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<MyResponse> call, @NonNull Response<MyResponse> response) {
                            if (response.code() == 200) {
                                int success = response.body().success;
                            }

                        }

                        @Override
                        public void onFailure(@NonNull Call<MyResponse> call, @NonNull Throwable t) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }





    /**
     * Wires the form once Constants have loaded: the image picker, the ad type spinner and the
     * upload button's checks.
     */
    private void loadCountry() {

        pickImage();


        String[] docTypes = getResources().getStringArray(R.array.ad_type);

        spinnerMediaType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position indexes R.array.ad_type; the value "Select ad type" counts
                // as no choice in the upload check.
                selectedDocType = docTypes[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The checks run in this order: image, title, description, price, ad type, phone. The
        // first one that fails is reported, and payment starts only when all pass. The phone
        // length is checked later, in loadPaymentDetails.
        uploadbutton.setOnClickListener(view -> {
            if (bitmap != null) {
                if (!Etitle.getText().toString().equals("")) {
                    if (!Edescription.getText().toString().equals("")) {
                        if (!selectedPrice.equals("")) {
                            if (!selectedDocType.equals("Select ad type")) {
                                if (!phoneNumber.getText().toString().equals("")) {
                                    loadPaymentDetails();

                                } else {
                                    Snackbar.make(spinnerMediaType, "Please enter a valid phone number", Snackbar.LENGTH_SHORT).show();
                                }
                            } else {
                                Snackbar.make(spinnerMediaType, "Please select media type", Snackbar.LENGTH_SHORT).show();
                            }
                        } else {
                            Snackbar.make(spinner2, "Please set a valid priority" + mxPrice, Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        Edescription.setError("Fill this field");
                    }


                } else {
                    Etitle.setError("Fill this field");
                }
            } else {
                Snackbar.make(spinner2, "Please pick ad image", Snackbar.LENGTH_SHORT).show();
            }


        });


    }


    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasStoragePermission(int i) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, i);
        return false;
    }


    /**
     * Resolves a content Uri to a file path by reading the MediaStore _data column of the query's
     * first row.
     */
    public String getPath(Uri uri) {
        Cursor query = managedQuery(uri, new String[]{"_data"}, null, null, null);
        int column_index = query.getColumnIndexOrThrow("_data");
        query.moveToFirst();
        return query.getString(column_index);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == PICK_PHOTO && data != null) {
            imgUrl = data.getData();
            filePath = getPath(imgUrl);
            isPhoto = false;
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(imgUrl, proj, null, null, null);

            // Then the user has chosen an image!
            try {
                // If decoding throws, bitmap keeps its previous value, possibly null, and the
                // upload button then treats it as no image.
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imgUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
            doc_icon.setImageBitmap(bitmap);

        }

    }


    /**
     * Reads PriceData for the till number, short code and pass key, then starts a payment for
     * selectedPrice when the phone number has at least 10 characters. The listener stays attached,
     * so a later change to PriceData runs this again.
     */
    public void loadPaymentDetails() {
        FirebaseDatabase.getInstance().getReference("PriceData").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String tillNumber = snapshot.child("tillNumber").getValue().toString();
                String shortCode = snapshot.child("shortCode").getValue().toString();
                String passKey = snapshot.child("passKey").getValue().toString();
                String constantRate = snapshot.child("constantRate").getValue().toString();
                String toKes = snapshot.child("toKes").getValue().toString();
                String number = phoneNumber.getText().toString();
                // A 10-digit number passes this check; a 9-digit one gets the snackbar instead.
                if (number.length() >= 10) {
                    progressDialog.show();
                    performPurchase(number, selectedPrice, shortCode, tillNumber, passKey, "Ad Pay",
                            "https://api.safaricom.co.ke/", "Svileo", uploadbutton);
                } else {
                    Snackbar.make(uploadbutton, "Please enter a valid phone number", Snackbar.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Sends a Daraja CustomerBuyGoodsOnline push request for amount, charged to number and paid to
     * tillNumber under shortCode. On ResponseCode "0" it hands the CheckoutRequestID to
     * localPayment for polling; any other code shows an error toast.
     */
    private void performPurchase(String number, String amount, String shortCode, String tillNumber, String PassKey, String transiDes, String mainURL, String accountReference, Button uploadbutton) {
        LNMExpress lnmExpress = new LNMExpress(
                shortCode,
                PassKey,
                TransactionType.CustomerBuyGoodsOnline,
                amount,
                number,
                tillNumber,
                number, //same as phone number
                mainURL, //URL that will be called when a transaction completes, endpoint to your API
                accountReference, //Account Reference
                transiDes //Transaction Description
        );

        // Captured once and passed through localPayment to every status check of this request.
        String time = Utils.getTimestamp();
        daraja.requestMPESAExpress(lnmExpress,
                new DarajaListener<LNMResult>() {
                    @Override
                    public void onResult(@NonNull LNMResult lnmResult) {
                        progressDialog.dismiss();
                        if (lnmResult.ResponseCode.equals("0")) {

                            VerifyMbeca verifyMbeca = new VerifyMbeca();
                            uploadbutton.setText("Confirm Payments");
                            // The token is read at this moment, so it is whatever initDaraja has
                            // delivered by then, or null.
                            localPayment(shortCode, tillNumber, PassKey, time, lnmResult.CheckoutRequestID, getAccess_token(), number, uploadbutton);
                        } else {
                            Toast.makeText(SellAdsActivity.this, "Error please try rerunning the app.", Toast.LENGTH_SHORT).show();
                        }


                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(SellAdsActivity.this, "Invalid request", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();

                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        if (tried) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm previous payments");
            builder.setMessage("Are you sure you want to leave this page. If you leave you won't be able to verify previous payments. Verify payments by clicking Confirm Payment button");
            builder.setNegativeButton("Leave", (dialogInterface, i) -> {
                dialogInterface.dismiss();
                super.onBackPressed();
            });
            builder.setNeutralButton("Continue payments", (dialogInterface, i) -> {
                dialogInterface.dismiss();
                loadPaymentDetails();
            });
            builder.show();

        } else {
            super.onBackPressed();
        }


    }


    @Override
    public void onProgressUpdate(int percentage) {

    }


    /**
     * Builds a production Daraja client. The access token arrives later through the listener and
     * is kept via setAccess_token; an error leaves access_token unchanged.
     */
    public Daraja initDaraja() {

        Daraja daraja = Daraja.with("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", Env.PRODUCTION, new DarajaListener<AccessToken>() {

            @Override
            public void onResult(@NonNull AccessToken accessToken) {
                String results = accessToken.getAccess_token();
                setAccess_token(results);


            }

            @Override
            public void onError(String error) {

            }


        });
        return daraja;
    }

    /**
     * Marks a payment as in progress, shows the status dialog and runs the first checkPayments
     * after 10 seconds.
     */
    public void localPayment(
            String shortCode, String tillNumber,
            String PassKey, String time,
            String checkOutId, String access_token,
            String number, Button uploadbutton) {
        tried = true;
        progressDialog1 = new ProgressDialog(this);
        // Any exception from setting the title or showing the dialog is ignored, and the timer
        // below still starts.
        try {
            progressDialog1.setTitle("Checking the status of the payment . . .");
            progressDialog1.show();
        } catch (Exception ignored) {
        }


        countDownTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {

                checkPayments(shortCode, PassKey, time, checkOutId, access_token, number, uploadbutton);


            }
        }.start();
        // Replaces the button's handler with one that does nothing, so taps during polling start
        // no new payment.
        uploadbutton.setOnClickListener(view -> {

        });
    }


    /**
     * Continues a confirmed payment into postMain, which uploads the preview and then writes the
     * ad.
     */
    private void addPaidData(String access_token, String time, String checkOutId, String price,
                             String number) {

        postMain();


    }


    /**
     * Asks VerifyMbeca for the transaction status and acts on the returned string. Failure values
     * stop polling with a dialog, "Bought" publishes the ad, and "Pending" or any other value
     * schedules another check in five seconds.
     */
    public void checkPayments(String shortCode, String PassKey, String time, String checkOutId, String access_token, String number, Button uploadPro) {
        VerifyMbeca verifyMbeca = new VerifyMbeca();
        String response = verifyMbeca.checkTransactionStatus(
                shortCode, time, PassKey,
                checkOutId, access_token, SellAdsActivity.this, progressDialog);
        switch (response) {
            case "0":
                // Each failure case hides the button, closes the status dialog and clears tried,
                // so back no longer warns.
                uploadPro.setVisibility(View.INVISIBLE);
                progressDialog1.dismiss();
                tried = false;
                showErrorDialog(SellAdsActivity.this, "Insufficient funds", "Sorry ! Insufficient funds in the provided phone number. Please enter a phone number with enough funds ");
                uploadPro.setText("Make a payment");

                break;
            case "Canceled":
                tried = false;
                uploadPro.setVisibility(View.INVISIBLE);
                progressDialog1.dismiss();
                showErrorDialog(SellAdsActivity.this, "Transaction cancelled", "Sorry ! Seems you cancelled the payment. Please make another payment");
                uploadPro.setText("Make a payment ");
                break;
            case "Invalid":
                uploadPro.setVisibility(View.INVISIBLE);
                progressDialog1.dismiss();
                tried = false;
                showErrorDialog(SellAdsActivity.this, "Phone number is Frozen", "Sorry ! Phone number you entered is in  Frozen state. Please try another number");
                uploadPro.setText("Make a payment ");
                break;
            case "timeout":
                uploadPro.setVisibility(View.INVISIBLE);
                progressDialog1.dismiss();
                tried = false;
                showErrorDialog(SellAdsActivity.this, "Timeout", "Sorry ! You took so long to make the payment!. Please try again");
                uploadPro.setText("Make a payment ");
                break;
            case "pinError":
                uploadPro.setVisibility(View.INVISIBLE);
                progressDialog1.dismiss();
                tried = false;
                showErrorDialog(SellAdsActivity.this, "Wrong pin", "Sorry ! Seems you entered a wrong pin");
                uploadPro.setText("Make a payment ");

                break;
            case "Bought":
                uploadPro.setText("Ad posted successfully");

                // Stops any pending re-check before publishing.
                countDownTimer.cancel();
                tried = false;
                // Publishing starts here; the ad record is written only after the preview upload
                // succeeds.
                addPaidData(access_token, time, checkOutId, String.valueOf(
                        selectedPrice),
                        number);
                uploadPro.setVisibility(View.INVISIBLE);
                Toast.makeText(this, "Ad posted successfully", Toast.LENGTH_SHORT).show();
                break;
            case "Pending":
                tried = true;
                countDownTimer = new CountDownTimer(5 * 1000, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        checkPayments(shortCode, PassKey, time, checkOutId, access_token, number, uploadPro);

                    }
                }.start();
            default:
                // Unrecognised statuses keep tried set, hide the button and check again in five
                // seconds.
                tried = true;
                uploadPro.setText("Confirm Payment");
                uploadPro.setVisibility(View.INVISIBLE);

                countDownTimer = new CountDownTimer(5 * 1000, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        checkPayments(shortCode, PassKey, time, checkOutId, access_token, number, uploadPro);

                    }
                }.start();
                break;

        }

    }

    /**
     * Shows a dismiss-only dialog with the given title and message; checkPayments uses it for each
     * failed payment.
     */
    private void showErrorDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Okay", (dialog, which) -> dialog.dismiss());
        builder.show();

    }

    private String getAccess_token() {
        return access_token;
    }

    private void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (profileListener != null) {
            FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid()).removeEventListener(profileListener);
        }
        if (constantsListener != null) {
            FirebaseDatabase.getInstance().getReference("Constants").removeEventListener(constantsListener);
        }
    }


}
