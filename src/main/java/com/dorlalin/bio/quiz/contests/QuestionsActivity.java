/*
 * Runs one timed contest: it loads the contest's questions from Firebase once, shuffles them,
 * shows them one at a time and counts correct answers in score. The contest key is the subject
 * followed by the start time in epoch milliseconds, and the same key names both the question node
 * under Contests/ContestQuiz and the per-user result node under Contests/ContestResult. A
 * CountDownTimer runs until two hours after the start, with the remaining time worked out by
 * subtracting decimal digit strings in isSmaller and findDiff. The result is saved when the timer
 * finishes, when the player submits through the dialog, or when back is pressed; each of these
 * writes the score and cached user name, stores the key under Attempted, finishes, and shows an
 * interstitial ad if one has loaded.
 */
package com.dorlalin.bio.quiz.contests;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class QuestionsActivity extends AppCompatActivity {

    DatabaseReference mDatabase;
    /**
     * Answer texts the player picked, each stored at the index of the question it answered.
     */
    ArrayList<String> strings;
    TextView txtQuestion, results;
    RadioButton rda, rdb, rdc, rdd;
    /**
     * score counts correct answers so far; quid counts questions already shown, so it is also the
     * index of the next question and quid - 1 is the index of the one on screen.
     */
    int score = 0, quid = 0;
    String duration, contestImg, description, time, subject, contestId;

    ArrayList<String> yourAnswerList = new ArrayList<>();
    ContestQuestions currentQuestion;
    List<ContestQuestions> questionList;
    /**
     * Null until the ad finishes loading or after a failed load; every exit path checks it before
     * showing.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Filled asynchronously by the profile listener, so it is still null if a result is saved
     * before that read arrives or the profile has no userName child.
     */
    private String userName;
    /**
     * Set only once a non-empty question list has loaded; until then btClick closes the screen
     * instead of grading.
     */
    boolean ready = false;

    FirebaseUser user;
    Button butNext, btnResult;
    TextView textView;

    int position;

    private static final String TAG = "QuestionsActivity";
    SharedPreferences sharedPreferences;
    CountDownTimer timer;
    /**
     * Kept so onDestroy can detach the profile listener, which stays attached and keeps firing
     * otherwise.
     */
    ValueEventListener userNameListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_questions);

        btnResult = findViewById(R.id.button2);

        textView = findViewById(R.id.timer);

        txtQuestion = findViewById(R.id.question);
        rda = findViewById(R.id.radio0);
        rdb = findViewById(R.id.radio1);
        rdc = findViewById(R.id.radio2);
        rdd = findViewById(R.id.radio3);

        butNext = findViewById(R.id.button1);
        results = findViewById(R.id.progressResults);
        // The Attempted key here holds a single contest id, and each save replaces the previous
        // one.
        sharedPreferences = getSharedPreferences("Contests", MODE_PRIVATE);

        strings = new ArrayList<>();

        questionList = new ArrayList<>();

        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous; the callbacks only set or clear mInterstitialAd, so an exit
        // that happens before loading completes shows no ad.
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.i(TAG, "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d(TAG, loadAdError.toString());
                mInterstitialAd = null;
            }
        });

        // getCurrentUser is null when nobody is signed in, and readUserName and every save call
        // getUid on it, so a signed-in user is a precondition of this screen.
        user = FirebaseAuth.getInstance().getCurrentUser();
        readUserName();

        Intent intent = getIntent();
        time = intent.getStringExtra("contestTime");
        subject = intent.getStringExtra("subject");
        description = intent.getStringExtra("description");
        position = intent.getIntExtra("position", 1);
        contestImg = intent.getStringExtra("contestImg");

        // Plain concatenation with no separator; the result keys the question read, the result
        // write and the Attempted preference alike.
        contestId = subject + time;

        setTitle(subject + " Contest");

        Date currentTime = new Date();
        // Kept as a decimal string because the remaining time is computed by the string helpers
        // below.
        String currentTimeMillis = String.valueOf(currentTime.getTime());

        // time must be an epoch-millisecond decimal string; a missing or non-numeric extra makes
        // parseLong throw here.
        Date startTime = new Date(Long.parseLong(time));
        // The contest closes two hours after its start time
        Calendar cal = Calendar.getInstance();
        cal.setTime(startTime);
        cal.add(Calendar.HOUR, (2));
        Date date1 = cal.getTime();
        String endTime = String.valueOf(date1.getTime());

        // Nothing remains once the contest has closed, so the timer ends at once.
        String timeRemaining = isSmaller(currentTimeMillis, endTime) ? findDiff(currentTimeMillis, endTime) : "0";

        //building count down timer

        timer = new CountDownTimer(Long.parseLong(timeRemaining), 60000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With a one-minute interval the label refreshes once a minute and shows whole
                // minutes rounded down, so 5,399,999 ms left reads as 89 Min.
                textView.setText("Time remaining : " + (millisUntilFinished / 60000) + " Min");
            }

            @Override
            public void onFinish() {
                // Runs when the two-hour window closes while this screen is alive: it opens the
                // results screen with the score and contest fields, then saves the same result.
                Intent newIntent = new Intent(QuestionsActivity.this, ContestResultsActivity.class);

                newIntent.putExtra("contestImg", contestImg);
                newIntent.putExtra("score", score);
                newIntent.putExtra("description", description);
                newIntent.putExtra("subject", subject);
                newIntent.putExtra("contestId", contestId);
                newIntent.putExtra("contestTime", time);
                newIntent.putExtra("user", user.getUid());
                startActivity(newIntent);

                // updateChildren merges these five fields into
                // Contests/ContestResult/subject/contestId/uid, so a later save from another exit
                // overwrites them with the newer score.
                final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("Contests")
                        .child("ContestResult")
                        .child(subject)
                        .child(contestId).child(user.getUid());

                HashMap<String, Object> results = new HashMap<>();
                results.put("contestId", contestId);
                results.put("contestSubjects", subject);
                results.put("userID", user.getUid());
                results.put("MARKS", score);
                results.put("userNAME", userName);

                // The write is not awaited; the preference update and finish follow at once.
                mDatabase.updateChildren(results);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("Attempted", contestId);
                editor.apply();

                if (mInterstitialAd != null) {
                    mInterstitialAd.show(QuestionsActivity.this);
                }

                QuestionsActivity.this.finish();
            }
        }.start();

        // Questions are requested after the timer has started, so the clock runs while they load.
        readBiologyQuiz();
    }


    /**
     * Shows currentQuestion's text and four choices, then moves quid past it; a null question
     * closes the screen.
     */
    private void setQuestionView() {

        if (currentQuestion != null) {
            txtQuestion.setText(currentQuestion.getContestQuestion());
            rda.setText(currentQuestion.getChoiceA());
            rdb.setText(currentQuestion.getChoiceB());
            rdc.setText(currentQuestion.getChoiceC());
            rdd.setText(currentQuestion.getChoiceD());

            // Incremented only after a question is shown, which is what lets btClick use quid as
            // the index of the next question.
            quid++;
        } else {
            Toast.makeText(QuestionsActivity.this, "No Question yet", Toast.LENGTH_SHORT).show();
            finish();

        }
    }

    /**
     * Grades the checked choice against the question on screen, updates the progress line, then
     * either shows the next question or, after the last one, swaps the Next button for the result
     * button.
     */
    public void btClick(View view) {
        RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
        int answerId = rg.getCheckedRadioButtonId();
        RadioButton answerrb = findViewById(answerId);
        if (ready) {
            // quid already counts the question on screen, so this is the number not yet shown:
            // with 3 questions and the first on screen, quid is 1 and 2 remain.
            int length = questionList.size() - quid;
            try {
                // Grading compares the choice's label text with the stored answer, so an answer
                // must match a choice's text exactly. With no choice checked the id is -1,
                // findViewById returns null, and the exception is caught below, so the click
                // changes nothing.
                if (currentQuestion.getContestAnswer().contentEquals(answerrb.getText())) {
                    score++;
                    Log.d("Score", "Your score: " + score);
                }
                results.setText("You have scored " + ":" + score + "/" + questionList.size() + " so far." + " " + length + " questions remaining.");

                // Tracing 3 questions: clicks at quid 1 and 2 record the answer, load questions 1
                // and 2 and raise quid; the click at quid 3 grades the last question and reaches
                // the else branch.
                if (quid < questionList.size()) {
                    strings.add(quid - 1, answerrb.getText().toString());
                    // Resets the selection to the first choice, so the next question always starts
                    // with one choice checked.
                    rda.setChecked(true);
                    currentQuestion = questionList.get(quid);
                    setQuestionView();
                } else {
                    butNext.setVisibility(View.GONE);
                    btnResult.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(QuestionsActivity.this, "No Question yet", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Asks for confirmation before saving; Cancel leaves the quiz running, and
     * setCancelable(false) keeps back or an outside touch from closing the dialog.
     */
    public void showSubmitDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Click submit for analysis");

        alert.setPositiveButton("Submit", (dialog, which) -> {
            // While the two-hour window is still open the result is only saved; once it has closed
            // the results screen is opened as well.
            if (checkInComplete(time)){
                final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("Contests")
                        .child("ContestResult")
                        .child(subject)
                        .child(contestId)
                        .child(user.getUid());

                HashMap<String, Object> results = new HashMap<>();
                results.put("contestId", contestId);
                results.put("contestSubjects", subject);
                results.put("userID", user.getUid());
                results.put("MARKS", score);
                results.put("userNAME", userName);

                mDatabase.updateChildren(results);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("Attempted", contestId);
                editor.apply();
            }else {
                Intent newIntent = new Intent(QuestionsActivity.this, ContestResultsActivity.class);

                newIntent.putExtra("contestImg", contestImg);
                newIntent.putExtra("score", score);
                newIntent.putExtra("description", description);
                newIntent.putExtra("subject", subject);
                newIntent.putExtra("contestId", contestId);
                newIntent.putExtra("contestTime", time);
                newIntent.putExtra("user", user.getUid());
                startActivity(newIntent);

                final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("Contests")
                        .child("ContestResult")
                        .child(subject)
                        .child(contestId).child(user.getUid());

                HashMap<String, Object> results = new HashMap<>();
                results.put("contestId", contestId);
                results.put("contestSubjects", subject);
                results.put("userID", user.getUid());
                results.put("MARKS", score);
                results.put("userNAME", userName);

                mDatabase.updateChildren(results);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("Attempted", contestId);
                editor.apply();
            }
            QuestionsActivity.this.finish();

            if (mInterstitialAd != null) {
                mInterstitialAd.show(QuestionsActivity.this);
            }
        });
        alert.setNeutralButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        alert.setCancelable(false);
        alert.show();
    }


    /**
     * Loads every child of Contests/ContestQuiz/subject/contestId as a ContestQuestions, shuffles
     * them and shows the first; an empty node closes the screen.
     */
    public void readBiologyQuiz() {

        mDatabase = FirebaseDatabase.getInstance().getReference("Contests")
                .child("ContestQuiz")
                .child(subject)
                .child(contestId);


        // Read once, so the shuffled order stays fixed while the contest runs.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                questionList.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    ContestQuestions post = postSnapshot.getValue(ContestQuestions.class);
                    questionList.add(post);
                }

                if (questionList.size() != 0) {
                    ready = true;
                    Collections.shuffle(questionList);
                    // quid is still 0 here, so this shows the first shuffled question and
                    // setQuestionView moves quid to 1.
                    currentQuestion = questionList.get(quid);
                    setQuestionView();
                } else {
                    Toast.makeText(QuestionsActivity.this,
                            "No Contests yet",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Keeps userName in step with profiles/uid/userName for as long as the listener stays
     * attached.
     */
    private void readUserName() {
        DatabaseReference db = FirebaseDatabase.getInstance().getReference("profiles").child(user.getUid());
        userNameListener = db.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The null default keeps userName null when the child is absent, rather than
                // turning it into text.
                userName = Objects.toString(dataSnapshot.child("userName").getValue(), null);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    //Return true if it is before time flat
    private boolean checkInComplete(String time) {
        // Uses the same two-hour end as onCreate, compared in milliseconds; at exactly the end
        // time the result is false.
        Date date1 = new Date();

        Date date2 = new Date(Long.parseLong(time));
        Calendar cal = Calendar.getInstance();
        cal.setTime(date2);
        cal.add(Calendar.HOUR, (2));
        Date date3 = cal.getTime();

        return date1.getTime() < date3.getTime();
    }

    /**
     * Back saves the current score the way Submit does but with no confirmation, opening the
     * results screen only once the window has closed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (checkInComplete(time)){
            final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("Contests")
                    .child("ContestResult")
                    .child(subject)
                    .child(contestId)
                    .child(user.getUid());

            HashMap<String, Object> results = new HashMap<>();
            results.put("contestId", contestId);
            results.put("contestSubjects", subject);
            results.put("userID", user.getUid());
            results.put("MARKS", score);
            results.put("userNAME", userName);

            mDatabase.updateChildren(results);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("Attempted", contestId);
            editor.apply();
        }else {
            Intent newIntent = new Intent(QuestionsActivity.this, ContestResultsActivity.class);

            newIntent.putExtra("contestImg", contestImg);
            newIntent.putExtra("score", score);
            newIntent.putExtra("description", description);
            newIntent.putExtra("subject", subject);
            newIntent.putExtra("contestId", contestId);
            newIntent.putExtra("contestTime", time);
            newIntent.putExtra("user", user.getUid());
            startActivity(newIntent);

            final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("Contests")
                    .child("ContestResult")
                    .child(subject)
                    .child(contestId).child(user.getUid());

            HashMap<String, Object> results = new HashMap<>();
            results.put("contestId", contestId);
            results.put("contestSubjects", subject);
            results.put("userID", user.getUid());
            results.put("MARKS", score);
            results.put("userNAME", userName);

            mDatabase.updateChildren(results);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("Attempted", contestId);
            editor.apply();
        }

        QuestionsActivity.this.finish();
        if (mInterstitialAd != null) {
            mInterstitialAd.show(QuestionsActivity.this);
        }
    }

    /**
     * Cancelling the timer stops onFinish from firing after the screen is gone, where it would
     * open the results screen and save again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (userNameListener != null) {
            // Removal must use the same profiles/uid path the listener was added on.
            FirebaseDatabase.getInstance().getReference("profiles").child(user.getUid()).removeEventListener(userNameListener);
        }
    }

    private void readKeyFeatures() {
        FirebaseDatabase.getInstance().getReference("KeyFeatures").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                duration = Objects.requireNonNull(dataSnapshot.child("ContestDuration").getValue()).toString();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Records the answer on screen at index quid - 1, the slot btClick leaves empty for the last
     * question, then opens the submit dialog; score is not changed here.
     */
    public void seeAnswer(View view) {
        RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
        int answerId = rg.getCheckedRadioButtonId();
        RadioButton answerrb = findViewById(answerId);

        strings.add(quid - 1, answerrb.getText().toString());
        showSubmitDialog();
    }

    /**
     * Compares two decimal digit strings as non-negative integers without leading zeros: the
     * shorter one is smaller, equal lengths are compared digit by digit from the left, and equal
     * values give false. For example, 999 against 1000 is decided by length, and 1250 against 1300
     * by the second digit.
     */
    static boolean isSmaller(String str1, String str2) {

        int n1 = str1.length(), n2 = str2.length();

        if (n1 < n2) return true;

        if (n2 < n1) return false;

        for (int i = 0; i < n1; i++)

            if (str1.charAt(i) < str2.charAt(i))
                return true;

            else if (str1.charAt(i) > str2.charAt(i))
                return false;

        return false;
    }

    // Absolute difference of two non-negative decimal number strings
    static String findDiff(String str1, String str2) {

        // Swapping makes str1 the larger, so the loops can subtract str2 from it using borrows.
        if (isSmaller(str1, str2)) {
            String t = str1;
            str1 = str2;
            str2 = t;
        }

        // Digits are appended least significant first, and the string is reversed at the end.
        String str = "";

        int n1 = str1.length(), n2 = str2.length();

        int diff = n1 - n2;

        int carry = 0;

        // Subtracts aligned digits from the right, with diff shifting str1's index so the last
        // digits line up. For 1250 minus 1000 the digits come out 0, 5, 2, 0 and the result 0250
        // keeps its leading zero, which Long.parseLong reads as 250.
        for (int i = n2 - 1; i >= 0; i--) {
            int sub = (((int) str1.charAt(i + diff) - (int) '0') -
                    ((int) str2.charAt(i) - (int) '0') - carry);

            if (sub < 0) {
                sub = sub + 10;
                carry = 1;
            } else {
                carry = 0;
            }
            str += String.valueOf(sub);
        }

        // Copies str1's remaining high digits while carrying the borrow: a 0 under a borrow
        // becomes 9 and passes the borrow on, and a leading digit that drops to 0 is left out. For
        // 1000 minus 5 the low digit gives 5 with a borrow, the two zeros give 9 and 9, and the
        // leading 1 becomes 0 and is skipped, giving 995.
        for (int i = n1 - n2 - 1; i >= 0; i--) {
            if (str1.charAt(i) == '0' && carry > 0) {
                str += "9";
                continue;
            }
            int sub = (((int) str1.charAt(i) - (int) '0') - carry);
            if (i > 0 || sub > 0)
                str += String.valueOf(sub);
            carry = 0;
        }

        return new StringBuilder(str).reverse().toString();
    }
}
