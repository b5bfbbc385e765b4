package com.dorlalin.bio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidstudy.daraja.Daraja;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.CartAdapter;
import com.dorlalin.bio.adapter.ReviewsAdapter;
import com.dorlalin.bio.chat_single_user.MessagesActivitySingleUser;
import com.dorlalin.bio.model.Cart;
import com.dorlalin.bio.model.Follow;
import com.dorlalin.bio.model.MediaDownload;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.model.Review;
import com.dorlalin.bio.utils.LogUtil;
import com.taufiqrahman.reviewratings.BarLabels;
import com.taufiqrahman.reviewratings.RatingReviews;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Started with a String extra named mediaId, which keys the media node, the cart entry and the
 * complaint record written from this screen.
 */
public class ViewOddActivity extends AppCompatActivity {
    Toolbar toolbar;
    ProgressDialog progressDialog2;
    String mediaId;
    /**
     * Copied from the loaded MediaSale; baseUriMedia is the text placed in the pages view.
     */
    String name,baseUriMedia;
    ProgressBar progressReg;
TextView copyright;
TextView progressTime;
TextView upload_Date;
    CountDownTimer countDownTimer;
    TextView  mediaSellerName,soldMedia,accountAge,mediaTitle,mediaDescription;
    TextView ProfileName;
    TextView review;
    Integer pageNumber=0;
    ImageView previewImage;
    ImageView profile_image;
TextView views_number;
TextView sales_number;
    String selectedCountry;
String pagesNu;
CardView trailerBtn;
RelativeLayout waterMarkView;
RatingBar ratingBar;
RatingBar ratingBarMedia;
TextView mediaRating;
    File file;
    TextView duration,type;
    CardView messageButton;

CardView payBtn;
    TextView payTextView;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    private static final String TAG = "ViewOddActivity";
    private static final int PERMISSION_REQUEST_CODE = 1;
    CardView followButton;
    FirebaseUser firebaseUser;
    /**
     * Recomputed on every Community change: true when the signed-in user already has a follow
     * entry pointing at this seller.
     */
    boolean follower=false;
    /**
     * Counts of Community entries in which the signed-in user is the followed side and the
     * follower side, rebuilt from zero on each change.
     */
    int followers=0;
    int followings=0;
    /**
     * Child key of the matching follow entry, used by the Unfollow click to delete it; reset to
     * "no" before each scan.
     */
    String key;

    TextView followtxt,followtext,countTextView,averageTextView;
    RecyclerView reviewsRec;
    ArrayList<Review> reviewArrayList;
    RatingReviews ratingReviews;
    /**
     * Sum and count of ratings for this media only; they give the average shown on ratingBarMedia.
     */
    double sumRating;
    int people,raters[];
    String ansUrl;
    Daraja daraja;

