/*
 * Lets a signed-in seller post a betting tip, made of a title, a description text and a price, as
 * a record under Media/MediaList with status "Review", then alerts a reviewer through FCM. The
 * flow runs as a chain of callbacks: onCreate binds the views and calls switchOff. When the stored
 * profile matches this device, switchOff saves the seller name and calls loadConstants, which
 * reads the icon URL, earning rate and maximum price and then calls loadCountry. Only loadCountry
 * arms the upload button, whose click runs postMain, then postData, then sendNotification. The
 * profile and Constants listeners stay attached until onDestroy removes them.
 */
package com.dorlalin.bio.betting_tips;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidstudy.daraja.Daraja;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.LogoutHelper;
import com.dorlalin.bio.R;
import com.dorlalin.bio.SearchActivity;
import com.dorlalin.bio.UriaKuri;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.notification.Client;
import com.dorlalin.bio.notification.Data;
import com.dorlalin.bio.notification.MyResponse;
import com.dorlalin.bio.notification.Sender;
import com.dorlalin.bio.notification.Token;
import com.dorlalin.bio.remote.IUploaderAPI;
import com.dorlalin.bio.remote.utils.UploadCallBacks;
import com.dorlalin.bio.utils.DecimalPicker;

import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The UploadCallBacks progress hook is implemented with an empty body, so nothing on this screen
 * reacts to upload progress.
 */
public class SellBetActivity extends AppCompatActivity implements UploadCallBacks {
    private static final int DEFAULT_BUFFER_SIZE = 4096;
    private static final int EOF = -1;
    private static final int PICK_PHOTO = 1958;
    private static final int PICK_PHOTOZ = 1958;
    private static final int PICK_VIDEO = 900;

    Spinner spinnerMediaType, spinner1,spinner2;
    /**
     * Upper price bound, read from Constants "MaxPrice". It is both the picker's range limit and
     * the limit the upload click checks against.
     */
    int mxPrice;
    /**
     * Multiplier from Constants "ratesPercent" that turns a price into the seller's displayed
     * earning, for example 200 * 0.5 = 100, shown as "KES 100".
     */
    double ratePercent;
    ImageView doc_icon;
    Toolbar toolbar;
    TextView priceTextView, fileName, descriptionTextView, titleTextView, subjectTextView, schoolnameTextView, earningPerDownloadTextView,
            mediaTypeTextView, courseTextView,  fileTypeTextView, uploadTextView, upText,earningPrice;
    RelativeLayout relativeLayout2, relativeLayout1;

    Date matchDate;
    /**
     * Stays empty until Constants load sets it to "100", and the upload check rejects an empty
     * price.
     */
    String selectedPrice = "";
    APIService apiService;
    IUploaderAPI mService;
    FirebaseUser firebaseUser;
    private String filePath;
    private Bitmap bitmap;

    boolean success;

    Button filebutton, uploadbutton;
    TextView previewName;
    String previewNameUr;
    String mediaPath;
    boolean isOnlyImageAllowed = true;
    EditText Etitle, Edescription;
    boolean isPhoto = false;
    Button button_choose_date;
    ProgressDialog progressDialog,progressPreview;
    private final int REQUEST_PERMISSION = 1;
    private final int REQUEST_FILE_CODE = 34;
    public int PICK_FILE_REQUEST = 1, PICK_FILE_DOC = 898, PICK_MAIN_PHOTO = 1000;
   private String maxNo = "10";
   String previewImg,baseUrl,uniqueId, selectedCourse = "Select Media", selectedDocType = "Select media type", sellerName,
   selectedCountry = "Select Country";
    protected Uri imgUrl;
    private static final String TAG = "";

