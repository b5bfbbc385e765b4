/*
 * Runs one multiple-choice biology test. It loads the test's questions from the realtime database,
 * shuffles them, shows them one at a time and counts the correct picks. The load callback, the
 * Next handler and the submit path all share the question list, the counter quid, the score and
 * the list of picks. Loading is asynchronous, so ready stays false until questions arrive, and
 * btClick refuses to advance before then. After the last question, seeAnswer records the final
 * pick, and showSubmitDialog hands everything to ResultActivity and stores the score under the
 * user's id and the test name.
 */
package com.dorlalin.bio.quiz;

import android.content.Intent;
import android.os.Bundle;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    TextView txtQuestion, answer, prev;
    RadioButton rda, rdb, rdc;
    Button butNext;
    List<Question> questionList;
    /**
     * quid counts the questions shown so far; once setQuestionView returns, the question on screen
     * is at index quid - 1.
     */
    int score = 0, quid = 0;
    String subject, test;
    /**
     * Holds the options the user picked, in shuffled question order, so entry i belongs to
     * questionList entry i when ResultActivity pairs them.
     */
    ArrayList<String> strings;
    DatabaseReference mDatabase;
    Question currentQuestion,pevQ;
    Button btnResult;
    int position;
    TextView previous_question,results;
    ArrayList<String> yourAnswerList = new ArrayList<>();
    FirebaseUser user;
    InterstitialAd topicalInterstitial;
    /**
     * Becomes true only after the load callback receives a non-empty list, so btClick never scores
     * before a current question exists.
     */
    boolean ready =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acticity_quiz);//activity layout
        btnResult = findViewById(R.id.button2);
        previous_question = findViewById(R.id.previous_question);
        answer = findViewById(R.id.answer_text_view);
        prev = findViewById(R.id.prev_title);
        results = findViewById(R.id.progressResults);

        strings = new ArrayList<>();
        questionList = new ArrayList<Question>();
        final AdRequest adRequest = new AdRequest.Builder().build();
        // The ad loads in the background, and topicalInterstitial stays null until onAdLoaded
        // runs, so the submit and back paths show nothing until then.
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The topicalInterstitial reference will be null until
                // an ad is loaded.
                topicalInterstitial = interstitialAd;
                Log.i(TAG, "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Handle the error
                Log.d(TAG, loadAdError.toString());
                topicalInterstitial = null;
            }

        });

        user = FirebaseAuth.getInstance().getCurrentUser();
        Intent intent = getIntent();
        test = intent.getStringExtra("test");
        subject =  intent.getStringExtra("subject");
        // position falls back to 1 when the caller sent none, and here it is only passed on to
        // ResultActivity.
        position = intent.getIntExtra("position", 1);

        // The database callback runs later on the main thread, after onCreate returns, so the
        // views looked up below are set before setQuestionView uses them.
        readBiologyQuiz();


        txtQuestion = findViewById(R.id.question);
        rda = findViewById(R.id.radio0);
        rdb = findViewById(R.id.radio1);
        rdc = findViewById(R.id.radio2);
        butNext = findViewById(R.id.button1);
    }

    /**
     * Puts currentQuestion's text and three options on screen and then advances quid; with no
     * question it shows a message and closes the screen.
     */
    private void setQuestionView() {
        if (currentQuestion != null) {
            txtQuestion.setText(currentQuestion.getQuestion());
            rda.setText(currentQuestion.getOptA());
            rdb.setText(currentQuestion.getOptB());
            rdc.setText(currentQuestion.getOptC());
            quid++;
        } else {
            Toast.makeText(this, "No Question yet", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void btClick(View view) {
        RadioGroup rdg = (RadioGroup) findViewById(R.id.radioGroup1);
        RadioButton rde = findViewById(rdg.getCheckedRadioButtonId());
        if (ready) {
            prev.setVisibility(View.VISIBLE);
            // remaining counts the questions not yet shown: with 10 questions and the first on
            // screen, quid is 1 and this gives 9.
            int remaining = questionList.size()-quid;
            // contentEquals compares characters, so the stored answer must match the option text
            // exactly, including case and spacing.
            if (currentQuestion.getAnswer().contentEquals(rde.getText())) {
                score++;
                Log.d("Score", "Your score: " + score);
            }
            results.setText("You have scored :"+score+"/"+questionList.size()+" so far. "+remaining+" questions remaining.");
            if (quid < questionList.size()) {
                // In the normal sequence quid - 1 equals strings.size(), so the pick is appended
                // at the same index as its question.
                strings.add(quid - 1, rde.getText().toString());
                // Re-checking the first option ensures a button is selected when the next question
                // appears.
                rda.setChecked(true);
                currentQuestion = questionList.get(quid);
                setQuestionView();
                //set previous results
                if (quid != 0) {
                    //show previous result query
                    pevQ = questionList.get(quid - 2);
                    setResults();
                } else {
                    Toast.makeText(MainActivity.this, "No Previous questions", Toast.LENGTH_SHORT).show();
                }
            } else {
                //show result button when finished
                butNext.setVisibility(View.GONE);
                // When quid reaches the list size, every question has been scored; the last pick
                // is not stored here but in seeAnswer when the result button is used.
                btnResult.setVisibility(View.VISIBLE);
            }
        }else{
            Toast.makeText(this, "No Question yet", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Builds a dialog the user cannot dismiss. Its Submit button opens ResultActivity with the
     * questions, picks and score, saves this attempt, shows the interstitial if one is loaded and
     * closes the quiz.
     */
    public void showSubmitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Click submit to see detailed results of " + subject+" "+test);
        builder.setPositiveButton("Submit", (dialog, which) -> {
            Intent intent = new Intent(MainActivity.this, ResultActivity.class);
            Bundle args = new Bundle();
            // The list travels inside a Bundle as one Serializable value, so the Question objects
            // must be serializable for the extra to be written.
            args.putSerializable("QuestionsList", (Serializable) questionList);
            intent.putExtra("BundleQuestions", args);
            intent.putStringArrayListExtra("ChoicesList", strings);
            intent.putExtra("position", position);
            intent.putExtra("score", score);
            intent.putExtra("total", questionList.size());
            intent.putExtra("subject", subject);
            intent.putExtra("test", test);
            intent.putExtra("user", user.getUid());
            startActivity(intent);
            //add result to database
            Date date = new Date();
            // The path is keyed by test name under the user's id, so a new attempt at the same
            // test overwrites the earlier score and time instead of adding an entry.
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("MultiChoiceQuiz").child("BiologyQuizResults").child(user.getUid()).child(test);
            HashMap<String, Object> result = new HashMap<>();
            result.put("score", String.valueOf(score));
            // The time is stored as milliseconds since the epoch in string form, which matches
            // Result's String fields.
            result.put("dates", String.valueOf(date.getTime()));
            databaseReference.updateChildren(result);
            //view topical interstitial
            if (topicalInterstitial != null) {
                topicalInterstitial.show(MainActivity.this);
            }
            // finish runs after startActivity, so going back from the result screen does not
            // return to this quiz.
            finish();
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Reads this test's questions once and shuffles them, so the order stays fixed while the quiz
     * runs.
     */
    public void readBiologyQuiz() {
        mDatabase = FirebaseDatabase.getInstance().getReference("MultiChoiceQuiz").child("Biology").child(test);
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                questionList.clear();
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    // Each child node is mapped onto a Question by matching field names.
                    Question question = postSnapshot.getValue(Question.class);
                    questionList.add(question);
                }
                // An empty or missing test node leaves the list empty, and the screen closes
                // instead of showing a blank question.
                if (questionList.size() == 0) {
                    {
                        Toast.makeText(MainActivity.this, "No Question yet", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }else{
                    ready = true;
                    // Picks, scoring and the review all follow this shuffled order; quid is still
                    // 0 here, so the first shuffled question is shown.
                    Collections.shuffle(questionList);
                    currentQuestion = questionList.get(quid);
                    setQuestionView();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen first, and a loaded interstitial is still shown afterwards.
        super.onBackPressed();
        //view topical interstitial
        if (topicalInterstitial != null) {
            topicalInterstitial.show(MainActivity.this);
        }
    }
    /**
     * Handler for the result button: it stores the last question's pick at index quid - 1, which
     * btClick skips on the final question, and then asks for submission.
     */
    public void seeAnswer(View view) {
        RadioGroup rdg = (RadioGroup) findViewById(R.id.radioGroup1);
        RadioButton rde = findViewById(rdg.getCheckedRadioButtonId());
        //record the last choice
        strings.add(quid - 1, rde.getText().toString());
        showSubmitDialog();
    }

    /**
     * Fills the review area with pevQ's text and correct answer, giving feedback on the question
     * just answered.
     */
    public void setResults() {
        if (currentQuestion != null) {
            answer.setText("Answer is: " + pevQ.getAnswer());
            previous_question.setText("Q. " + pevQ.getQuestion());
        } else {
            Toast.makeText(this, "No Previous questions", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