    String desFilePath;
int follower_num;
String course;
    /**
     * Number of paid sale records for the seller, rebuilt from zero on each read.
     */
    int sales=0;
    /**
     * Cart total in KES, written by both cart listeners; each sets it from the same Cart/uid node,
     * so they arrive at the same sum.
     */
    int cartPrice;
    TextView cartThing;
    CardView cartCard;
/**
 * Seller-wide rating sum and tallies across all of the seller's media, used for the bar graph and
 * the average.
 */
double numStars;
int allRaters;
int all5Star,all4Star,all3Star,all2Star,all1Star;
private InterstitialAd mInterstitialAd;
    /**
     * Each holds the handle returned by addValueEventListener, so onDestroy and the reload paths
     * can detach that exact listener.
     */
    ValueEventListener followListener, switchListener, cartListener, cartItemsListener;
    /**
     * Binds views, shows a blocking loading dialog, then starts the load chain from the mediaId
     * extra; that dialog is dismissed inside loadMedia's callback once the item is found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_odd);
        // Lifts the main-thread checks for disk and network access. The policy belongs to the
        // thread, so it stays in force after this screen closes.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        ratingReviews=findViewById(R.id.ratingGraph);
        payBtn=findViewById(R.id.payBtn);
        payTextView=findViewById(R.id.payTextView);
        cartCard=findViewById(R.id.cartCard);
        cartThing=findViewById(R.id.cartThing);
        views_number=findViewById(R.id.views_number);
        sales_number=findViewById(R.id.sales_number);
        mediaRating=findViewById(R.id.mediaRating);
        ratingBarMedia=findViewById(R.id.rating_bar);
         trailerBtn=findViewById(R.id.trailerBtn);
        waterMarkView=findViewById(R.id.waterMarkView);
        mediaSellerName=findViewById(R.id.username);
        soldMedia=findViewById(R.id.soldAmount);
        accountAge=findViewById(R.id.profile_Age);
        progressReg=findViewById(R.id.progressReg);
        copyright=findViewById(R.id.copyright);
        progressTime=findViewById(R.id.progressTime);
        upload_Date=findViewById(R.id.upload_Date);
        countTextView=findViewById(R.id.countTextView);
        averageTextView=findViewById(R.id.averageTextView);
        ratingBar=findViewById(R.id.ratingBar);
        followtext=findViewById(R.id.followtxt);
        followButton=findViewById(R.id.followButton);
        toolbar=findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle("Questions and Answers");
            // Read once here. Later branches pick the login path or the purchase path depending on
            // whether this is null.
            firebaseUser= FirebaseAuth.getInstance().getCurrentUser();
    duration=findViewById(R.id.pages);
    type=findViewById(R.id.type);
    messageButton=findViewById(R.id.message_Button);
    mediaDescription=findViewById(R.id.description);
    mediaTitle=findViewById(R.id.title);
    progressDialog2=new ProgressDialog(ViewOddActivity.this);
    progressDialog2.setTitle("Loading please wait...");
   profile_image=findViewById(R.id.profile_image);
    // Shown before any data is requested, so the screen stays covered until the media node
    // arrives.
    progressDialog2.show();
        mediaId=getIntent().getStringExtra("mediaId");
        reviewsRec=findViewById(R.id.reviewsRec);
        reviewsRec.setHasFixedSize(true);
        // Reviews are listed vertically. A new adapter is set after each review load rather than
        // updating an existing one.
        LinearLayoutManager mlayoutManager=new LinearLayoutManager(ViewOddActivity.this);
        mlayoutManager.setOrientation(RecyclerView.VERTICAL);
        reviewsRec.setLayoutManager(mlayoutManager);
     // Firebase delivers this callback on the main thread after onCreate returns, so the trailer
     // button below is hidden before any click handler is bound to it.
     loadMedia(mediaId);
     trailerBtn.setVisibility(View.GONE);

     copyright.setOnClickListener(view -> showDialogK());
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Loads asynchronously; the result lands in mInterstitialAd, which onBackPressed checks
        // before showing an ad.
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;

            }

            // Clearing the field on failure makes onBackPressed skip the ad and just finish.
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Handle the error
                mInterstitialAd = null;

            }
        });
    }

    /**
     * Non-cancelable prompt. When s is exactly "Add", OK adds mediaSale to the signed-in user's
     * cart; any other value makes OK open the login screen. s must be non-null, and the Add path
     * reads firebaseUser.getUid(), so it needs a signed-in user.
     */
    private void showDialogK(String s, MediaSale mediaSale, String message) {
        View view=LayoutInflater.from(this).inflate(R.layout.terminated,null);
        TextView messageText=view.findViewById(R.id.messageText);
        messageText.setText(message);
        CardView cancelButton=view.findViewById(R.id.cancelButton);
        CardView okButton=view.findViewById(R.id.okButton);

        TextView okText=view.findViewById(R.id.okText);
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // With cancel disabled, a back press or an outside tap does nothing; only the two buttons
        // close the prompt.
        builder.setCancelable(false);
        builder.setView(view);
        AlertDialog dialogS=builder.create();

            if(s.equals("Add")){
                okText.setText("Add to cart");
                okButton.setOnClickListener(view1 -> {
                    addToCart(firebaseUser.getUid(),mediaSale);
                   dialogS.dismiss();
                });
            }else{

                okText.setText("Log in");
                okButton.setOnClickListener(view1 -> {
                    dialogS.dismiss();
                    Intent intent=new Intent(this,ActivityLogin.class);
                    startActivity(intent);
                });

            }

        // show throws if the activity's window is no longer valid, for example while finishing.
        // The exception is swallowed so the prompt is simply not shown.
        try {
            dialogS.show();
        } catch (Exception e) {
        }

        cancelButton.setOnClickListener(view1 -> {

            dialogS.dismiss();
        });
    }