    DecimalPicker decimalPicker;
    String fileNam;
    String BASE_URL;
    Daraja daraja;
    /**
     * Both listeners are kept in fields so that loadConstants and onDestroy can detach exactly
     * these instances.
     */
    ValueEventListener profileListener, constantsListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_bet);

        // Lifts StrictMode checks for this thread, so disk or network calls made on the main
        // thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        getIntent();



        fileName = findViewById(R.id.fileName);
        relativeLayout2 = findViewById(R.id.higher_lerning);
        doc_icon = findViewById(R.id.media_icon);
        relativeLayout1 = findViewById(R.id.lower_learning);
        spinnerMediaType = findViewById(R.id.spinnerMediaType);
        button_choose_date = findViewById(R.id.button_choose_date);
        toolbar = findViewById(R.id.upload_toolbar);
        previewName = findViewById(R.id.previewName);
        toolbar.setTitle("Upload Media");
        toolbar.setTitleTextColor(Color.WHITE);
        // Retrofit service aimed at the FCM endpoint. sendNotification uses it to push the
        // reviewer alert.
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
        relativeLayout1.setVisibility(View.GONE);
        schoolnameTextView = findViewById(R.id.school_text);
        subjectTextView = findViewById(R.id.subject_text);
        earningPrice = findViewById(R.id.earningpricetext);
        decimalPicker = findViewById(R.id.number_picker);
        // The screen expects a signed-in user, because switchOff and onDestroy both call getUid on
        // firebaseUser.
        switchOff(firebaseUser);


        // The picker accepts only future dates and stores the choice in matchDate.
        button_choose_date.setOnClickListener(view -> {
            new SingleDateAndTimePickerDialog.Builder(this)
                    .bottomSheet()
                    .curved()
                    .displayHours(true)
                    .displayYears(true)
                    .mustBeOnFuture()
                    .mainColor(Color.parseColor("#FFD700"))
                    .titleTextColor(Color.parseColor("#FFD700"))
                    .backgroundColor(Color.parseColor("#171B2C"))
                    .displayMinutes(true)
                    .todayText("Today")
                    .title("Select Match Date")
                    .listener(new SingleDateAndTimePickerDialog.Listener() {
                        @Override
                        public void onDateSelected(Date date) {
                            // here date is selected
                            matchDate = date;
                        }
                    }).display();

        });
    }

    /**
     * The record key and mediaId are the new UUID followed by the user's uid, so every call writes
     * a fresh node rather than overwriting an older tip. Category, type, country, status and the
     * zeroed counters are fixed values. The preview is the betIcon URL taken from Constants.
     */
    private void postData() {
        DatabaseReference reportRef = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        HashMap reportMap = new HashMap<>();
        reportMap.put("mediaId", (uniqueId+FirebaseAuth.getInstance().getCurrentUser().getUid()));
        reportMap.put("mediaName", (Etitle.getText().toString()));
        reportMap.put("sellerId", (FirebaseAuth.getInstance().getCurrentUser().getUid()));
        reportMap.put("mediaCategory", ("Questions and Answers"));
        reportMap.put("mediaType", ("Quiz"));
        reportMap.put("mediaComplain", (0));
        reportMap.put("mediaViews", (0));
        reportMap.put("mediaRating", (0));
        reportMap.put("mediaPreview", (baseUrl));
        reportMap.put("mediaSellerName", (sellerName));
        reportMap.put("mediaStatus", ("Review"));
        reportMap.put("mediaDownloads", (0));
        // Stored as the epoch milliseconds at posting time, written as a string.
        reportMap.put("mediaUploadDate", (String.valueOf(new Date().getTime())));
        reportMap.put("mediaKeyWords", (Etitle.getText().toString()));
        reportMap.put("mediaCountry", "Kenya");
        // The price is stored as the picker's string, for example "100", not as a number.
        reportMap.put("mediaPrice", (selectedPrice));
        reportMap.put("mediaDescription", "Pending");
        reportMap.put("mediaUri", "bet");
        // The user's description text goes into mediaBaseUri, while mediaDescription and
        // mediaUriName get "Pending".
        reportMap.put("mediaBaseUri", (Edescription.getText().toString()));
        reportMap.put("mediaUriName", "Pending");
        reportRef.child((uniqueId+FirebaseAuth.getInstance().getCurrentUser().getUid())).setValue(reportMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // A failed write shows its error and lets the seller try again. On success the
                // reviewer notification is sent and the app restarts at UriaKuri with a cleared
                // task.
                progressDialog.dismiss();
                // Re-enables the button that the upload click disabled, so a failed write can be
                // retried with a fresh UUID.
                if (!task.isSuccessful()) {
                    uploadbutton.setEnabled(true);
                    showToast(Objects.requireNonNull(task.getException()).getMessage());
                    return;
                }
                // The reviewer is notified only after the record write succeeds.
                sendNotification(FirebaseAuth.getInstance().getCurrentUser());
                Intent gox = new Intent(SellBetActivity.this, UriaKuri.class);
                gox.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(gox);
                finish();
            }
        });
    }

    /**
     * Sends an FCM message to every token stored under the fixed reviewer key in "Tokens", read
     * once, so a later change to that token sends nothing again. Delivery results are ignored.
     */
    private void sendNotification(FirebaseUser firebaseUser) {
        // Filtering by key with equalTo returns at most the one child stored under that fixed key.
        FirebaseDatabase.getInstance().getReference("Tokens").orderByKey().equalTo("t3yQkEh2O1aqXLVMydjT6FfW5Nf1").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot datasnapshot : snapshot.getChildren()) {
                    Token token = datasnapshot.getValue(Token.class);
                    Data data = new Data(
                            firebaseUser.getUid(),
                            R.mipmap.elimucup_launcher,
                            "Hello A new question has been uploaded. Please review it as soon as possible",
                            "New question",
                            "t3yQkEh2O1aqXLVMydjT6FfW5Nf1",
                            "media");

                    // requireNonNull throws if the child converts to a null Token.
                    String token1 = Objects.requireNonNull(token).getToken();
                    Sender sender = new Sender(data, token1);

                    apiService.sendNotification(sender).enqueue(new Callback<MyResponse>() {
                        @Override
                        public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                            if (response.code() == 200) {
                                int success = response.body().success;
                            }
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


    /**
     * Each call draws a new random UUID before writing, so two successful clicks produce two
     * separate records.
     */
    private void postMain() {
        uniqueId = UUID.randomUUID().toString();
        postData();
    }

    /**
     * Keeps one device per account. If the profile's logged device differs from this device's
     * ANDROID_ID, the user's cart is deleted, the user is sent to search and signed out. Otherwise
     * the seller name is stored and the constants load begins. The listener stays until onDestroy,
     * so a later login elsewhere also ends this session.
     */
    private void switchOff(FirebaseUser firebaseUser) {
        DatabaseReference profilesRef = FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid());
        // This device's ANDROID_ID, compared below against the device recorded on the profile.
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        profilesRef.addValueEventListener(profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If the profile node is missing, nothing happens: no seller name is set,
                // Constants never load and the upload button is never armed.
                if (snapshot.exists()) {
                    Profile profile = snapshot.getValue(Profile.class);
                    // A profile whose logged device is null throws here, because equals is called
                    // on that value.
                    if (!Objects.requireNonNull(profile).getLoggedDevice().equals(androidID)) {
                        FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                // The callback ignores databaseError, so navigation and sign-out
                                // happen whether or not the cart removal succeeded.
                                Intent intent = new Intent(SellBetActivity.this, SearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                new LogoutHelper().signOut(SellBetActivity.this);
                                finish();
                            }
                        });
                    } else {
                        // The seller name is set before loadConstants, so it is already available
                        // when postData writes mediaSellerName.
                        sellerName = profile.getUserName();
                        loadConstants();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadConstants() {
        // Each profile change calls this again, so the previous Constants listener goes first.
        if (constantsListener != null) {
            FirebaseDatabase.getInstance().getReference("Constants").removeEventListener(constantsListener);
        }
        FirebaseDatabase.getInstance().getReference("Constants").addValueEventListener(constantsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // A missing betIcon throws here. For the two numeric fields, String.valueOf
                    // turns a missing value into "null", so the parse throws NumberFormatException
                    // rather than requireNonNull throwing.
                    baseUrl = Objects.requireNonNull(snapshot.child("betIcon").getValue()).toString();
                    ratePercent = Double.parseDouble(Objects.requireNonNull(String.valueOf(snapshot.child("ratesPercent").getValue())));
                    mxPrice = Integer.parseInt(Objects.requireNonNull(String.valueOf(snapshot.child("MaxPrice").getValue())));

                    // Every Constants change resets the price to 100 and discards the seller's
                    // earlier choice.
                    decimalPicker.setNumber("100", true);
                    selectedPrice = "100";
                    // The starting earning comes from the picker value times the rate, truncated
                    // by the int cast. For example, 100 * 0.333 = 33.3 is shown as "KES 33".
                    double pT = Integer.parseInt(decimalPicker.getNumber()) * ratePercent;
                    earningPrice.setText("KES " +((int) pT));
                    // The range runs from 10 up to the loaded maximum price. The listener below
                    // also clamps the value in the same way.
                    decimalPicker.setRange(10, mxPrice);
                    decimalPicker.setOnValueChangeListener(new DecimalPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(DecimalPicker picker, int oldVal, int newVal) {
                            // Earning and price are first set from the raw new value. The branch
                            // below overwrites them when that value falls outside 10 to mxPrice.
                            double pT = newVal * ratePercent;
                            earningPrice.setText("KES " +((int) pT));
                            selectedPrice = newVal + "";
                            // Out-of-range values snap to the nearest bound. For example, with
                            // mxPrice 500, a value of 520 sets the picker to 500, selectedPrice to
                            // "500" and the earning to 500 * ratePercent, while a value of 7 snaps
                            // to 10.
                            if (newVal > mxPrice || newVal < 10){
                                if (newVal < 10){
                                    double minPT = 10 * ratePercent;
                                    earningPrice.setText("KES " +((int) minPT));
                                    decimalPicker.setNumber("10", true);
                                    selectedPrice = String.valueOf(10);
                                } else {
                                    double maxPT = mxPrice * ratePercent;
                                    earningPrice.setText("KES " +((int) maxPT));
                                    decimalPicker.setNumber(String.valueOf(mxPrice), true);
                                    selectedPrice = String.valueOf(mxPrice);
                                }
                            }
                        }
                    });
                    // The upload handler is attached only once Constants have loaded, so clicks
                    // before that do nothing.
                    loadCountry();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    private void loadCountry() {
        // Each Constants change calls this again. setOnClickListener replaces the earlier handler,
        // so only one handler is active.
        uploadbutton.setOnClickListener(view -> {
            if (!Etitle.getText().toString().equals("")) {
                if (!Edescription.getText().toString().equals("")) {
                    // Only an empty price or one above mxPrice is rejected here. parseDouble
                    // handles the picker's integer strings such as "250".
                    if (selectedPrice.equals("") || Double.parseDouble(selectedPrice) > mxPrice){
                        Snackbar.make(spinner2, "Please set a valid price. Maximum price is KES " + mxPrice, Snackbar.LENGTH_SHORT).show();
                    } else {
                        // The dialog is shown and the button disabled before the write, which
                        // blocks a second submission until postData's completion handler runs.
                        progressDialog.show();
                        uploadbutton.setEnabled(false);
                        postMain();
                    }
                } else {
                    Edescription.setError("Fill this field");
                }
            } else {
                Etitle.setError("Fill this field");
            }
        });
    }

    @Override
    public void onProgressUpdate(int percentage) {

    }

    /**
     * Used for the write failure message and shown for the long duration.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The profile reference is rebuilt from the same uid used in switchOff, so
        // removeEventListener targets the location the listener was added to.
        if (profileListener != null) {
            FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid()).removeEventListener(profileListener);
        }
        if (constantsListener != null) {
            FirebaseDatabase.getInstance().getReference("Constants").removeEventListener(constantsListener);
        }
    }
}
