/*
 * Shows one seller's public profile, chosen by the "sellerId" intent extra, using data read from
 * Firebase Realtime Database: details, sales count, review statistics, reputation tier, follow
 * counts and listed uploads. The loads run as a chain of callbacks: loadSeller, then loadSales,
 * then loadSellerReviews, then loadSorts, which starts loadUploads and loadFollowers. Each step
 * starts only after the previous snapshot has arrived, and the chain depends on this order. Fields
 * such as sales and the follow counters are written by one callback and read by later ones. A
 * signed-in viewer is also watched by a device check that signs them out when their profile
 * records another device. Ads are loaded for a banner and for an interstitial shown on back press.
 */
package com.dorlalin.bio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.ReviewsAdapter;
import com.dorlalin.bio.adapter.SearchAdapter;
import com.dorlalin.bio.chat_single_user.MessagesActivitySingleUser;
import com.dorlalin.bio.model.Follow;
import com.dorlalin.bio.model.MediaDownload;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.model.Review;
import com.taufiqrahman.reviewratings.BarLabels;
import com.taufiqrahman.reviewratings.RatingReviews;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Holds the views, the counters filled by the database callbacks, and the list that backs the
 * uploads adapter.
 */
public class SellerProfileActivity extends AppCompatActivity {
    TextView lastItem, followtxt, docSellerName, soldDocs, averageTextView, countTextView, reputationLevel;
    RatingBar ratingBar;
    ImageView profile_image;
    TextView accountAge, schoolname, courseName, followersTotal, followingTotal;
    RecyclerView reviewsRec;
    CardView follow, message;
    /**
     * Paid sales of this seller, reversed after loading so that index 0 is the latest download.
     */
    ArrayList<MediaDownload> mediaDownloadArrayList;
    /**
     * Push key of the viewer's follow record for this seller, or "no" when there is none; the
     * unfollow click deletes the child with this key.
     */
    String key;
    ArrayList<Review> reviewArrayList;
    /**
     * Stays null until the interstitial finishes loading, and is set back to null if loading
     * fails; onBackPressed checks it before showing.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Count of paid sales, written by loadSales and read by loadSellerReviews for the reputation
     * score, which is why sales are loaded before reviews.
     */
    int sales = 0;
    FirebaseUser firebaseUser;
    RatingReviews ratingReviews;
    int allRaters;
    int[] raters;
    /**
     * Per-star counts of reviews whose rating is exactly a whole number, reset on each review
     * load.
     */
    int all5Star;
    int all4Star;
    int all3Star;
    int all2Star;
    int all1Star;
     /**
      * Sum of all this seller's ratings; divided by allRaters for the average and added to sales
      * for the reputation score.
      */
     double numStars;
     SearchView searchView;
    Spinner docSpinner;
    RecyclerView recyclerView;
    /**
     * Field the uploads are ordered by at first and whenever the spinner shows a label with no
     * mapping of its own.
     */
    String categoryName = "mediaUploadDate";
    SearchAdapter adapter;
    /**
     * A single list reused by every uploads load and handed to each new SearchAdapter, so each
     * load clears it before refilling.
     */
    ArrayList<MediaSale> uploadsArrayList;
    /**
     * Whether the signed-in viewer already follows this seller; decides if the follow card follows
     * or unfollows.
     */
    boolean follower = false;
    /**
     * Follower and following totals of the seller, recounted from zero on each Community snapshot.
     */
    int followers =0;
    int followings = 0;
    /**
     * Finds the views, sets a horizontal layout for uploads and a vertical one for reviews, starts
     * the load chain, wires the message card and requests the ads.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_profile);

        docSellerName = findViewById(R.id.username);
        soldDocs = findViewById(R.id.docSold);
        accountAge = findViewById(R.id.period);
        followtxt = findViewById(R.id.followtxt);
        countTextView = findViewById(R.id.countTextView);
        averageTextView = findViewById(R.id.averageTextView);
        ratingBar = findViewById(R.id.ratingBar);
        profile_image = findViewById(R.id.profile);

        schoolname = findViewById(R.id.schoolname);
        courseName = findViewById(R.id.courseName);

        searchView = findViewById(R.id.search);
        docSpinner = findViewById(R.id.docSpinner);

        //profile uploads
        recyclerView = findViewById(R.id.uploads_rec);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager1=new LinearLayoutManager(SellerProfileActivity.this);
        linearLayoutManager1.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager1);

        lastItem = findViewById(R.id.lastItem);

        reputationLevel = findViewById(R.id.reputationLevel);
        followersTotal = findViewById(R.id.followersTotal);
        followingTotal = findViewById(R.id.followingTotal);

        follow= findViewById(R.id.follow);
        message = findViewById(R.id.message);
        ratingReviews = findViewById(R.id.ratingGraph);

        uploadsArrayList = new ArrayList<>();

        //load seller details
         String sellerId = getIntent().getStringExtra("sellerId");
        // Only the first load is started here; every later load is started from the callback of
        // the one before it.
        loadSeller(sellerId);

        // Null means the viewer is signed out; the device check, follow card and message card all
        // branch on this.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        reviewsRec = findViewById(R.id.reviewsRec);
        reviewsRec.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(SellerProfileActivity.this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        reviewsRec.setLayoutManager(linearLayoutManager);

        //if logged in, sign out when the account is used on another device
        if (firebaseUser!=null){
            // The check listens for as long as the screen lives, so a login recorded later on
            // another device also ends this session.
            switchOff(firebaseUser);
        }

        // Messaging oneself is refused with a snackbar; a signed-out viewer is sent to the login
        // screen and this screen is closed.
        message.setOnClickListener(v -> {
            if (firebaseUser !=null){
               if (firebaseUser.getUid().equals(getIntent().getStringExtra("sellerId"))){
                   Snackbar.make(message, "Sorry can't send message to yourself",Snackbar.LENGTH_SHORT).show();
               }else {
                   Intent intent = new Intent(SellerProfileActivity.this, MessagesActivitySingleUser.class);
                   intent.putExtra("userId",getIntent().getStringExtra("sellerId"));
                   startActivity(intent);
               }
            }else {
                startActivity(new Intent(SellerProfileActivity.this, ActivityLogin.class));
                finish();
            }
        });


        //ADS
        AdView mAdView = findViewById(R.id.adView);
        // Request for the banner at the bottom of the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        AdRequest adRequest1 = new AdRequest.Builder().build();

        // The interstitial loads in the background; only a successful load sets mInterstitialAd,
        // which onBackPressed then shows.
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest1, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });
    }

    //on device change
    private void switchOff(FirebaseUser firebaseUser) {

        // Listens on the viewer's own profile record, not the seller's.
        DatabaseReference switcher = FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid());

        // This device's id, compared with the loggedDevice value stored in the profile.
        @SuppressLint("HardwareIds") final String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A persistent listener: it fires once now and again whenever the profile changes.
        switcher.addValueEventListener(new ValueEventListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    Profile profile = snapshot.getValue(Profile.class);
                    Objects.requireNonNull(profile);
                    // On any mismatch the task is cleared, SearchActivity is opened, the user is
                    // signed out through LogoutHelper and this screen is closed.
                    if (!profile.getLoggedDevice().equals(android_id)){
                        Intent intent = new Intent(SellerProfileActivity.this,SearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        new LogoutHelper().signOut(SellerProfileActivity.this);
                        finish();
                    }
                }
            }

            // Read errors are ignored, so the session simply stays as it is.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Fills the follower and following totals and sets what the follow card does, in three cases:
     * another signed-in user, the seller viewing their own profile, and a signed-out viewer.
     */
    private void loadFollowers() {

        if (firebaseUser != null){
            if (!firebaseUser.getUid().equals(getIntent().getStringExtra("sellerId"))){
                DatabaseReference followRef= FirebaseDatabase.getInstance().getReference("Community");
                // A persistent listener on the whole Community node, so after a follow is pushed
                // or removed the counts and the card are rebuilt from the new snapshot.
                followRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Reset before each pass, since the callback runs again on every change
                        // under Community.
                        follower = false;
                        key = "no";
                        followings=0;
                        followers=0;
                        if (snapshot.exists()){
                            // Each Follow record links a followerId to a followedId; one pass
                            // counts both directions for the seller and looks for a record from
                            // the viewer to the seller. Example: records A→S, S→B and V→S, with
                            // seller S and viewer V, give followers 2, followings 1, follower true
                            // and the key of the V→S record.
                            for (DataSnapshot dataSnapshot:snapshot.getChildren()){
                                Follow following = dataSnapshot.getValue(Follow.class);
                                Objects.requireNonNull(following);
                                if (following.getFollowedId().equals(getIntent().getStringExtra("sellerId"))){
                                    followers++;
                                }
                                Objects.requireNonNull(following);
                                if (following.getFollowerId().equals(getIntent().getStringExtra("sellerId"))){
                                    followings++;
                                }
                                Objects.requireNonNull(following);
                                if (following.getFollowerId().equals(firebaseUser.getUid()) && getIntent().getStringExtra("sellerId").equals(following.getFollowedId())){
                                    follower = true;
                                    // If several records match, the last one in the snapshot
                                    // supplies the key.
                                    key = dataSnapshot.getKey();
                                }
                            }
                            followersTotal.setText(""+followers);
                            followingTotal.setText(""+followings);
                            if (follower){
                                followtxt.setText("Unfollow");
                                follow.setCardBackgroundColor(Color.parseColor("#85E4F3"));
                                // Unfollow deletes only the record found in this pass; the
                                // listener then fires again and rebuilds the counts and the card.
                                follow.setOnClickListener(v -> followRef.child(key).removeValue(new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                        followtxt.setText("Follow");
                                    }
                                }));
                            }else {
                                follow.setCardBackgroundColor(Color.parseColor("#75C2F1"));
                                followtxt.setText("Follow");
                                // Following pushes a new record under a generated key, with
                                // followDate as the current time in epoch milliseconds stored as
                                // text.
                                follow.setOnClickListener(v -> {
                                    HashMap<String, Object> followers = new HashMap<>();
                                    followers.put("followerId", firebaseUser.getUid());
                                    followers.put("followedId", getIntent().getStringExtra("sellerId"));
                                    followers.put("followDate", String.valueOf(new Date().getTime()));

                                    followRef.push().setValue(followers);

                                });
                            }
                        }else {
                            // With no Community data at all, the totals keep their current text
                            // and the card only offers to follow.
                            follow.setCardBackgroundColor(Color.parseColor("#75C2F1"));
                            follow.setOnClickListener(v -> {
                                HashMap<String, Object> followers = new HashMap<>();
                                followers.put("followerId", firebaseUser.getUid());
                                followers.put("followedId", getIntent().getStringExtra("sellerId"));
                                followers.put("followDate", String.valueOf(new Date().getTime()));

                                followRef.push().setValue(followers);

                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }else {
                //same user
                DatabaseReference followRef= FirebaseDatabase.getInstance().getReference("Community");
                // Same counting for the seller's own profile, without looking for a follow record
                // from the viewer.
                followRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        follower = false;
                        key = "no";
                        followings=0;
                        followers=0;
                        if (snapshot.exists()){
                            for (DataSnapshot dataSnapshot:snapshot.getChildren()){
                                Follow following = dataSnapshot.getValue(Follow.class);
                                Objects.requireNonNull(following);
                                if (following.getFollowedId().equals(getIntent().getStringExtra("sellerId"))){
                                    followers++;
                                }
                                Objects.requireNonNull(following);
                                if (following.getFollowerId().equals(getIntent().getStringExtra("sellerId"))){
                                    followings++;
                                }
                            }
                            followersTotal.setText(""+followers);
                            followingTotal.setText(""+followings);
                        }else {
                            follow.setCardBackgroundColor(Color.parseColor("#EF6C00"));
                            follow.setOnClickListener(v -> {
                                HashMap<String, Object> followers = new HashMap<>();
                                followers.put("followerId", firebaseUser.getUid());
                                followers.put("followedId", getIntent().getStringExtra("sellerId"));
                                followers.put("followDate", String.valueOf(new Date().getTime()));

                                followRef.push().setValue(followers);

                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                // Set as soon as this branch runs, so tapping the seller's own follow card shows a
                // toast.
                follow.setOnClickListener(v -> showToast("You cannot follow yourself"));
            }
        }else {
            // Following requires login, so for a signed-out viewer the card opens the login screen
            // and closes this one.
            follow.setOnClickListener(v -> {
                startActivity(new Intent(SellerProfileActivity.this, ActivityLogin.class));
                finish();
            });
        }
    }

    /**
     * Loads the uploads in the default order, maps each spinner label to a field to order by, then
     * starts the follow data as the last link of the chain.
     */
    private void loadSorts() {

        // Labels come from the docSort array and are looked up by spinner position, so the spinner
        // must show this same array in the same order.
        final String[] string_search = getResources().getStringArray(R.array.docSort);
        loadUploads(getIntent().getStringExtra("sellerId"),categoryName);
        docSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each label picks a field; loadUploads shows the largest values first, while the
                // lowest-price label uses loadUploadsReverse for smallest first. Any other label
                // falls back to categoryName.
                if ("Best Sold".equals(string_search[position])) {
                    loadUploads(getIntent().getStringExtra("sellerId"),"mediaDownloads");
                }else if("Rating".equals(string_search[position])) {
                    loadUploads(getIntent().getStringExtra("sellerId"),"mediaRating");

                }else if("Price (Highest to lowest)".equals(string_search[position])) {
                    loadUploads(getIntent().getStringExtra("sellerId"),"mediaPrice");

                }else if("Views".equals(string_search[position])) {
                    loadUploads(getIntent().getStringExtra("sellerId"),"mediaViews");

                }else if("Price (Lowest to highest)".equals(string_search[position])) {
                    loadUploadsReverse(getIntent().getStringExtra("sellerId"),"mediaPrice");

                }
                else {
                    loadUploads(getIntent().getStringExtra("sellerId"),categoryName);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        loadFollowers();
    }

    /**
     * Reads every review, keeps this seller's, and derives the list, the star bars, the average,
     * the count and the reputation tier, then continues the chain.
     */
    private void loadSellerReviews(String usrId) {

        reviewArrayList = new ArrayList<>();

        DatabaseReference userReviews = FirebaseDatabase.getInstance().getReference("MediaReviews");
        // A one-time read ordered by reviewDate; reversing the kept reviews later puts the newest
        // first.
        userReviews.orderByChild("reviewDate").addListenerForSingleValueEvent(new ValueEventListener() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Counters are fields, so they are reset before counting.
                reviewArrayList.clear();
                allRaters=0;
                all5Star=0;
                all4Star=0;
                all3Star=0;
                all2Star=0;
                all1Star=0;
                numStars=0;
                for (DataSnapshot shot: snapshot.getChildren()){
                    Review review = shot.getValue(Review.class);
                    Objects.requireNonNull(review);
                    if (review.getSellerId().equals(usrId)){

                        reviewArrayList.add(review);
                        allRaters++;
                        // Ratings are stored as text and must parse as a double. Any value adds to
                        // the sum, but only the exact texts "5.0" to "1.0" count towards a bar.
                        numStars = numStars+Double.parseDouble(review.getRating());
                        if (review.getRating().equals("5.0")){
                            all5Star++;
                        }
                        if (review.getRating().equals("4.0")){
                            all4Star++;
                        }
                        if (review.getRating().equals("3.0")){
                            all3Star++;
                        }
                        if (review.getRating().equals("2.0")){
                            all2Star++;
                        }
                        if (review.getRating().equals("1.0")){
                            all1Star++;
                        }
                    }
                }
                Collections.reverse(reviewArrayList);

                //set rv
                ReviewsAdapter reviewsAdapter = new ReviewsAdapter(reviewArrayList,SellerProfileActivity.this);
                reviewsRec.setAdapter(reviewsAdapter);

                // Five colour pairs, one for each entry of plotPointers.
                Pair<Integer,Integer>[] colors = new Pair[]{
                        new Pair<>(Color.parseColor("#85E4F3"), Color.parseColor("#85E4F3")),
                        new Pair<>(Color.parseColor("#85E4F3"), Color.parseColor("#85E4F3")),
                        new Pair<>(Color.parseColor("#85E4F3"), Color.parseColor("#85E4F3")),
                        new Pair<>(Color.parseColor("#85E4F3"), Color.parseColor("#85E4F3")),
                        new Pair<>(Color.parseColor("#85E4F3"), Color.parseColor("#85E4F3"))
                };

                // Bars are drawn only when there is at least one rater, which keeps the divisions
                // below away from zero.
                if (allRaters!=0){
                    // Integer percentages of all raters, rounded down: 3 reviews with two 5.0 and
                    // one 4.0 give 66 and 33, so the bars can total less than 100.
                    int a = (all5Star*100)/allRaters ;
                    int b = (all4Star*100)/allRaters;
                    int c = (all3Star*100)/allRaters;
                    int d = (all2Star*100)/allRaters;
                    int e = (all1Star*100)/allRaters;
                    int[] plotPointers = {a,b,c,d,e};

                    ratingReviews.createRatingBars(100, BarLabels.STYPE2, colors, plotPointers);
                }
                // Example: ratings 5.0, 4.0 and 4.0 give 13 / 3 = 4.333, shown as "4.3" by the
                // "#.#" pattern; with no reviews the average is 0.
                double aveStars = allRaters != 0 ? numStars/allRaters : 0;
                String average = new DecimalFormat("#.#").format(aveStars);
                averageTextView.setText(average);
                countTextView.setText(""+allRaters);
                ratingBar.setRating((float) aveStars);

                // Reputation score is the star sum truncated to an int plus paid sales; 13 stars
                // and 20 sales give 33, which is Bronze. Tiers are 31–100 Bronze, 101–999 Silver
                // and above 1000 Gold; any other score is shown as the bare number.
                int aveLevel = (int) numStars + sales;
                if (aveLevel<=100&&aveLevel>30){
                    reputationLevel.setText("Bronze");
                }else if (aveLevel<1000&&aveLevel>100){
                    reputationLevel.setText("Silver");

                }else if (aveLevel>1000){
                    reputationLevel.setText("Gold");

                }else {
                    reputationLevel.setText(""+aveLevel);
                }

                // Uploads and follow data start only after the reviews, as the next link of the
                // chain.
                loadSorts();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Shows this seller's available uploads ordered by the given field, largest first, and binds
     * the search box to the new adapter.
     */
    private void loadUploads(String sellerId, String category) {

        DatabaseReference mediaReference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        // A persistent listener, so any change under MediaList clears and rebuilds the list and
        // creates a new adapter.
        mediaReference.orderByChild(category).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                uploadsArrayList.clear();

                if (snapshot.exists()){
                    for (DataSnapshot dataSnapshot1 :snapshot.getChildren()){
                        MediaSale model = dataSnapshot1.getValue(MediaSale.class);
                        Objects.requireNonNull(model);
                        // Only records with this sellerId and a status of exactly "Available" are
                        // kept.
                        if (model.getSellerId().equals(sellerId) && model.getMediaStatus().equals("Available")){
                            uploadsArrayList.add(model);
                        }
                    }

                    // mediaPrice is stored as text, which orderByChild orders as text, so the
                    // list is ordered by the price's number instead.
                    if (category.equals("mediaPrice")) {
                        // Prices must be whole-number text or parseInt throws. Example: "9", "10"
                        // and "5" sort to 5, 9, 10.
                        Collections.sort(uploadsArrayList, (a, b) -> Integer.compare(Integer.parseInt(a.getMediaPrice()), Integer.parseInt(b.getMediaPrice())));
                    }
                    // Reversing the ascending order puts the largest value first, so the prices
                    // above become 10, 9, 5; for mediaUploadDate the greatest value is shown
                    // first.
                    Collections.reverse(uploadsArrayList);
                    adapter = new SearchAdapter(SellerProfileActivity.this, uploadsArrayList,firebaseUser);
                    recyclerView.setAdapter(adapter);

                    // The listener is set again on every rebuild so that typing filters the
                    // adapter currently shown.
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            if (adapter !=null){
                                adapter.getFilter().filter(newText);
                            }
                            return false;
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
     * Works like loadUploads but skips the reverse, so the list stays ascending; for prices 9, 10
     * and 5 it shows 5, 9, 10.
     */
    private void loadUploadsReverse(String sellerId, String category) {

        DatabaseReference mediaReference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        mediaReference.orderByChild(category).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                uploadsArrayList.clear();

                if (snapshot.exists()){
                    for (DataSnapshot dataSnapshot1 :snapshot.getChildren()){
                        MediaSale model = dataSnapshot1.getValue(MediaSale.class);
                        Objects.requireNonNull(model);
                        if (model.getSellerId().equals(sellerId) && model.getMediaStatus().equals("Available")){
                            uploadsArrayList.add(model);
                        }
                    }
                    if (category.equals("mediaPrice")) {
                        Collections.sort(uploadsArrayList, (a, b) -> Integer.compare(Integer.parseInt(a.getMediaPrice()), Integer.parseInt(b.getMediaPrice())));
                    }

                    adapter = new SearchAdapter(SellerProfileActivity.this, uploadsArrayList,firebaseUser);
                    recyclerView.setAdapter(adapter);

                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            if (adapter !=null){
                                adapter.getFilter().filter(newText);
                            }
                            return false;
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
     * Reads the seller profile once. A "Cancelled" account gets the not-found dialog; any other
     * status fills the header and continues with loadSales. If the profile does not exist, nothing
     * is shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void loadSeller(String sellerId) {

        DatabaseReference profileReader = FirebaseDatabase.getInstance().getReference("profiles")
                .child(sellerId);
        profileReader.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    Profile profile = snapshot.getValue(Profile.class);
                    Objects.requireNonNull(profile);
                    if (!profile.getUserActive().equals("Cancelled")){
                        //userActive
                        docSellerName.setText(profile.getUserName());
                        Glide.with(SellerProfileActivity.this)
                                .load(profile.getUserPhoto())
                                .into(profile_image);

                        schoolname.setText(profile.getUserInstitution());
                        courseName.setText(profile.getUserLocation());


                        // Account age is now minus regDate, both in epoch milliseconds; regDate
                        // must be numeric text.
                        String nowTime= new Date().getTime()+"";
                        long t = Long.parseLong(nowTime)-Long.parseLong(profile.getRegDate());
                        // Uses the largest unit that stays below its limit: seconds under 60,
                        // minutes under 60, hours under 24, days under 30. Example: t = 90,000 ms
                        // is 90 seconds, so the text is "Member since 1 minutes".
                        if (TimeUnit.SECONDS.convert(t, TimeUnit.MILLISECONDS) <60){
                            accountAge.setText("Member since "+TimeUnit.SECONDS.convert(t, TimeUnit.MILLISECONDS) +" seconds");
                        }else     if (TimeUnit.MINUTES.convert(t, TimeUnit.MILLISECONDS) <60){
                            accountAge.setText("Member since "+TimeUnit.MINUTES.convert(t, TimeUnit.MILLISECONDS) +" minutes");

                        }else if (TimeUnit.HOURS.convert(t,TimeUnit.MILLISECONDS) < 24){
                            accountAge.setText("Member since "+TimeUnit.HOURS.convert(t,TimeUnit.MILLISECONDS) +" hours");

                        }else if (TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS) < 30){
                            // 0 or 1 days use "day"; more days use "days".
                            if (TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS)>1){
                                accountAge.setText("Member since "+TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS) +" days");

                            }else {
                                accountAge.setText("Member since "+TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS) +" day");

                            }


                        }else if (TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS) > 30 && TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS) < 365){
                            // Months are days / 30 rounded down, so 45 days gives 1 month.
                            accountAge.setText("Member "+TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS)/30 +" months");

                        }else if (TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS) > 365){
                            // Years are days / 365 rounded down, so 800 days gives 2 years.
                            accountAge.setText("Member "+TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS)/365 +" years");

                        }else {
                            accountAge.setText("Member "+TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS)/30 +" days");

                        }

                        // Sales are counted before reviews because the reputation score needs
                        // them; loadSales continues the chain.
                        loadSales(sellerId);
                    }else {
                        showDialogK();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Shows a notice that cannot be cancelled, with the cancel button hidden so that OK is the
     * only action; OK closes the dialog and this screen.
     */
    private void showDialogK() {
        View view = LayoutInflater.from(this).inflate(R.layout.terminated,null);

        TextView messageText = view.findViewById(R.id.messageText);
        CardView cancelButton = view.findViewById(R.id.cancelButton);

        CardView okButton = view.findViewById(R.id.okButton);

        // This is the okText view, relabelled "Okay".
        TextView cancelText = view.findViewById(R.id.okText);

        messageText.setText("The page you're looking for cannot be found. We've instructed the Biology App assistant to go " +
                "search for it straight away. Hopefully, he'll come up with something good.");

        cancelButton.setVisibility(View.GONE);
        cancelText.setText("Okay");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setView(view);

        final AlertDialog dialog = builder.create();

        // Any exception from show is swallowed, and the screen then stays open without the dialog.
        try {
            dialog.show();
        }catch (Exception e){

        }

        okButton.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
    }

    /**
     * Counts this seller's paid downloads, shows the count and how long ago the latest sale was,
     * then continues to the reviews.
     */
    public void loadSales(String seller) {

        mediaDownloadArrayList = new ArrayList<>();

        DatabaseReference download = FirebaseDatabase.getInstance().getReference("Payments").child("MediaSales");
        // A one-time read ordered by downloadDate, oldest first; reversing the kept sales makes
        // index 0 the latest.
        download.orderByChild("downloadDate").addListenerForSingleValueEvent(new ValueEventListener() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // sales is a shared field, so it is reset before counting.
                sales = 0;
                if(snapshot.exists()){

                    for (DataSnapshot shot: snapshot.getChildren()){
                        MediaDownload payment =shot.getValue(MediaDownload.class);
                        Objects.requireNonNull(payment);
                        // Only records for this seller with paid equal to "Yes" count.
                        if (payment.getSellerId().equals(seller)&& payment.getPaid().equals("Yes")){
                            sales++;
                            mediaDownloadArrayList.add(payment);
                        }
                    }

                    Collections.reverse(mediaDownloadArrayList);
                    // The last-sold line appears only when MediaSales has data; if none of that
                    // data is this seller's, it reads "No sold items".
                    lastItem.setVisibility(View.VISIBLE);
                    if (mediaDownloadArrayList.size()>=1){
                        String nowTime= new Date().getTime()+"";
                        // Same unit ladder as the account age: a sale 3 hours ago is 10,800,000
                        // ms, which is 180 minutes, so the text is "3 hours ago".
                        long t = Long.parseLong(nowTime)-Long.parseLong(mediaDownloadArrayList.get(0).getDownloadDate());
                        if (TimeUnit.SECONDS.convert(t, TimeUnit.MILLISECONDS) <60){
                            lastItem.setText("Last item sold: "+TimeUnit.SECONDS.convert(t, TimeUnit.MILLISECONDS) +" seconds ago ");
                        }else     if (TimeUnit.MINUTES.convert(t, TimeUnit.MILLISECONDS) <60){
                            lastItem.setText("Last item sold: "+TimeUnit.MINUTES.convert(t, TimeUnit.MILLISECONDS) +" minutes ago");

                        }else if (TimeUnit.HOURS.convert(t,TimeUnit.MILLISECONDS) < 24){
                            lastItem.setText("Last item sold: "+TimeUnit.HOURS.convert(t,TimeUnit.MILLISECONDS) +" hours ago");

                        }else if (TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS) < 30){
                            if (TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS)>1){
                                lastItem.setText("Last item sold: "+TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS) +" Days ago");

                            }else {
                                lastItem.setText("Last item sold: "+TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS) +" day ago");

                            }


                        }else if (TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS) > 30 && TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS) < 365){
                            lastItem.setText("Last item sold: "+TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS)/30 +" months ago");

                        }else if (TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS) > 365){
                            lastItem.setText("Last item sold: "+TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS)/365 +" years ago");

                        }else {
                            lastItem.setText("Last item sold: "+TimeUnit.DAYS.convert(t,TimeUnit.MILLISECONDS)/30 +" days ago");

                        }
                    }else {
                        lastItem.setText("No sold items");
                    }

                    soldDocs.setText(sales+"");
                }else {
                    // With an empty MediaSales node the count shows 0 and the last-sold line stays
                    // hidden.
                    soldDocs.setText("0");
                }

                // Runs whether or not any sales exist, so the reviews always load next.
                loadSellerReviews(seller);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Fills only the reviews list, newest first, without the star statistics and without
     * continuing the chain.
     */
    private void loadMediaReviews(String usrId) {

        reviewArrayList = new ArrayList<>();

        DatabaseReference userReviews = FirebaseDatabase.getInstance().getReference("MediaReviews");
        userReviews.orderByChild("reviewDate").addListenerForSingleValueEvent(new ValueEventListener() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                reviewArrayList.clear();
                for (DataSnapshot shot: snapshot.getChildren()){
                    Review review = shot.getValue(Review.class);
                    Objects.requireNonNull(review);
                    if (review.getSellerId().equals(usrId)){

                        reviewArrayList.add(review);
                    }
                }

                Collections.reverse(reviewArrayList);

                //set rv
                ReviewsAdapter reviewsAdapter = new ReviewsAdapter(reviewArrayList,SellerProfileActivity.this);
                reviewsRec.setAdapter(reviewsAdapter);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Long toast used for the message on the seller's own follow card.
     */
    private void showToast(String s) {

        Toast.makeText(this,s,Toast.LENGTH_LONG).show();
    }
    /**
     * Shows the interstitial first if one has loaded; the default back handling runs in every
     * case.
     */
    @Override
    public void onBackPressed() {

        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        }
        super.onBackPressed();
    }
}