    private void showDialogK() {
        View view=LayoutInflater.from(this).inflate(R.layout.copyright_layout,null);
        ProgressBar progressBar=view.findViewById(R.id.progressBar);
        CardView saveButton=view.findViewById(R.id.save);
        CardView cancelButton=view.findViewById(R.id.cancel);
        EditText legalName_edit=view.findViewById(R.id.legalName_edit);
      EditText email_edit=view.findViewById(R.id.email_edit);
      EditText description_edittext=view.findViewById(R.id.description_edittext);
      EditText link_edit=view.findViewById(R.id.link_edit);
      EditText sign_edit=view.findViewById(R.id.sign_edit);
        CheckBox checkFaith=view.findViewById(R.id.checkFaith);
        CheckBox checkAccurate=view.findViewById(R.id.checkAccurate);
        CheckBox checkUnderstand=view.findViewById(R.id.checkUnderstand);
        Spinner spinner = view.findViewById(R.id.spinnerMediaType);
        // Initializing a String Array
        final String[] strArray = getResources().getStringArray(R.array.countries_array);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedCountry = strArray[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog dialogS=builder.create();

        // Points at the same media node loadMedia reads; only the complaint counter beneath it is
        // touched here.
        DatabaseReference mediaListDb= FirebaseDatabase.getInstance().getReference("Media")
                .child("MediaList").child(mediaId);

            try {
                dialogS.show();
            } catch (Exception e) {
            }
        // Checks run in a fixed order and stop at the first failure. The order is: legal name,
        // email, description, media name, signature, signature matching the name, the three
        // declarations, then the country.
        saveButton.setOnClickListener(view1 -> {
            if(!legalName_edit.getText().toString().equals("")) {
                if(!email_edit.getText().toString().equals("")){
                    if(!description_edittext.getText().toString().equals("")) {
                        if(!link_edit.getText().toString().equals("")) {
                            if(!sign_edit.getText().toString().equals("")) {

                                // The signature must equal the legal name character for character,
                                // with case and spaces counted, so "A B" against "a b" is
                                // rejected.
                                if(legalName_edit.getText().toString().equals(sign_edit.getText().toString())) {
                                    if (checkFaith.isChecked() && checkAccurate.isChecked() && checkUnderstand.isChecked()) {

                                        // A random UUID serves as both the child key and the
                                        // stored reportId, so each save creates a new report.
                                        String reportId = UUID.randomUUID().toString();
                                        // "Select one" is the placeholder entry of the country
                                        // list and is rejected here.
                                        if(!selectedCountry.equals("Select one")) {
                                            DatabaseReference c= FirebaseDatabase.getInstance().getReference("CopyrightComplains");
                                            HashMap<String,String> p=new HashMap<>();
                                            p.put("reportId",reportId);
                                            p.put("reporterCountry",selectedCountry);
                                            p.put("reporterName",legalName_edit.getText().toString());
                                            p.put("reporterEmail",email_edit.getText().toString());
                                            p.put("reportDescription",description_edittext.getText().toString());
                                            p.put("reportMediaName",link_edit.getText().toString());
                                            p.put("reportSignature",sign_edit.getText().toString());
                                            // Stored as epoch milliseconds in a string, the same
                                            // form loadMedia and loadSeller parse back with
                                            // Long.parseLong.
                                            p.put("reportDate",String.valueOf(new Date().getTime()));
                                            p.put("mediaId", mediaId);
                                            p.put("reportStatus", "Pending");
                                            // The bar stays visible until the dialog is dismissed
                                            // after the counter transaction.
                                            progressBar.setVisibility(View.VISIBLE);
                                            c.child(reportId).setValue(p, new DatabaseReference.CompletionListener() {
                                                @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD_MR1)
                                                @Override
                                                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                    // Runs once the report write has completed, bumping
                                                    // the complaint count stored on the media itself.
                                                    mediaListDb.child("mediaComplain").runTransaction(new Transaction.Handler() {
                                                        @NonNull
                                                        @Override
                                                        public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                                                            // Firebase may run doTransaction more than once with
                                                            // fresher server data, so the new value comes only
                                                            // from mutableData. A missing node becomes 1, and a
                                                            // stored 4 becomes 5.
                                                            Integer value = mutableData.getValue(Integer.class);
                                                            if (value == null) {
                                                                mutableData.setValue(1);
                                                            } else {
                                                                mutableData.setValue(value + 1);
                                                            }
                                                            return Transaction.success(mutableData);
                                                        }

                                                        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                                                        @Override
                                                        public void onComplete(@Nullable DatabaseError databaseError, boolean b, @Nullable DataSnapshot dataSnapshot) {
                                                            // The dialog closes and the toast appears from the
                                                            // transaction's completion callback.
                                                            dialogS.dismiss();
                                                            showToast("Report has been successful. Further communications will be via the email provided. ");
                                                        }
                                                    });


                                                }

                                            });
                                        }else{
                                            Snackbar.make(spinner, "Please accept above declarations", Snackbar.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Snackbar.make(spinner, "Please accept above declarations", Snackbar.LENGTH_SHORT).show();
                                    }
                                }else{
                                    Snackbar.make(spinner, "Invalid signature", Snackbar.LENGTH_SHORT).show();
                                }
                            } else {
                                Snackbar.make(spinner, "Please fill in your Signature", Snackbar.LENGTH_SHORT).show();
                            }
                        }else {
                            Snackbar.make(link_edit, "Please enter media name", Snackbar.LENGTH_SHORT).show();
                        }

                    }else {
                        Snackbar.make(description_edittext, "Please describe your infringed works", Snackbar.LENGTH_SHORT).show();
                    }

                }else{
                    // Empty name or email is flagged on the field itself; the other empty fields
                    // get a Snackbar.
                    email_edit.setError("Fill this field");
                }
            }else{
                legalName_edit.setError("Fill this field");
            }

        });
        cancelButton.setOnClickListener(view1 -> {

            dialogS.dismiss();
        });


    }

