/*
 * Shows the outcome of one contest: a header with image, subject and start and end time, the
 * contest questions through ResultsAdapter, and a top-three podium. onCreate reads the contest's
 * extras, starts a live read of the questions and attaches a live listener on
 * KeyFeatures/ContestResults. Only while that value reads "ON" does getWinners listen to the
 * results sorted by MARKS and start three profile reads that fill the podium. Listener fields are
 * kept so onDestroy can detach them, and an interstitial ad loaded in onCreate is shown on back
 * press if it has arrived.
 */
package com.dorlalin.bio.quiz.contests;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.SellerProfileActivity;
import com.dorlalin.bio.quiz.contests.adapters.ResultsAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

public class ContestResultsActivity extends AppCompatActivity {

    FirebaseUser user;
    DatabaseReference mDatabase;
    String subject, contestId;
    /**
     * Refilled on each winners snapshot in descending mark order, so index 0 is first place.
     */
    ArrayList<ContestResult> contestResultArrayList;
    ArrayList<ContestQuestions> contestQuestionsArrayList;
    RecyclerView questionsRecycler;
    LinearLayoutManager layoutManager;
    ResultsAdapter resultsAdapter;
    String contestTime, contestDescription, description, contestImg;
    String userName, userName2, userName3, photoUrl, photoUrl2, photoUrl3, winnerId1, winnerId2, winnerId3, winnerMark1, winnerMark2, winnerMark3;
    ImageView profile1, profile2, profile3, imageView;
    TextView nameView1, nameView2, nameView3, descriptionT, titleT, timeStart, timeEnd;
    Button winnerButton1, winnerButton2, winnerButton3, showAllButton;
    /**
     * Stays null until the ad finishes loading and is reset to null if loading fails, which is why
     * onBackPressed checks it first.
     */
    InterstitialAd mInterstitialAd;
    ProgressBar progressBar;
    NestedScrollView nestedScrollView;
    /**
     * Each live listener is stored next to the reference or query it was added to, because
     * onDestroy must remove it from that same location.
     */
    ValueEventListener keyFeaturesListener, winnersListener, quizListener;
    Query winnersQuery;
    DatabaseReference quizRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest_results);

        showAllButton = findViewById(R.id.btnAll);
        nestedScrollView = findViewById(R.id.hostNest);
        // Content stays hidden behind the progress bar until KeyFeatures answers, either through a
        // winners snapshot or because the flag is off.
        nestedScrollView.setVisibility(View.INVISIBLE);

        progressBar = findViewById(R.id.progressBar);
        imageView = findViewById(R.id.contestImage);
        questionsRecycler = findViewById(R.id.questionsRecycler);

        profile1 = findViewById(R.id.profile_number1);
        profile2 = findViewById(R.id.profile_number2);
        profile3 = findViewById(R.id.profile_number3);

        nameView1 = findViewById(R.id.profileName1);
        nameView2 = findViewById(R.id.profileName2);
        nameView3 = findViewById(R.id.profileName3);

        descriptionT = findViewById(R.id.contestDescription);
        titleT = findViewById(R.id.contestTitle);
        timeStart = findViewById(R.id.contestTime);
        timeEnd = findViewById(R.id.contestTimeEnd);
        winnerButton1 = findViewById(R.id.buttonWinner1);
        winnerButton2 = findViewById(R.id.buttonWinner2);
        winnerButton3 = findViewById(R.id.buttonWinner3);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        Intent intent = getIntent();

        contestResultArrayList = new ArrayList<>();
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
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

        questionsRecycler.setLayoutManager(layoutManager);
        questionsRecycler.setHasFixedSize(true);

        setTitle("Biology Contest results");

        // subject and contestId build every database path on this screen, and contestTime is
        // parsed as a number further down, so all three extras must be present.
        contestId = intent.getStringExtra("contestId");
        contestTime = intent.getStringExtra("contestTime");
        description = intent.getStringExtra("description");
        subject = intent.getStringExtra("subject");
        contestImg = intent.getStringExtra("contestImg");
        contestQuestionsArrayList = new ArrayList<>();
        // Runs only after subject and contestId are read from the intent, since the quiz path is
        // built from them.
        readContestQuiz();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // The image height is pinned to a fifth of the screen height: a 2000 px tall display gives
        // a 400 px image.
        imageView.setMaxHeight(height / 5);
        imageView.setMinimumHeight(height / 5);
        // If the image link fails to load, Glide shows the fallback drawable instead.
        Glide.with(this).load(contestImg).error(getResources().getDrawable(R.drawable.follow_button_dark_bg)).into(imageView);

        SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy HH:mm");
        // contestTime must be epoch milliseconds written as digits. A null or non-numeric extra
        // makes Long.parseLong throw, and onCreate fails.
        Date dateStart = new Date(Long.parseLong(contestTime));
        Calendar timeNow = Calendar.getInstance();
        timeNow.setTime(dateStart);
        // The end time shown is always the start plus two hours. A start at 10:00 shows an end at
        // 12:00, and Calendar rolls into the next day when the start is late in the evening.
        timeNow.add(Calendar.HOUR, 2);

        descriptionT.setText(description);
        titleT.setText((subject + " Contest"));
        timeStart.setText(("Start : " + sf.format(dateStart)));
        timeEnd.setText(("End : " + sf.format(timeNow.getTime())));

        int red = 123;
        int green = 123;
        int blue = 123;
        // Multiplying by grey 123,123,123 scales each colour channel to about 48 percent
        // (123/255), which darkens the header image.
        imageView.setColorFilter(Color.rgb(red, green, blue), PorterDuff.Mode.MULTIPLY);

        // Opens the full ranking for this contest, passing the same id, subject and time.
        showAllButton.setOnClickListener(v -> {

            Intent intent1 = new Intent(ContestResultsActivity.this, ContestantsResultsActivity.class);
            intent1.putExtra("contestTime", contestTime);
            intent1.putExtra("contestId", contestId);
            intent1.putExtra("subject", subject);
            startActivity(intent1);


        });

        // Called last, after all views are bound, because its callback reads showAllButton,
        // progressBar and the scroll view.
        readKeyFeatures();
    }

    private void readKeyFeatures() {
        // This listener stays attached while the screen is open, so flipping the value in the
        // database updates the screen live, and can start getWinners again each time it changes
        // to "ON".
        keyFeaturesListener = FirebaseDatabase.getInstance().getReference("KeyFeatures").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // requireNonNull throws if KeyFeatures has no ContestResults child, so that node
                // must exist. Any value other than the exact text ON counts as off.
                String contestResultAccess = Objects.requireNonNull(snapshot.child("ContestResults").getValue()).toString();

                if (Objects.requireNonNull(contestResultAccess).equals("ON")) {
                    // getWinners runs on every snapshot that reads ON, not only when the value
                    // changes, and each run replaces the previous winners listener.
                    getWinners();
                    showAllButton.setVisibility(View.VISIBLE);
                } else {
                    // When the value is off, the button hides and the screen is revealed without
                    // starting a new winners read.
                    showAllButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    nestedScrollView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Listens to this contest's results ordered by MARKS ascending. Each snapshot rebuilds the
     * list, flips it to descending order and, if there are at least three entries, fills the
     * podium from the first three.
     */
    void getWinners() {
        mDatabase = FirebaseDatabase.getInstance().getReference("Contests")
                .child("ContestResult").child(subject).child(contestId);

        Query query = mDatabase.orderByChild("MARKS");

        // Started again on each switch to "ON"; the winners listen once.
        if (winnersListener != null) winnersQuery.removeEventListener(winnersListener);
        // winnersQuery and winnersListener are always assigned together, so whenever the listener
        // is non-null, the query is the one it was added to.
        winnersQuery = query;
        // addValueEventListener fires again on every change under this contest's results, so new
        // or edited marks redraw the podium while the screen is open.
        winnersListener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // The first answer ends the loading state even when the contest has no results
                // yet.
                progressBar.setVisibility(View.GONE);
                nestedScrollView.setVisibility(View.VISIBLE);

                // The list is cleared first so each snapshot replaces its contents instead of
                // appending to them.
                contestResultArrayList.clear();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {

                    // Firebase maps each child to ContestResult through the empty constructor and
                    // the setters.
                    ContestResult contestResult = dataSnapshot.getValue(ContestResult.class);

                    contestResultArrayList.add(contestResult);
                }

                // Highest marks first
                Collections.reverse(contestResultArrayList);

                // The podium fills once there are three results. With fewer, the winner slots stay
                // empty.
                if (contestResultArrayList.size() >= 3) {

                    // Worked example: marks 4, 9 and 7 arrive sorted as 4, 7, 9 and are reversed
                    // to 9, 7, 4, so places 1 to 3 go to the 9, 7 and 4 scorers. The three profile
                    // reads run in parallel and may finish in any order, and each one writes only
                    // its own slot.
                    readUserName(contestResultArrayList.get(0).getUserID());
                    winnerButton1.setText("1");

                    readUserName1(contestResultArrayList.get(1).getUserID());
                    winnerButton2.setText("2");

                    readUserName2(contestResultArrayList.get(2).getUserID());
                    winnerButton3.setText("3");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Fills podium place 1 for userId. It wires the avatar to open that user's profile, then reads
     * profiles/<userId> once for the name and photo.
     */
    private void readUserName(final String userId) {
        final DatabaseReference reference;
        reference = FirebaseDatabase.getInstance().getReference("profiles").child(userId);

        // The click target is set before the read returns, so tapping works even if the profile
        // read fails. A later call for this place replaces it with the newer user.
        profile1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ContestResultsActivity.this, SellerProfileActivity.class);
                intent.putExtra("ProfileActivity.USER_ID_EXTRA_KEY", userId);
                intent.putExtra("userId", userId);
                intent.putExtra("sellerId", userId);

                startActivity(intent);

            }
        });

        // This is a single read, so later profile edits do not reach the podium until getWinners
        // fires again and calls this method anew.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Blank if the profile has no userName child.
                userName = Objects.toString(snapshot.child("userName").getValue(), "");
                nameView1.setText(userName);

                // getValue is only dereferenced when the child exists. A profile without userPhoto
                // leaves whatever image the slot already had.
                if (snapshot.child("userPhoto").exists()) {

                    photoUrl = snapshot.child("userPhoto").getValue().toString();
                    // Glide errors thrown while the load is being started, such as a callback
                    // arriving after the activity is gone, are logged instead of crashing the app.
                    try {
                        Glide.with(ContestResultsActivity.this)
                                .load(photoUrl)
                                .into(profile1);
                    } catch (Exception e) {
                        Log.e("ActivityMessage", e.getLocalizedMessage());
                    }

                } else {
                    photoUrl = "dataSnapshot.child_getValue().toString();";
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Shows the image at url in a dialog sized to three quarters of the screen width and half its
     * height. A 1080 by 2000 px display gives 810 by 1000 px, and Close cancels the dialog.
     */
    public void showCheckoutDialog(String url) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        ImageView imageView = new ImageView(this);
        imageView.setMaxHeight(height / 2);
        imageView.setMaxWidth(width * 3 / 4);
        imageView.setMinimumHeight(height / 2);
        imageView.setMinimumWidth(width * 3 / 4);
        Glide.with(this).load(url).into(imageView);

        builder.setView(imageView);
        builder.setNegativeButton("Close", (dialog, id) -> dialog.cancel());

        builder.show();
    }

    /**
     * Does the same for place 2 as readUserName does for place 1, writing profile2, nameView2,
     * userName2 and photoUrl2.
     */
    private void readUserName1(final String userId) {
        final DatabaseReference reference;
        reference = FirebaseDatabase.getInstance().getReference("profiles").child(userId);

        profile2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ContestResultsActivity.this, SellerProfileActivity.class);
                intent.putExtra("ProfileActivity.USER_ID_EXTRA_KEY", userId);
                intent.putExtra("userId", userId);
                intent.putExtra("sellerId", userId);

                startActivity(intent);

            }
        });

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // A missing userName gives an empty label rather than the text "null".
                userName2 = Objects.toString(snapshot.child("userName").getValue(), "");
                nameView2.setText(userName2);

                if (snapshot.child("userPhoto").exists()) {

                    photoUrl2 = snapshot.child("userPhoto").getValue().toString();
                    try {
                        Glide.with(ContestResultsActivity.this)
                                .load(photoUrl2)
                                .into(profile2);
                    } catch (Exception e) {
                        Log.e("ActivityMessage", e.getLocalizedMessage());
                    }

                } else {
                    photoUrl2 = "dataSnapshot.child_getValue().toString();";
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Does the same for place 3, writing profile3, nameView3, userName3 and photoUrl3.
     */
    private void readUserName2(final String userId) {
        final DatabaseReference reference;
        reference = FirebaseDatabase.getInstance().getReference("profiles").child(userId);

        profile3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ContestResultsActivity.this, SellerProfileActivity.class);
                intent.putExtra("ProfileActivity.USER_ID_EXTRA_KEY", userId);
                intent.putExtra("userId", userId);
                intent.putExtra("sellerId", userId);

                startActivity(intent);

            }
        });

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                userName3 = Objects.toString(snapshot.child("userName").getValue(), "");
                nameView3.setText(userName3);

                if (snapshot.child("userPhoto").exists()) {

                    photoUrl3 = snapshot.child("userPhoto").getValue().toString();
                    try {
                        Glide.with(ContestResultsActivity.this)
                                .load(photoUrl3)
                                .into(profile3);
                    } catch (Exception e) {
                        Log.e("ActivityMessage", e.getLocalizedMessage());
                    }

                } else {
                    photoUrl3 = "dataSnapshot.child_getValue().toString();";
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Listens live to this contest's questions. Each change rebuilds the list and installs a new
     * ResultsAdapter on the recycler instead of notifying the old one.
     */
    public void readContestQuiz() {
        mDatabase = FirebaseDatabase.getInstance().getReference("Contests")
                .child(("ContestQuiz")).child(subject).child(contestId);
        // Stored separately because getWinners later reassigns mDatabase, and onDestroy must
        // detach the quiz listener from this exact path.
        quizRef = mDatabase;
        quizListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Cleared before refilling so an edit in the database does not duplicate
                // questions.
                contestQuestionsArrayList.clear();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {

                    ContestQuestions upload = dataSnapshot.getValue(ContestQuestions.class);

                    contestQuestionsArrayList.add(upload);
                }

                resultsAdapter = new ResultsAdapter(ContestResultsActivity.this, contestQuestionsArrayList);
                questionsRecycler.setAdapter(resultsAdapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches every live listener so no database callback touches views or starts a Glide
        // load after the screen is gone. A listener that was never attached is skipped.
        super.onDestroy();
        if (keyFeaturesListener != null) {
            // A fresh reference to the same KeyFeatures path is enough to remove the listener that
            // was added there.
            FirebaseDatabase.getInstance().getReference("KeyFeatures").removeEventListener(keyFeaturesListener);
        }
        if (winnersListener != null) {
            winnersQuery.removeEventListener(winnersListener);
        }
        if (quizListener != null) {
            quizRef.removeEventListener(quizListener);
        }
    }

    @Override
    public void onBackPressed() {
        // The ad is shown only if it finished loading. The screen closes either way, because super
        // runs straight after.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(ContestResultsActivity.this);
        }
        super.onBackPressed();
    }
}
