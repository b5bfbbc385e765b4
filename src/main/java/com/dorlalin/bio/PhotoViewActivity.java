/*
 * Shows one photo listing from the Firebase Realtime Database, chosen by the "mediaId" intent
 * extra, together with its seller, reviews, related listings in the same category and the
 * signed-in user's cart, and lets the user download the photo into shared storage. onCreate binds
 * the views and bottom sheet, then calls loadMedia. That single read fills the listing fields and
 * fans out to populateRecycler, loadSeller (which starts both loadFollowers overloads),
 * loadMediaReviews and, for a signed-in buyer, loadReviewed. populateRecycler starts switchOff,
 * which either signs the user out or calls loadCart. The pay button opens showExit, whose
 * agreement runs startDownload, then saveFile, then the notification helpers; long-lived listeners
 * are kept in fields so onDestroy can detach them.
 */
package com.dorlalin.bio;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.ReviewsAdapter;
import com.dorlalin.bio.adapter.SearchAdapter;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.download.DownloadListener;
import com.dorlalin.bio.download.DownloadUtil;
import com.dorlalin.bio.download.InputParameter;
import com.dorlalin.bio.model.Cart;
import com.dorlalin.bio.model.Follow;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.model.Review;
import com.dorlalin.bio.notification.Client;
import com.dorlalin.bio.notification.Data;
import com.dorlalin.bio.notification.MyResponse;
import com.dorlalin.bio.notification.Sender;
import com.dorlalin.bio.notification.Token;
import com.dorlalin.bio.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhotoViewActivity extends AppCompatActivity {
    /**
     * Related listings built by populateRecycler: only "Available" records of the same category,
     * most-downloaded first.
     */
    ArrayList<MediaSale> uploadsArrayList;
    SearchAdapter searchAdapter;
    RecyclerView recyclerView;
    TextView titleTxt, descriptionTxt, followtxt;
    ProgressDialog progressDialog;
    /**
     * Child key under "Community" of the viewer's follow record for this seller, or "no" when none
     * was found; the Unfollow click removes the record at this key.
     */
    String key;
    private CardView wrapper;
    /**
     * Destination path inside app-private storage for the download; loadMedia replaces the
     * provisional value set in onCreate, and a null here makes startDownload stop with an error
     * toast.
     */
    String desFilePath;
    TextView cartThing;
    CardView cartCard;
    /**
     * Sum of mediaAmount over every cart entry, recomputed from zero on each cart change that has
     * entries.
     */
    double cartPrice = 0;
    ImageView profileImage;
    TextView review, ProfileName;
    CardView followButton;
    CardView payBtn;
    TextView sales_number,views_number,mediaRating;
    ProgressBar progressBar;
    /**
     * Base URI handed to DownloadUtil together with name; both come from the media record in
     * loadMedia.
     */
    String baseUriDoc;
    TextView textView;
    String MainName;
    /**
     * Record loaded by loadMedia; onRequestPermissionsResult reuses it to start a download after a
     * grant.
     */
    MediaSale mediaSale;
    FirebaseUser firebaseUser;
    String pdf_url, subject;
    /**
     * Kept as fields so onDestroy removes each listener from the same reference it was added to.
     */
    DatabaseReference cartReference, profileReference;
    /**
     * Each is assigned when its listener is attached; a null field means that listener was never
     * attached and onDestroy skips it.
     */
    ValueEventListener reviewedListener, followListener, followersListener, cartListener, switchListener;
    /**
     * mediaUriName of the record; it names the downloaded file and the path checked by fileInside.
     */
    String name;
    /**
     * The only request code onRequestPermissionsResult acts on.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    TextView payTextView;
    BottomSheetBehavior bottomSheetBehavior;
    View bottom_sheet;
    private PhotoView photoView;
    RecyclerView reviewsRec;
    ArrayList<Review> reviewArrayList;
    RelativeLayout relative;
    String folder;
    ImageView expand;
    String level;
    APIService apiService;
    RatingBar rateNew;
    EditText sendReview;
    ImageButton sendBtn;
    /**
     * Running sum and count of matching reviews; loadMediaReviews resets both before each pass
     * because they are fields.
     */
    double sumRating;
    int people;
    RatingBar ratingBar;
    /**
     * Latest download progress text; startDownload posts whatever it holds when the download
     * starts.
     */
    String progressed = "downloading . . . ";
    boolean follower = false;
    /**
     * followers and followings are counted by loadFollowers(String) for the viewer; follower_num
     * is the seller's follower count from loadFollowers(MediaSale).
     */
    int followers = 0, followings = 0, follower_num;
    String pdfFileName;
    private ArrayAdapter<String> adapter;
    private Spinner modeSpinner;

    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_photo_view);
            // A permit-all policy means StrictMode reports no disk or network access made on this
            // main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            bottom_sheet = findViewById(R.id.bottom_sheet);
            bottomSheetBehavior = BottomSheetBehavior.from(bottom_sheet);

            expand = findViewById(R.id.expand);
            payBtn = findViewById(R.id.payBtn);
            payTextView = findViewById(R.id.payTextView);
            views_number = findViewById(R.id.views_number);
            sales_number = findViewById(R.id.sales_number);
            mediaRating = findViewById(R.id.mediaRating);
            profileImage = findViewById(R.id.profileImage);
            followButton = findViewById(R.id.followButton);
            ProfileName = findViewById(R.id.ProfileName);
            review = findViewById(R.id.review);
            followtxt = findViewById(R.id.followtxt);
            // Retrofit service for the FCM endpoint; sendNotification posts review alerts through
            // it.
            apiService = Client.getClient("https://fcm.googleapis.com/").create(APIService.class);

            rateNew= findViewById(R.id.rate);
            sendReview = findViewById(R.id.sendReview);
            sendBtn= findViewById(R.id.sendBtn);
            relative = findViewById(R.id.relative);
            firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            cartCard = findViewById(R.id.cartCard);
            cartThing = findViewById(R.id.cartThing);

            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Downloading....");
            progressDialog.setMessage("Please wait...");


            recyclerView = findViewById(R.id.videosRelated);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager liLayoutManager = new LinearLayoutManager(this);
            liLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            // Related listings are laid out in a two-column grid.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

            wrapper = findViewById(R.id.wrapper);
            titleTxt = findViewById(R.id.video_title);
            descriptionTxt = findViewById(R.id.video_description);
            textView = findViewById(R.id.download_progress);
            photoView = findViewById(R.id.photoView);
            progressBar = findViewById(R.id.progressBar);
            Intent intent = getIntent();

            reviewsRec = findViewById(R.id.recyclerView);
            reviewsRec.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(this);
            linearLayoutManager1.setOrientation(LinearLayoutManager.VERTICAL);
            reviewsRec.setLayoutManager(linearLayoutManager1);
            ratingBar = findViewById(R.id.rating_bar);

            // Provisional path only; loadMedia overwrites desFilePath once the media record
            // arrives.
            desFilePath = getExternalFilesDir(null).getAbsolutePath() + "/" + name;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Caps the sheet at half the screen height, e.g. a 2400 px tall display gives a 1200
            // px maximum.
            bottomSheetBehavior.setMaxHeight(displayMetrics.heightPixels/2);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Swaps the arrow icon to match the sheet state; dragging and settling leave
                    // it unchanged.
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            expand.setImageDrawable(getResources().getDrawable(R.drawable.expand_more));
                            break;

                        case BottomSheetBehavior.STATE_EXPANDED:
                            expand.setImageDrawable(getResources().getDrawable(R.drawable.expand_less));
                            break;

                        case BottomSheetBehavior.STATE_DRAGGING:
                            break;
                        case BottomSheetBehavior.STATE_SETTLING:
                            break;

                        // A hidden sheet is put straight back to collapsed, so the sheet can never
                        // stay dismissed.
                        case BottomSheetBehavior.STATE_HIDDEN:
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });

            // Any state other than collapsed, including mid-drag, collapses the sheet on tap.
            expand.setOnClickListener(v -> {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            });
            loadMedia(intent.getStringExtra("mediaId"));
        }

    /**
     * Reads Media/MediaList/<mediaId> once; when the node exists it fills the listing fields and
     * starts every other loader, and when it does not, the screen keeps its layout defaults.
     */
    private void loadMedia(String mediaId) {
            DatabaseReference mediaReference = FirebaseDatabase.getInstance().getReference("Media")
                    .child("MediaList").child(mediaId);
        mediaReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        mediaSale = snapshot.getValue(MediaSale.class);
                        // requireNonNull throws if the snapshot exists but does not map to a
                        // MediaSale.
                        name = Objects.requireNonNull(mediaSale).getMediaUriName();
                        baseUriDoc = mediaSale.getMediaBaseUri();
                        MainName = mediaSale.getMediaName();
                        setTitle(MainName);

                        populateRecycler(mediaSale.getMediaCategory());
                        File mediaFile = null;
                        try {
                            // fileInside returns null when name resolves outside getFilesDir(),
                            // e.g. "../x"; String.valueOf turns a null name into the text "null".
                            mediaFile = fileInside(getFilesDir(), String.valueOf(name));
                        } catch (IOException e) {
                            Log.e("PhotoViewActivity", "Resolving media file failed", e);
                        }
                        // A null path here is what makes startDownload refuse to run.
                        desFilePath = mediaFile != null ? mediaFile.getPath() : null;

                        titleTxt.setText(mediaSale.getMediaName());
                        descriptionTxt.setText(mediaSale.getMediaDescription());
                        initPhotoView(mediaSale.getMediaUri(), mediaSale.getMediaName());

                        // The pay button gets its listener only here, so a download cannot start
                        // before the record has loaded.
                        payBtn.setOnClickListener(v -> showExit(mediaSale));
                        views_number.setText(mediaSale.getMediaViews() + " Views");
                        sales_number.setText(mediaSale.getMediaDownloads() + " Downloads");

                        loadSeller(mediaSale);
                        loadMediaReviews(mediaSale);
                        // The seller never sees the review form for their own media, nor does a
                        // guest.
                        if (firebaseUser == null || mediaSale.getSellerId().equals(firebaseUser.getUid())){
                            relative.setVisibility(View.GONE);
                        } else {
                            // The media reference is passed on so the rating transaction updates
                            // this same listing node.
                            loadReviewed(mediaSale,mediaReference,mediaSale.getMediaName());
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

        }

    /**
     * Listens to the whole "MediaReviews" node; each change re-checks whether the viewer already
     * reviewed this media and re-binds the rating bar listener that submits a new review.
     */
    private void loadReviewed(MediaSale mediaSale, DatabaseReference mediaReference, String docName) {
        DatabaseReference reviewsRef = FirebaseDatabase.getInstance().getReference("MediaReviews");
        // This listener stays attached until onDestroy, so the review form is hidden as soon as
        // any review for this media by the current user appears, including one just submitted.
        reviewedListener = reviewsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Scans every review in the node; the form is hidden only for a review whose
                // mediaId and userId both match.
                if (snapshot.exists()){
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()){
                        Review review = dataSnapshot.getValue(Review.class);
                        if (Objects.requireNonNull(review).getMediaId().equals(mediaSale.getMediaId())){
                            if (review.getUserId().equals(firebaseUser.getUid())){
                                relative.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("MediaReviews");
                // Re-registered on each data change, replacing the previous listener; the rating
                // value is captured by the click lambda below.
                rateNew.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromTouch) {
                        sendBtn.setVisibility(View.VISIBLE);
                        // The send button's listener is replaced on every rating change, so a tap
                        // submits the most recently chosen rating.
                        sendBtn.setOnClickListener(v -> {
                            // A submit still in progress shows the progress bar; a second tap waits for it.
                            if (progressBar.getVisibility() == View.VISIBLE) return;
                            progressBar.setVisibility(View.VISIBLE);
                            // A fresh random key per tap means each submission creates a new child
                            // instead of overwriting an earlier one.
                            String reviewId = UUID.randomUUID().toString();
                            // Zero stars is rejected and the progress bar hidden again, so the
                            // guard above does not block the next tap.
                            if (rating == 0){ sendReview.setError("Please set at least a star");
                                progressBar.setVisibility(View.GONE);
                                }
                            else {
                                // The two branches write the same fields; a typed comment is
                                // stored as typed, and only that branch notifies the seller.
                                if (!sendReview.getText().toString().isEmpty()){
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("userId" , firebaseUser.getUid());
                                    // Stored as text, e.g. 4.0f becomes "4.0"; loadMediaReviews
                                    // reads it back with Double.parseDouble.
                                    map.put("rating",""+rating);
                                    map.put("reviewId" ,reviewId);
                                    map.put("sellerId" ,mediaSale.getSellerId());
                                    map.put("reviewComment" ,sendReview.getText().toString());
                                    map.put("reviewReply" ," ");
                                    // Epoch milliseconds as a string; loadMediaReviews orders
                                    // reviews by this child.
                                    map.put("reviewDate" ,String.valueOf(new java.util.Date().getTime()));
                                    map.put("mediaId" ,mediaSale.getMediaId());
                                    databaseReference.child(reviewId).setValue(map, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                            // The counter update runs inside the completion of the
                                            // review write, so it starts only after the write
                                            // succeeds.
                                            if (error != null) {
                                                progressBar.setVisibility(View.GONE);
                                                showToast(error.getMessage());
                                                return;
                                            }
                                            // A transaction retries against the current server
                                            // value, so two reviewers finishing together do not
                                            // overwrite each other's addition.
                                            mediaReference.child("mediaRating").runTransaction(new Transaction.Handler() {
                                                @Override
                                                public Transaction.Result doTransaction(MutableData mutableData) {
                                                    // For a review with a comment, this adds the
                                                    // whole-star value of ratingBar, the bar the user
                                                    // touched, to the stored mediaRating value, as a
                                                    // review without a comment does. When the node is
                                                    // empty it is seeded with that value.
                                                    Integer rating_count = mutableData.getValue(Integer.class);
                                                    if (rating_count==null) mutableData.setValue((int) ratingBar.getRating());
                                                    else mutableData.setValue(rating_count + (int) ratingBar.getRating());
                                                    return Transaction.success(mutableData);
                                                }

                                                @Override
                                                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                                                    LogUtil.logInfo("CheckOut", "Updating downloads count transaction is completed.");
                                                    // Builds the rating text by appending a suffix
                                                    // character to the float rating, e.g. "5.0" plus the
                                                    // suffix.
                                                    sendNotification(firebaseUser,mediaSale,rating+"\u2b50",docName);
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    });

                                } else {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("userId" , firebaseUser.getUid());
                                    map.put("rating",""+rating);
                                    map.put("reviewComment" ," ");
                                    map.put("reviewId" ,reviewId);
                                    map.put("sellerId" ,mediaSale.getSellerId());
                                    map.put("reviewReply" ," ");
                                    map.put("reviewDate" ,String.valueOf(new java.util.Date().getTime()));
                                    map.put("mediaId" ,mediaSale.getMediaId());
                                    databaseReference.child(reviewId).setValue(map, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                            if (error != null) {
                                                progressBar.setVisibility(View.GONE);
                                                showToast(error.getMessage());
                                                return;
                                            }
                                            mediaReference.child("mediaRating").runTransaction(new Transaction.Handler() {
                                                @Override
                                                public Transaction.Result doTransaction(MutableData mutableData) {
                                                    Integer rating_count = mutableData.getValue(Integer.class);
                                                    if (rating_count==null) mutableData.setValue((int) ratingBar.getRating());
                                                    else mutableData.setValue(rating_count + (int) ratingBar.getRating());
                                                    return Transaction.success(mutableData);
                                                }

                                                @Override
                                                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                                                    LogUtil.logInfo("CheckOut", "Updating downloads count transaction is completed.");
                                                    // This branch only clears the progress bar; no
                                                    // notification is sent to the seller.
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Looks up the "Tokens" child whose key equals the seller id, so at most one child matches,
     * and posts one FCM message per matching token through Retrofit.
     */
    private void sendNotification(FirebaseUser firebaseUser, MediaSale mediaSale, String star, String docName) {
        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference("Tokens");
        com.google.firebase.database.Query query = tokens.orderByKey().equalTo(mediaSale.getSellerId());
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dataSnapshot : snapshot.getChildren()){
                    Token token = dataSnapshot.getValue(Token.class);
                    // The data carries the reviewer's uid, the launcher icon, the message and
                    // title text, the seller id as receiver and the type "media".
                    Data data = new Data(firebaseUser.getUid(),R.mipmap.elimucup_launcher,"You've received a new review! New "+ star +" A buyer has written a review about something you are selling on elimucup_launcher"
                            ,"New review: "+docName,mediaSale.getSellerId(),"media");
                    // requireNonNull throws if the token child does not map to a Token.
                    String receiver = Objects.requireNonNull(token).getToken();
                    Sender sender = new Sender(data,receiver);
                    // The call is asynchronous; neither callback changes the screen, so a failed
                    // send goes unnoticed by the user.
                    apiService.sendNotification(sender)
                            .enqueue(new Callback<MyResponse>() {
                                @Override
                                public void onResponse(@NonNull Call<MyResponse> call, @NonNull Response<MyResponse> response) {
                                    response.code();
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
     * Reads every review once in ascending reviewDate order, keeps those for this media, shows
     * their average on the rating bar with the count in brackets, and lists them newest first.
     */
    private void loadMediaReviews(MediaSale mediaSale) {
        reviewArrayList= new ArrayList<>();
        DatabaseReference reviewsRef = FirebaseDatabase.getInstance().getReference("MediaReviews");
        reviewsRef.orderByChild("reviewDate").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                sumRating = 0;
                people = 0;
                // The progress bar is hidden once reviews arrive, whether or not any match.
                progressBar.setVisibility(View.GONE);
                reviewArrayList.clear();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    Review review = dataSnapshot.getValue(Review.class);
                    if (Objects.requireNonNull(review).getMediaId().equals(mediaSale.getMediaId())) {
                        // parseDouble throws NumberFormatException on a rating that is not numeric
                        // text.
                        sumRating = sumRating + Double.parseDouble(review.getRating());
                        people++;
                        reviewArrayList.add(review);
                    }
                }
                // Example: ratings "4.0", "5.0" and "3.0" give sumRating 12, people 3 and an
                // average of 4.0, shown as four stars and "(3)"; with no reviews the bar and count
                // keep their layout values.
                if (people > 0){
                    double finalRate = sumRating/people;
                    ratingBar.setIsIndicator(true);
                    ratingBar.setRating((float) finalRate);
                    mediaRating.setText("("+people+")");
                }
                // The query returned oldest first, so reversing puts the newest review at the top.
                Collections.reverse(reviewArrayList);
                ReviewsAdapter reviewsAdapter = new ReviewsAdapter(reviewArrayList, PhotoViewActivity.this);
                reviewsRec.setAdapter(reviewsAdapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * For a signed-in viewer who is not the seller, listens to the whole "Community" node, finds
     * the viewer's follow record for this seller and binds the button to either remove it
     * (Unfollow) or push a new one (Follow).
     */
    private void loadFollowers(String sellerId) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null){
            if (!firebaseUser.getUid().equals(sellerId)) {
                DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Community");
                followListener = reference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Reset on every change because these are fields shared across callbacks.
                        follower = false;
                        key = "no";
                        followings = 0;
                        followers = 0;
                        if (snapshot.exists()) {
                            for (com.google.firebase.database.DataSnapshot dataSnapshot : snapshot.getChildren()) {
                                Follow follow = dataSnapshot.getValue(Follow.class);
                                // These two counts are for the viewer, not the seller: records
                                // that follow the viewer and records the viewer follows.
                                if (Objects.requireNonNull(follow).getFollowedId().equals(firebaseUser.getUid())) {
                                    followers++;
                                }
                                if (Objects.requireNonNull(follow).getFollowerId().equals(firebaseUser.getUid())) {
                                    followings++;
                                }
                                // The record with the viewer as follower and the seller as
                                // followed is the one Unfollow deletes, so its key is kept.
                                if (follow.getFollowerId().equals(firebaseUser.getUid())) {
                                    if (sellerId.equals(follow.getFollowedId())){
                                        follower = true;
                                        key = dataSnapshot.getKey();
                                    }
                                }
                            }

                            if (follower) {
                                followtxt.setText("Unfollow");
                                followButton.setCardBackgroundColor(Color.parseColor("#85E4F3"));
                                // Removing the record fires this listener again, which re-renders
                                // the button in the Follow state.
                                followButton.setOnClickListener(v ->
                                        reference.child(key).removeValue(new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                                followtxt.setText("Follow");
                                            }
                                        }));
                            } else {
                                followButton.setCardBackgroundColor(Color.parseColor("#75C2F1"));
                                followtxt.setText("Follow");
                                followButton.setOnClickListener(v -> {
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("followerId", firebaseUser.getUid());
                                    hashMap.put("followedId", sellerId);
                                    hashMap.put("followDate", String.valueOf(new java.util.Date().getTime()));
                                    // push() creates a unique key per tap; the listener then fires
                                    // and switches the button to Unfollow.
                                    reference.push().setValue(hashMap);
                                });
                            }
                        } else {
                            followButton.setCardBackgroundColor(Color.parseColor("#75C2F1"));
                            followButton.setOnClickListener(v -> {
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("followerId", firebaseUser.getUid());
                                hashMap.put("followedId", sellerId);
                                hashMap.put("followDate", String.valueOf(new java.util.Date().getTime()));
                                reference.push().setValue(hashMap);
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }else {
                // INVISIBLE keeps the button's space in the layout while hiding it from the seller
                // viewing their own listing.
                followButton.setVisibility(View.INVISIBLE);
                followButton.setOnClickListener(v->{
                    showToast("You cannot follow yourself");
                });
            }
        } else {
            // A guest tapping Follow is sent to the login screen instead.
            followButton.setOnClickListener(v -> {
                startActivity(new Intent(this, ActivityLogin.class));
            });
        }
    }

    /**
     * Reads profiles/<sellerId> once; when it exists, shows the seller's name and photo, starts
     * both follower loaders and makes the photo open the seller's profile.
     */
    private void loadSeller(MediaSale mediaSale) {
        DatabaseReference profileRef = FirebaseDatabase.getInstance().getReference("profiles").child(mediaSale.getSellerId());
        profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    Profile profile = snapshot.getValue(Profile.class);
                    ProfileName.setText(Objects.requireNonNull(profile).getUserName());
                    // Exceptions thrown while starting the Glide load are swallowed so the rest of
                    // the profile still binds.
                    try { Glide.with(PhotoViewActivity.this).load(profile.getUserPhoto()).into(profileImage); }
                    catch (Exception ignored) { }
                    // The String overload drives the follow button; the MediaSale overload shows
                    // the seller's follower count.
                    loadFollowers(mediaSale.getSellerId());
                    loadFollowers(mediaSale);
                    profileImage.setOnClickListener(v->{
                        Intent intent = new Intent(PhotoViewActivity.this, SellerProfileActivity.class);
                        intent.putExtra("sellerId", profile.getUserId());
                        startActivity(intent);
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * For a signed-in viewer, listens to "Community" ordered by followDate and counts every record
     * whose followedId is the seller, showing the total as "N followers".
     */
    private void loadFollowers(MediaSale mediaSale) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Community");
            // onDestroy removes this listener from a query built with the same path and ordering.
            followersListener = reference.orderByChild("followDate").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    follower_num= 0;
                    for (com.google.firebase.database.DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        Follow follow = dataSnapshot.getValue(Follow.class);
                        if (Objects.requireNonNull(follow).getFollowedId().equals(mediaSale.getSellerId())) {
                            follower_num++;
                        }
                    }
                    review.setText(follower_num+" followers");
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }
    }

    /**
     * Glide loads the image asynchronously into the zoomable PhotoView; exceptions thrown while
     * starting the load are ignored.
     */
    private void initPhotoView(String uri,String name){
        try { Glide.with(this).load(uri).into(photoView); } catch (Exception ignored) {}
    }

    /**
     * Shows a consent dialog; the download starts only when the box is ticked and OK is tapped,
     * and OK without the tick only shows a toast.
     */
    private void showExit(MediaSale mediaSale) {
        View view = LayoutInflater.from(this).inflate(R.layout.concent_layout, null);
        TextView messageText = view.findViewById(R.id.messageText);
        messageText.setText(
                "This media is protected by copyright. Distributing, whether electronic or physical, or editing this media, whole or in part, is illegal. If you distribute this photo please make sure you have made noticeable edits to this photo. ");
        CardView cancelButton = view.findViewById(R.id.cancelButton);
        CardView okButton = view.findViewById(R.id.okButton);
        CheckBox checkUnderstand = view.findViewById(R.id.checkUnderstand);
        TextView okText = view.findViewById(R.id.okText);
        okText.setText("Agreed, download the file");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        // Exceptions thrown by show() are ignored, leaving the dialog unshown.
        try {
            alertDialog.show();
        } catch (Exception ignored) { }
        okButton.setOnClickListener(v -> {
            if (checkUnderstand.isChecked()){
                alertDialog.dismiss();
                startDownload(mediaSale);
            } else {
                showToast("Please agree above before downloading this file");
            }
        });

        cancelButton.setOnClickListener(v -> alertDialog.dismiss());

    }

    /**
     * Reads all listings once in ascending mediaDownloads order, keeps those marked "Available" in
     * the given category, and shows them with the most downloaded first; for a signed-in user it
     * also starts switchOff.
     */
    private void populateRecycler(String category) {
        uploadsArrayList = new ArrayList<>();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference updateRef = FirebaseDatabase.getInstance().getReference("Media").
                child("MediaList");
        updateRef.orderByChild("mediaDownloads").
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        uploadsArrayList.clear();
                        for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                            MediaSale mediaSale = dataSnapshot.getValue(MediaSale.class);
                            if (Objects.requireNonNull(mediaSale).getMediaStatus().equals("Available")){
                                if (mediaSale.getMediaCategory().equals(category)) {
                                    uploadsArrayList.add(mediaSale);
                                }
                            }
                        }
                        if (user != null){
                            // switchOff runs when this read completes, after the related listings
                            // have been collected.
                            switchOff(user);
                        }
                        // Example: downloads 2, 9 and 5 arrive as 2, 5, 9 and are shown as 9, 5,
                        // 2.
                        Collections.reverse(uploadsArrayList);
                        searchAdapter = new SearchAdapter(PhotoViewActivity.this, uploadsArrayList,user);
                        recyclerView.setAdapter(searchAdapter);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Listens to Cart/<userId> and keeps the checkout card in step: hidden with "KES 0.00" when
     * the cart is empty, otherwise visible with the summed price.
     */
    private void loadCart(String userId) {
        // switchOff calls this on each profile change, so the previous listener goes first.
        if (cartListener != null) cartReference.removeEventListener(cartListener);
        cartReference = FirebaseDatabase.getInstance().getReference("Cart").child(userId);
        cartListener = cartReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    cartPrice = 0;
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()){
                        Cart cart = dataSnapshot.getValue(Cart.class);
                        // Example: amounts "150" and "49.5" sum to 199.5, shown as "Checkout KES
                        // 199.5"; "#.##" drops trailing zeros (200.0 becomes "200") and keeps at
                        // most two decimals.
                        cartPrice = cartPrice + Double.parseDouble(Objects.requireNonNull(cart).getMediaAmount());
                    }
                    cartCard.setVisibility(View.VISIBLE);
                    DecimalFormat format = new DecimalFormat("#.##");
                    String priceTXT = "Checkout KES "+ format.format(cartPrice);
                    cartThing.setText(priceTXT);
                        // Tapping the card starts Riha.
                        cartCard.setOnClickListener(v -> {
                            Intent intent = new Intent(PhotoViewActivity.this, Riha.class);
                            startActivity(intent);
                        });
                }
                else {
                    cartCard.setVisibility(View.GONE);
                    cartThing.setText("KES 0.00");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    // Signs the user out when the profile is logged in on another device; otherwise loads the cart.
    private void switchOff(FirebaseUser user) {
        profileReference = FirebaseDatabase.getInstance().getReference( "profiles").child(user.getUid());
        // This device's ANDROID_ID is compared with the loggedDevice stored on the profile.
        String ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        switchListener = profileReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Profile profile = snapshot.getValue(Profile.class);
                    // On mismatch the cart node is removed first; its completion then clears the
                    // task to SearchActivity, signs out and finishes, and runs whatever error the
                    // removal reports.
                    if (!Objects.requireNonNull(profile).getLoggedDevice().equals(ID)) {
                        FirebaseDatabase.getInstance().getReference("Cart").child(user.getUid())
                                .removeValue(new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                        startActivity(new Intent(PhotoViewActivity.this, SearchActivity.class)
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                        LogoutHelper logoutHelper = new LogoutHelper();
                                        logoutHelper.signOut(PhotoViewActivity.this);
                                        finish();
                                    }
                                });
                    } else {
                        // Matching device: the cart listener is (re)attached on every profile
                        // change.
                        loadCart(user.getUid());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Downloads the file at baseUriDoc/name into desFilePath, then copies it into shared storage
     * through saveFile and posts a "Downloaded" notification; progress is shown in a text view and
     * the pay button is disabled while the download runs.
     */
    private void startDownload(MediaSale mediaSale) {
            if (desFilePath == null) {
                showToast("Error downloading");
                return;
            }
            // Callbacks are delivered on the UI thread so they can update views directly.
            DownloadUtil.getInstance().downloadFile(new InputParameter.Builder(baseUriDoc, name, desFilePath)
                            .setCallbackOnUiThread(true).build(),
                    new DownloadListener() {
                        @Override
                        public void onFinish(File file) {
                            payBtn.setEnabled(true);
                            // The MIME type passed here is "image/jpeg", so saveFile always takes the
                            // image branch and uses a .jpg name.
                            saveFile(getApplicationContext(), file, "image/jpeg", mediaSale.getMediaName());
                            textView.setVisibility(View.GONE);
                            showNotification(getApplicationContext(), "Downloaded");
                        }

                        @Override
                        public void onProgress(int progress, long downloadedLength, long totalLength) {
                            // Disabled while progress arrives and re-enabled on finish or failure,
                            // so a second download cannot be started mid-way.
                            payBtn.setEnabled(false);
                            textView.setVisibility(View.VISIBLE);
                            // Example: progress 40 with lengths 400 and 1000 gives a first line
                            // ending "40%" and a second line ending "400KB/:1000KB".
                            progressed = String.format("\uff1a%d%s \n: %sKB/:%sKB", progress, "%",
                                    downloadedLength+"", totalLength+"");
                            textView.setText(progressed);
                        }

                        @Override
                        public void onFailed(String errMsg) {
                            payBtn.setEnabled(true);
                            textView.setText(errMsg);
                            showToast(errMsg);
                        }
                    });
        // Posted right after the download is queued, so it carries the text progressed held at
        // that moment; false for progressUpdate means it is actually posted.
        showNotification(this, progressed, "Downloading...", false);
    }

    /**
     * Detaches every long-lived listener that was attached, each from the reference or query it
     * was added to.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (reviewedListener != null) {
            FirebaseDatabase.getInstance().getReference("MediaReviews").removeEventListener(reviewedListener);
        }
        if (followListener != null) {
            FirebaseDatabase.getInstance().getReference("Community").removeEventListener(followListener);
        }
        if (followersListener != null) {
            // Built with the same path and ordering as in loadFollowers(MediaSale), so it
            // identifies the query the listener was added to.
            FirebaseDatabase.getInstance().getReference("Community").orderByChild("followDate").removeEventListener(followersListener);
        }
        if (cartListener != null) {
            cartReference.removeEventListener(cartListener);
        }
        if (switchListener != null) {
            profileReference.removeEventListener(switchListener);
        }
    }

    /**
     * Handles only request code 1: a granted WRITE_EXTERNAL_STORAGE as the first result restarts
     * the download with the stored mediaSale; any other result shows a toast and asks again under
     * code 123.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0
                        && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload(mediaSale);
                } else {
                    Toast.makeText(PhotoViewActivity.this, "Accept permissions", Toast.LENGTH_LONG).show();
                    hasStoragePermission(123);
                }
                break;
        }
    }

    /**
     * From API 23 on, requests write permission when it is missing and returns false; below 23
     * permissions are granted at install, so it returns true.
     */
    public boolean hasStoragePermission(final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(PhotoViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
                return false; }
        }
        return true;
    }

    public void saveFile(Context context, File file, String mime, String title){
        // gif is tested before image because "image/gif" also starts with "image/".
        boolean gif = mime.endsWith("gif");
        // An unmatched MIME type leaves both empty, so no extension is added and no folder is
        // chosen.
        String extension = "", partialPath = "";
        if (gif) {
            extension = ".gif";
            partialPath = Environment.DIRECTORY_PICTURES;
        } else if (mime.startsWith("image/")) {
            extension = ".jpg";
            partialPath = Environment.DIRECTORY_PICTURES;
        } else if (mime.startsWith("video/")) {
            extension = ".mp4";
            partialPath = Environment.DIRECTORY_MOVIES;
        } else if (mime.startsWith("audio/")) {
            extension = ".mp3";
            partialPath = Environment.DIRECTORY_MUSIC;
        } else if (mime.endsWith("pdf")) {
            extension = ".pdf";
            partialPath = Environment.DIRECTORY_DOCUMENTS;
        }

        // From Android Q the file goes through MediaStore; older versions take saveReceivedImage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds.
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, partialPath);
            // IS_PENDING hides the entry from other apps until the copy is done and the flag is
            // cleared below.
            values.put(MediaStore.MediaColumns.IS_PENDING, true);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, title + extension);

            Uri uri = null;
            // The collection is chosen by MIME type; a type matching none leaves uri null, and
            // nothing is saved.
            if (mime.startsWith("image/")) uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            else if (mime.startsWith("video/")) uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            else if (mime.startsWith("audio/")) uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            else if (mime.endsWith("pdf")) uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            if (uri != null) {
                try{
                    saveFileToStream(
                            context.getContentResolver().openInputStream(Uri.fromFile(file)),
                            context.getContentResolver().openOutputStream(uri)
                    );
                    // Same column key as MediaColumns.IS_PENDING; the update publishes the
                    // finished entry.
                    values.put(MediaStore.Video.Media.IS_PENDING, false);
                    context.getContentResolver().update(uri, values, null, null);
                } catch (Exception e){
                    Log.e("PhotoViewActivity", "Some exemptions caught");
                    Toast.makeText(this, "Error downloading", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            saveReceivedImage(file,title);
        }
    }

    private void showToast(@NonNull String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Pre-Q path: when storage permission is held, copies the file to <title>.jpg under the public
     * Movies directory.
     */
    private void saveReceivedImage(File file,String title) {
        int request = 123;
        // Permission is requested only when both read and write are missing, as two separate
        // requests under code 123.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request);

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            showToast("Need Permission to access storage for Downloading Image");
        }
        else {
            try {
                File externalStorageBaseDirectory = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                // Returns null when the title escapes the directory, e.g. a title of "../x".
                File myExtraDirectory = fileInside(externalStorageBaseDirectory, title + ".jpg");
                // The directory is created after the target path is built; canonical paths resolve
                // for paths that do not exist yet.
                if (!externalStorageBaseDirectory.exists()) {
                    externalStorageBaseDirectory.mkdir();
                }
                // A null source file or a rejected target shows "unavailable" instead of copying.
                if (file != null && myExtraDirectory != null) {
                    saveFileToFileStream(
                            new FileInputStream(file),
                            new FileOutputStream(myExtraDirectory)
                    );
                } else showToast("unavailable");
            } catch (IOException e) {
                Log.e("File", "Saving received message failed with", e);
            }
        }
    }

    /**
     * Returns base/child only when its canonical path lies strictly inside base. Example with base
     * /data/files: "a.jpg" gives /data/files/a.jpg and passes; "../b" resolves to /data/b and
     * returns null; the appended separator also rejects the sibling /data/files2, and "." (base
     * itself) is rejected.
     */
    private static File fileInside(File base, String child) throws IOException {
        File target = new File(base, child);
        String basePath = base.getCanonicalPath();
        if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
            return null;
        }
        return target;
    }

    /**
     * Copies in 4 KB chunks; try-with-resources closes the output and finally closes the input. An
     * IOException during the copy is caught here and shown as "Error", so it does not reach
     * saveFile.
     */
    private void saveFileToStream(InputStream from, OutputStream to) throws IOException {
        try (to){
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = from.read(buffer)) != -1){
                to.write(buffer, 0, bytesRead);
            }
            showToast("Saved to Pictures");
            to.flush();
        } catch (IOException e){
            showToast("Error");
            e.printStackTrace();
        } finally {
            from.close();
        }
    }
    /**
     * Same 4 KB copy for the pre-Q path, closing both streams in finally; a copy error shows
     * "Error" and is not rethrown.
     */
    private void saveFileToFileStream(FileInputStream from, FileOutputStream to) throws IOException {
        try{
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = from.read(buffer)) != -1){
                to.write(buffer, 0, bytesRead);
            }
            showToast("Saved to Pictures");
            to.flush();
        } catch (IOException e){
            showToast("Error");
            e.printStackTrace();
        } finally {
            to.close();from.close();
        }
    }

    /**
     * Builds a notification on the downloads channel; with progressUpdate true it is built but not
     * posted. The manager is returned either way.
     */
    public NotificationManager showNotification(Context context, String text, String title, boolean progressUpdate) {
        String channelId = createNotificationChannel(context);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle("ElimuCup Downloads")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.mipmap.elimucup_launcher)
                .setColor(ContextCompat.getColor(context, R.color.SKIN))
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 123 is shared with the static overload, so the "Downloaded" notification replaces the
        // "downloading" one.
        if (!progressUpdate) notificationManager.notify(123, notification.build());
        return notificationManager;
    }

    /**
     * Posts a high-priority notification with vibration and the default sound under the shared id
     * 123.
     */
    public static void showNotification(Context context, String message) {
        String channelId = createNotificationChannel(context);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle("ElimuCup Downloads")
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.mipmap.elimucup_launcher)
                .setColor(ContextCompat.getColor(context, R.color.SKIN))
                .setVibrate(new long[]{1000, 1000})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(123, notification.build());
    }

    /**
     * From Android O, registers the downloads channel and returns its id; registering an existing
     * id again does not create a second channel. Earlier versions return null because they have no
     * channels.
     */
    public static String createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "Channel_ElimuCup_downloads";
            NotificationChannel channel = new NotificationChannel(channelId,
                    "ElimuCup Downloads", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("ElimuCup Downloads");
            channel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            return channelId;
        } else {
            return null;
        }
    }
}