    /**
     * Follow button has three setups: a live follow or unfollow toggle for another user's item,
     * hidden buttons on the signed-in user's own item, or a redirect to login when nobody is
     * signed in.
     */
    private void loadFollowers(String sellerId) {
    if(firebaseUser!=null) {
        if (!firebaseUser.getUid().equals(sellerId)) {
            DatabaseReference followDb = FirebaseDatabase.getInstance().getReference("Community");

            // This is a persistent listener, removed in onDestroy, so it keeps firing, and
            // rebinding the click listener, for as long as the screen lives.
            followListener = followDb.addValueEventListener(new ValueEventListener() {
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)

                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // The listener receives the whole Community node each time, so every derived
                    // value is reset before the scan.
                    follower = false;
                    key = "no";
                    followings = 0;
                    followers = 0;
                    if (snapshot.exists()) {
                        // Each follow entry is checked against the signed-in user. Counting runs
                        // over every entry in Community, not only those involving this seller.
                        for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                            Follow follow = snapshot1.getValue(Follow.class);

                            // An entry that can't be read as a Follow makes requireNonNull throw
                            // here.
                            if (Objects.requireNonNull(follow).getFollowedId().equals(firebaseUser.getUid())) {
                                followers = followers + 1;
                            }
                            if (Objects.requireNonNull(follow).getFollowerId().equals(firebaseUser.getUid())) {
                                followings = followings + 1;
                            }
                            // A match needs the signed-in user as follower and this seller as
                            // followed; the last match found sets key.
                            if (Objects.requireNonNull(follow).getFollowerId().equals(firebaseUser.getUid())) {
                                if (sellerId.equals(follow.getFollowedId())) {
                                    follower = true;
                                    key = snapshot1.getKey();
                                }
                            }

                        }
                        // setOnClickListener replaces the previous handler, so after each change
                        // exactly one follow or unfollow action is bound.
                        if (follower) {
                            followtext.setText("Unfollow");
                            followButton.setCardBackgroundColor(Color.parseColor("#85E4F3"));
                            // Deleting the entry fires this listener again, which then rebinds the
                            // button as Follow.
                            followButton.setOnClickListener(view -> followDb.child(key).removeValue(new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                    followtext.setText("Follow");
                                }
                            }));
                        } else {

                            followButton.setCardBackgroundColor(Color.parseColor("#75C2F1"));

                            followtext.setText("Follow");
                            followButton.setOnClickListener(view -> {
                                HashMap<String, String> f = new HashMap<>();
                                f.put("followerId", firebaseUser.getUid());
                                f.put("followedId", sellerId);
                                f.put("followDate", String.valueOf(new Date().getTime()));
                                // push creates a new child key; the write fires this listener
                                // again, which finds the entry and switches the button to
                                // Unfollow.
                                followDb.push().setValue(f);


                            });
                        }


                    } else {

                        // No Community node exists yet, so the only possible action is the first
                        // follow write.
                        followButton.setCardBackgroundColor(Color.parseColor("#75C2F1"));
                        followButton.setOnClickListener(view -> {


                            HashMap<String, String> f = new HashMap<>();
                            f.put("followerId", firebaseUser.getUid());
                            f.put("followedId", sellerId);
                            f.put("followDate", String.valueOf(new Date().getTime()));
                            followDb.push().setValue(f);

                        });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        } else {

            // The viewer owns this media, so both seller actions are hidden.
            messageButton.setVisibility(View.INVISIBLE);
            followButton.setVisibility(View.INVISIBLE);
            followButton.setOnClickListener(v -> showToast("You cannot follow yourself"));
        }
    }else{
        // Not signed in: a tap sends the user to the login screen.
        followButton.setOnClickListener(v -> {
            Intent intent= new Intent(this,ActivityLogin.class);
            startActivity(intent);
        });
    }
    }

    /**
     * One-shot read of the media node. Everything else on the screen is started from this
     * callback, and nothing happens if the node does not exist.
     */
    private void loadMedia(String mediaId) {
        DatabaseReference getMedia= FirebaseDatabase.getInstance().getReference("Media")
                .child("MediaList").child(mediaId);

        getMedia.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    MediaSale sale = snapshot.getValue(MediaSale.class);
                   // A node that can't be mapped to MediaSale makes requireNonNull throw here.
                   name=Objects.requireNonNull(sale).getMediaUriName();
                   baseUriMedia=sale.getMediaBaseUri();
                   duration.setText(baseUriMedia);
                    mediaTitle.setText(sale.getMediaName());
                    mediaDescription.setText(sale.getMediaDescription());
                    loadSeller(sale);
                    // The price string is shown as stored; the cart code later parses it as an
                    // integer.
                    payTextView.setText("Add to cart KES "+sale.getMediaPrice());
                    // The loading dialog from onCreate closes only on this path.
                    progressDialog2.dismiss();
                    // These counts are the values read before this visit's increment below, so the
                    // visit itself is not included.
                    views_number.setText(sale.getMediaViews()+" views");
                    sales_number.setText(sale.getMediaDownloads()+" sold");
                    // Adds one view per opening. A missing counter starts at 1, and concurrent
                    // opens are merged by the transaction rather than overwriting each other.
                    getMedia.child("mediaViews").runTransaction(new Transaction.Handler() {
                        @NonNull
                        @Override
                        public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                            Integer value = mutableData.getValue(Integer.class);
                            if (value == null) {
                                mutableData.setValue(1);
                            } else {
                                mutableData.setValue(value + 1);
                            }
                            return Transaction.success(mutableData);
                        }

                        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                        @Override
                        public void onComplete(@Nullable DatabaseError databaseError, boolean b, @Nullable DataSnapshot dataSnapshot) {
                            LogUtil.logInfo("CheckOut", "Updating downloads count transaction is completed.");
                        }
                    });


                    Calendar uploadTime = Calendar.getInstance();
                    // mediaUploadDate must be an epoch-millisecond string; anything else makes
                    // parseLong throw NumberFormatException.
                    uploadTime.setTimeInMillis(Long.parseLong(sale.getMediaUploadDate()));

                    int year=uploadTime.get(Calendar.YEAR);

                    int month=uploadTime.get(Calendar.MONTH);
                    int day=uploadTime.get(Calendar.DAY_OF_MONTH);
                    int hour=uploadTime.get(Calendar.HOUR_OF_DAY);
                    int minutes=uploadTime.get(Calendar.MINUTE);


                    // Calendar.MONTH is zero-based, so a value of 2 picks "March"; hour 14 and
                    // minute 30 print as 14:30.
                    String[] months={"January","February","March","April","May","June","July","August","September","October","November","December"};
                    upload_Date.setText(months[month]+" "+day+", "+year+" at "+hour+":"+minutes);

                    type.setText(sale.getMediaUriName());


                    // Media reviews and follow state load in parallel with the seller chain
                    // started in loadSeller.
                    loadMediaReviews(sale);
                    loadFollowers(sale.getSellerId());

                    // Photo items show the watermark overlay; other media types leave it as laid
                    // out.
                    if(sale.getMediaType().equals("Photo")){
                        waterMarkView.setVisibility(View.VISIBLE);
                        // previewImage is never assigned in this class, as the layout shows no
                        // preview, so there is nothing to tint.
                        if (previewImage != null) previewImage.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
                    }else if(sale.getMediaType().equals("Document")){
                    }
                    // Signed-in users go through the device check in switchOff before any purchase
                    // button works.
                    if(firebaseUser!=null){
                        switchOff(firebaseUser, sale);
                    }else{
                        // Without a user, both purchase buttons lead to login.
                        payBtn.setOnClickListener(view -> {
                            Intent intent=new Intent(ViewOddActivity.this, ActivityLogin.class);
                            startActivity(intent);
                        });
                        trailerBtn.setOnClickListener(view -> {
                            Intent intent=new Intent(ViewOddActivity.this, ActivityLogin.class);
                            startActivity(intent);
                        });
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


    }


    /**
     * Builds the seller-wide rating graph and average from every review whose sellerId matches.
     */
    private void loadSellerReviews(MediaSale sale) {
        DatabaseReference reviewsRef = FirebaseDatabase.getInstance().getReference("MediaReviews");
        reviewsRef.orderByChild("reviewDate").addListenerForSingleValueEvent(new ValueEventListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Reset before counting so a repeated read never adds onto the previous totals.
                allRaters = 0;
                all5Star = 0;
                all4Star = 0;
                all3Star = 0;
                all2Star = 0;
                all1Star = 0;
                numStars=0.0;

                for (DataSnapshot datas : dataSnapshot.getChildren()) {
                    Review review = datas.getValue(Review.class);


                    if (Objects.requireNonNull(review).getSellerId().equals(sale.getSellerId())) {
                        allRaters = allRaters + 1;
                        // Every rating string feeds the sum through parseDouble, but only exact
                        // "5.0" to "1.0" strings reach a bar. A "4.5" therefore moves the average
                        // without showing in the graph.
                        numStars = numStars + Double.parseDouble(review.getRating());

                        if (review.getRating().equals("5.0")) {
                            all5Star = all5Star + 1;
                        }
                        if (review.getRating().equals("4.0")) {
                            all4Star = all4Star + 1;
                        }
                        if (review.getRating().equals("3.0")) {
                            all3Star = all3Star + 1;
                        }
                        if (review.getRating().equals("2.0")) {
                            all2Star = all2Star + 1;
                        }
                        if (review.getRating().equals("1.0")) {
                            all1Star = all1Star + 1;
                        }
                    }


                }
                Pair gradeA;
                Pair gradeB;
                Pair gradeC;
                Pair gradeD;
                Pair gradeE;


                int[] dd = new int[5];

                gradeA = new android.util.Pair<>(Color.parseColor("#2EA3EA"), Color.parseColor("#2EA3EA"));
                gradeB = new android.util.Pair<>(Color.parseColor("#2EA3EA"), Color.parseColor("#2EA3EA"));
                gradeC = new android.util.Pair<>(Color.parseColor("#2EA3EA"), Color.parseColor("#2EA3EA"));
                gradeD = new android.util.Pair<>(Color.parseColor("#2EA3EA"), Color.parseColor("#2EA3EA"));
                gradeE = new android.util.Pair<>(Color.parseColor("#2EA3EA"), Color.parseColor("#2EA3EA"));
                if (allRaters != 0) {
                    // Integer percentages truncate: 3 five-star reviews out of 7 raters give 300 /
                    // 7 = 42.
                    dd[0]=all5Star * 100 / allRaters;
                    dd[1]=all4Star * 100 / allRaters;
                    dd[2]=all3Star * 100 / allRaters;
                    dd[3]=all2Star * 100 / allRaters;
                    dd[4]=all1Star * 100 / allRaters;
                    // Bars go from five stars down to one, out of a maximum of 100. The graph is
                    // only drawn when at least one rating exists.
                    ratingReviews.createRatingBars(100, BarLabels.STYPE2,
                            new Pair[]{gradeA, gradeB, gradeC, gradeD, gradeE}, new int[]{dd[0], dd[1], dd[2], dd[3], dd[4]});
                }
                // Zero raters gives 0.0 instead of dividing by zero. A sum of 13 over 3 raters
                // gives 4.333, which "#.#" shows as 4.3.
                double totalRating = allRaters != 0 ? numStars / allRaters : 0.0;
                String average = new DecimalFormat("#.#").format(totalRating);
                averageTextView.setText(average);
                countTextView.setText(allRaters +"");
                ratingBar.setRating((float) totalRating);


            }


            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * One-shot profile read for the seller. It fills the name, photo and account age, then starts
     * the sales and seller-review loads.
     */
    private void loadSeller(MediaSale sale) {
            DatabaseReference seller= FirebaseDatabase.getInstance().getReference("profiles")
                    .child(sale.getSellerId());
            seller.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()){
                        Profile profile=dataSnapshot.getValue(Profile.class);
                        mediaSellerName.setText(Objects.requireNonNull(profile).getUserName());
                        Glide.with(ViewOddActivity.this).load(profile.getUserPhoto()).into(profile_image);
                        // Paid sales are counted in a separate read; the count appears in
                        // soldMedia when it returns.
                        loadSales(sale.getSellerId());
                        Date d5 = new Date();
                        //Get today's date to compare with registration date
                        long reg =  Long.parseLong(profile.getRegDate());
                        long today = d5.getTime();
                        //Calculate difference between current and registration date
                        long different = today - reg;
                        // Each unit is tested after truncation. For 90 minutes: 5400 seconds is
                        // not under 60, 90 minutes is not under 60, and 1 hour is under 24, giving
                        // "Member since 1 hours".
                        if (TimeUnit.SECONDS.convert(different, TimeUnit.MILLISECONDS )<60){
                            accountAge.setText("Member since "+TimeUnit.SECONDS.convert(different, TimeUnit.MILLISECONDS )+" seconds");
                        } else if(TimeUnit.MINUTES.convert(different, TimeUnit.MILLISECONDS )<60){
                            accountAge.setText("Member since "+TimeUnit.MINUTES.convert(different, TimeUnit.MILLISECONDS )+" minutes");
                        } else if(TimeUnit.HOURS.convert(different, TimeUnit.MILLISECONDS )<24){
                            accountAge.setText("Member since "+TimeUnit.HOURS.convert(different, TimeUnit.MILLISECONDS )+" hours");
                        }  else if(TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS )<30){
                            // This branch is reached only after hours reach 24, so days is at
                            // least 1 and the singular form is used for exactly 1.
                            if(TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS )>1){
                                accountAge.setText("Member since "+TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS )+" days");
                            }else{
                                accountAge.setText("Member since "+TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS )+" day");
                            }

                        }
                        else if(TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS )>30 && TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS )<365){
                            // Months are whole 30-day blocks, so 100 days shows as 3 months.
                            accountAge.setText("Member "+ TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS )/30 +" months");
                        }
                        else if (TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS )>365){
                            accountAge.setText("Member "+ TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS )/365+ " years");
                        }else{
                            accountAge.setText("Member "+ TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS )/30 +" days");
                        }
                        // Seller-wide reviews load only after the profile exists;
                        // loadSellerReviews uses the sale's sellerId.
                        loadSellerReviews(sale);
                        // Opens the seller's profile using the id stored in the profile record.
                        profile_image.setOnClickListener(view -> {
                            Intent intent=new Intent(ViewOddActivity.this, SellerProfileActivity.class);
                            intent.putExtra("sellerId",profile.getUserId());
                            startActivity(intent);
                        });
                        if(firebaseUser!=null){
                            if(!firebaseUser.getUid().equals(profile.getUserId())){

                            }
                        }


                        // The chat screen opens only for a signed-in user who is not the seller.
                        messageButton.setOnClickListener(view -> {
                            if(firebaseUser!=null && !firebaseUser.getUid().equals(profile.getUserId())) {

                                Intent intent = new Intent(ViewOddActivity.this, MessagesActivitySingleUser.class);
                                intent.putExtra("userId", profile.getUserId());
                                startActivity(intent);
                            }else{
                                Snackbar.make(messageButton, "Sorry can't send message to yourself", Snackbar.LENGTH_SHORT).show();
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
     * Reads every review, keeps those for this media, shows their average and count, and lists
     * them.
     */
    private void loadMediaReviews(MediaSale sale) {

        // A fresh list is created on each call; the adapter set below holds it.
        reviewArrayList = new ArrayList<>();
        DatabaseReference reviewsRef = FirebaseDatabase.getInstance().getReference("MediaReviews");
        reviewsRef.orderByChild("reviewDate").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                sumRating = 0.0;
                people = 0;
                reviewArrayList.clear();
                for (DataSnapshot datas : dataSnapshot.getChildren()) {
                    Review reviews = datas.getValue(Review.class);


                    // Matching is by mediaId, unlike loadSellerReviews, which matches by sellerId.
                    if (Objects.requireNonNull(reviews).getMediaId().equals(sale.getMediaId())) {
                        sumRating = sumRating + Double.parseDouble(reviews.getRating());
                        people = people + 1;
                        reviewArrayList.add(reviews);
                    }


                }
                // With no reviews, the media rating bar and count keep their layout defaults.
                if (people > 0) {
                    double total = sumRating / people;
                    ratingBarMedia.setIsIndicator(true);
                    ratingBarMedia.setRating((float) total);
                    mediaRating.setText("(" + people + ")");
                }
                // The query returns children in reviewDate order, so reversing lists the last of
                // that order first.
                Collections.reverse(reviewArrayList);
                ReviewsAdapter homeAdapter = new ReviewsAdapter(reviewArrayList, ViewOddActivity.this);
                reviewsRec.setAdapter(homeAdapter);


            }


            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }

    /**
     * Counts entries in Payments/MediaSales whose sellerId matches and whose paid field is exactly
     * "Yes".
     */
    public void loadSales(String sellerId){
        DatabaseReference saleRef= FirebaseDatabase.getInstance().getReference("Payments")
                .child("MediaSales");
        saleRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot datasnapshot) {
                sales = 0;
                if (datasnapshot.exists()) {
                    for (DataSnapshot dataSnapshot : datasnapshot.getChildren()) {
                        MediaDownload media = dataSnapshot.getValue(MediaDownload.class);


                        if (media.getSellerId().equals(sellerId)) {
                            if (media.getPaid().equals("Yes")) {
                                sales = sales + 1;
                            }
                        }


                    }

                    // With records present, the text reads "N sold"; with no MediaSales node it
                    // shows just "0".
                    soldMedia.setText(sales+" sold");


                } else {
                    soldMedia.setText("0");
                }
            }


            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Writes the same cart entry as addToCart but goes straight to the Riha screen instead of
     * showing the cart dialog.
     */
    private void orderMedia(String uid, MediaSale sale) {
        DatabaseReference orderRef= FirebaseDatabase.getInstance().getReference("Cart").child(uid);

        HashMap<String,String> objectHashMap=new HashMap<>();
        objectHashMap.put("mediaId",sale.getMediaId());
        objectHashMap.put("addedDate", String.valueOf(new Date().getTime()));
        objectHashMap.put("mediaAmount",sale.getMediaPrice());
        objectHashMap.put("itemType","Single");
        // The entry is keyed by mediaId under the user's cart, so ordering the same item twice
        // overwrites it instead of adding a second line.
        orderRef.child(mediaId).setValue(objectHashMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                Intent intent=new Intent(ViewOddActivity.this,Riha.class);
                startActivity(intent);

            }
        });
    }

    /**
     * Puts this media in Cart/uid under its mediaId, then shows the cart dialog once the write
     * completes.
     */
    private void addToCart(String uid, MediaSale sale) {
        DatabaseReference addItem= FirebaseDatabase.getInstance().getReference("Cart").child(uid);

        HashMap<String,String> objectHashMap=new HashMap<>();
        objectHashMap.put("mediaId",sale.getMediaId());
        objectHashMap.put("addedDate", String.valueOf(new Date().getTime()));
        objectHashMap.put("mediaAmount",sale.getMediaPrice());
        objectHashMap.put("itemType","Single");
        addItem.child(mediaId).setValue(objectHashMap, new DatabaseReference.CompletionListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                showDialogD(uid);
            }
        });


    }
    /**
     * Cart dialog, filled by loadCartItems' live listener; Checkout opens Riha and Continue
     * shopping just closes it.
     */
    private void showDialogD(String uid) {

        View view = LayoutInflater.from(this).inflate(R.layout.cart_whole, null);
        RecyclerView recyclerCart = view.findViewById(R.id.checkout_recyclerview);
        recyclerCart.setHasFixedSize(true);
        LinearLayoutManager IlayoutManager = new LinearLayoutManager(this);
        IlayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerCart.setLayoutManager(IlayoutManager);
        TextView numberItems=view.findViewById(R.id.number_of_items);
        TextView amountText=view.findViewById(R.id.amount_price);
        CardView continueShopping=view.findViewById(R.id.continue_shopping);
        CardView check_out=view.findViewById(R.id.checkout);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);


        mBuilder.setView(view);
        AlertDialog alertDialog = mBuilder.create();
        // The listener is attached before the dialog is shown; an empty cart leads that listener
        // to dismiss the dialog.
        loadCartItems(uid,firebaseUser, recyclerCart,amountText,numberItems,alertDialog);
        try {
            alertDialog.show();
        } catch (Exception ignored) {

        }

        check_out.setOnClickListener(view1 -> {
            alertDialog.dismiss();
            Intent intent=new Intent(this,Riha.class);
            startActivity(intent);
        });

        continueShopping.setOnClickListener(view1 -> alertDialog.dismiss());



    }


    /**
     * Keeps the floating checkout card in step with the cart total for as long as the listener is
     * attached.
     */
    private void loadCart(String uid) {
        DatabaseReference cartRef= FirebaseDatabase.getInstance().getReference("Cart").child(uid);
        // switchOff calls this again on each profile change, so the previous listener goes first.
        if (cartListener != null) cartRef.removeEventListener(cartListener);
        cartListener = cartRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                cartPrice = 0;
                if (dataSnapshot.exists()) {
                    for(DataSnapshot snapshot: dataSnapshot.getChildren()){
                        Cart cart= snapshot.getValue(Cart.class);
                        // Amounts are parsed as integers, so "150" and "200" give "Checkout KES
                        // 350"; a value like "150.50" makes parseInt throw NumberFormatException.
                        cartPrice= cartPrice+ Integer.parseInt(Objects.requireNonNull(cart).getMediaAmount());
                    }
                    cartCard.setVisibility(View.VISIBLE);
                    cartThing.setText("Checkout KES "+cartPrice);
                        cartCard.setOnClickListener(view ->{
                            showDialogD(uid);

                        });

                } else{
                    // An empty cart hides the card and resets its label.
                    cartCard.setVisibility(View.GONE);
                    cartThing.setText("KES 0");
                }

            }



            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Live check on the signed-in user's profile. If loggedDevice differs from this device's id,
     * the user is signed out; otherwise the cart and purchase buttons are (re)bound.
     */
    private void switchOff(FirebaseUser firebaseUser, MediaSale sale) {
        DatabaseReference switchDb = FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid());
        // ANDROID_ID identifies this device for the comparison with the profile's loggedDevice.
        @SuppressLint("HardwareIds") String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        switchListener = switchDb.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Profile profile = dataSnapshot.getValue(Profile.class);
                    // Runs on every profile change, so a later login elsewhere also ends this
                    // session.
                    if (!Objects.requireNonNull(profile).getLoggedDevice().equals(deviceId)) {
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot
                        // return to this screen after sign-out.
                        Intent intent = new Intent(ViewOddActivity.this, SearchActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        LogoutHelper logoutHelper = new LogoutHelper();
                        logoutHelper.signOut(ViewOddActivity.this);
                        finish();


                    } else {
                        // Each time the profile changes and the device still matches, this runs
                        // again, and loadCart replaces its listener.
                        loadCart(firebaseUser.getUid());
                        // The owner sees no pay button; the click handler below also refuses, for
                        // the case where it is reached anyway.
                        if (firebaseUser.getUid().equals(sale.getSellerId())) {

                            payBtn.setVisibility(View.INVISIBLE);

                        }
                        // Rebound on each profile change; setOnClickListener replaces the previous
                        // handler.
                        payBtn.setOnClickListener(v -> {
                            if (!firebaseUser.getUid().equals(sale.getSellerId())) {

                                addToCart(firebaseUser.getUid(), sale);

                            } else {
                                showToast("You own this media");
                            }
                        });

                        // Same ownership rule as the pay button, but through orderMedia.
                        trailerBtn.setOnClickListener(v -> {
                            if (!firebaseUser.getUid().equals(sale.getSellerId())) {

                                orderMedia(firebaseUser.getUid(), sale);

                            } else {
                                showToast("You own this media");
                            }
                        });

                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Fills the cart dialog from a live listener. The dialog is dismissed whenever the cart
     * becomes empty, including after items are removed through the adapter. This listener stays
     * registered after the dialog closes, until the dialog opens again or the screen is destroyed.
     */
    private void loadCartItems(String uid,FirebaseUser user, RecyclerView recycler, TextView amount_text, TextView itemCount, AlertDialog alertDialog) {
        // A new list per dialog, captured by the listener below and shared with the adapter.
        ArrayList<Cart> cartArrayList = new ArrayList<>();

        DatabaseReference cartDb = FirebaseDatabase.getInstance().getReference("Cart").child(uid);
        // Only one cart-items listener exists at a time; opening the dialog again detaches the one
        // bound to the previous dialog.
        if (cartItemsListener != null) cartDb.removeEventListener(cartItemsListener);
        cartItemsListener = cartDb.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Cleared and re-summed on each change, so totals reflect only the current cart
                // contents.
                cartArrayList.clear();
                cartPrice = 0;
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Cart models = snapshot.getValue(Cart.class);

                        cartArrayList.add(models);
                        cartPrice = cartPrice + Integer.parseInt(Objects.requireNonNull(models).getMediaAmount());

                    }
                    amount_text.setText("KES " + cartPrice);
                    itemCount.setText(cartArrayList.size()+" items");
                    // A new adapter is created on each change, with the signed-in user passed in.
                    CartAdapter adapterProducts =new CartAdapter(cartArrayList,ViewOddActivity.this,user);
                       recycler.setAdapter(adapterProducts);
                } else{
                    // An empty cart closes the dialog and resets its labels.
                    alertDialog.dismiss();
                    amount_text.setText("KES 0.00");
                    itemCount.setText("0");


                }
                if(cartArrayList.size()==0){
                    alertDialog.dismiss();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }
    /**
     * Long toast on this activity's context, used for ownership and complaint messages.
     */
    final void showToast(String message) {
        Toast.makeText(ViewOddActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Detaches the persistent listeners by their stored handles. The switch and cart handles are
     * only set after switchOff ran with a non-null user, so getUid is not called on a null user
     * here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (followListener != null) {
            FirebaseDatabase.getInstance().getReference("Community").removeEventListener(followListener);
        }
        if (switchListener != null) {
            FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid()).removeEventListener(switchListener);
        }
        if (cartListener != null) {
            FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).removeEventListener(cartListener);
        }
        if (cartItemsListener != null) {
            FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).removeEventListener(cartItemsListener);
        }
    }

    /**
     * A loaded interstitial is shown, and finish is called straight away without waiting for the
     * ad to close; with no ad loaded, the screen simply finishes.
     */
    @Override
    public void onBackPressed() {
        //Display interstitial ad
        if (mInterstitialAd != null) {
            mInterstitialAd.show(ViewOddActivity.this);
        }
        finish();
    }
}
