/*
 * Shows the outcome of a finished quiz together with the user's history across tests. It takes the
 * questions, picks and score from the intent and lists the answers through AnswerAdapter. It also
 * listens to every saved test result for the user, and each time that data changes it redraws a
 * line chart with one point per test. On the same change it writes a subject summary (short name,
 * test count and mean score) under Performance. A progress dialog covers the screen until the
 * first snapshot arrives, and onDestroy removes the listener.
 */
package com.dorlalin.bio.quiz;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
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
import com.dorlalin.bio.adapter.AnswerAdapter;
import com.dorlalin.bio.quiz.graph.MyMarkerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ResultActivity extends AppCompatActivity {
    ProgressDialog progressDialog;
    int score = 0, quid = 0;
    int position;
    List<Question> questionList;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager1;
    AnswerAdapter answerAdapter;
    FirebaseUser user;
    List<Result> results;
    DatabaseReference mDatabase;
    Result currentResult;
    private LineChart chart;
    private String subject, test;
    InterstitialAd mInterstitialAd;
    /**
     * Keeps the listener that getResults attaches, so onDestroy can detach that same instance.
     */
    ValueEventListener resultsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        chart = (LineChart) findViewById(R.id.chart1);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Calculating results...");
        // Stays visible until the first results snapshot arrives, when onDataChange dismisses it.
        progressDialog.show();

        user = FirebaseAuth.getInstance().getCurrentUser();
        recyclerView = findViewById(R.id.your_work_recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager1 = new LinearLayoutManager(this);
        layoutManager1.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager1);

        final AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Handle the error
                mInterstitialAd = null;
            }

        });


        Intent intent = getIntent();
        Bundle args = intent.getBundleExtra("BundleQuestions");
        position = intent.getIntExtra("position", 1);
        ArrayList<String> MyChoices = intent.getStringArrayListExtra("ChoicesList");
        // The list arrives in the Bundle that MainActivity put under "BundleQuestions", in the
        // shuffled order that matches the picks in MyChoices.
        questionList = (ArrayList<Question>) args.getSerializable("QuestionsList");
        results = new ArrayList<>();
        TextView textView = findViewById(R.id.score);

        RatingBar rtb = (RatingBar) findViewById(R.id.ratingBar1);
        //score displayed
        Bundle bundle = getIntent().getExtras();
        // This local score, not the field, feeds the rating bar and the score text below.
        int score = bundle.getInt("score");
        int outOff = bundle.getInt("total");
        subject = bundle.getString("subject");
        test = bundle.getString("test");

        //star rating
        rtb.setRating(score);
        rtb.setMax(score);
        rtb.setVisibility(View.INVISIBLE);
        // Both numbers are multiplied by ten for display, so 7 right out of 10 shows as 70/100.
        textView.setText((score * 10) + "/" + outOff * 10);

        //set topic name
        setTitle(subject + " Results");

        //set questions and answers
        answerAdapter = new AnswerAdapter(this, questionList, MyChoices);
        recyclerView.setAdapter(answerAdapter);
        //get results
        getResults();

    }

    private void getResults() {
        // Reads every saved test result for the user. The listener runs again on each change
        // while the screen is open, including the write MainActivity just made.
        mDatabase = FirebaseDatabase.getInstance().getReference("MultiChoiceQuiz").child("BiologyQuizResults").child(user.getUid());
        // addValueEventListener returns the listener it attached, and storing it allows removal
        // later.
        resultsListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                progressDialog.dismiss();
                // The list is cleared first because this callback runs again on every change and
                // must hold only the latest snapshot.
                results.clear();
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    Result result = postSnapshot.getValue(Result.class);
                    results.add(result);
                }
                // The chart receives one point per saved test, in the order the snapshot lists its
                // children.
                initChart(results.size(), results);
                //calculate mean
                int sum = 0;
                for (int i = 0; i < results.size(); i++) {
                    sum += Integer.parseInt(results.get(i).getScore());
                }
                // Integer division of the raw scores drops the remainder: scores 7 and 8 give 15 /
                // 2 = 7.
                int mean = sum / results.size();
                // write data
                DatabaseReference performanceData = FirebaseDatabase.getInstance().getReference("MultiChoiceQuiz").child("Performance").child(user.getUid()).child(subject);
                HashMap<String, Object> performanceResult = new HashMap<>();
                // Only the first three characters of the subject are stored, so "Biology" becomes
                // "Bio"; these keys match Performance's field names.
                performanceResult.put("subjectResult", subject.substring(0, 3));
                performanceResult.put("tested", String.valueOf(results.size()));
                performanceResult.put("mean", String.valueOf(mean));
                // updateChildren rewrites these three keys on every snapshot, so the summary
                // always reflects the latest set of results.
                performanceData.updateChildren(performanceResult);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (resultsListener != null) {
            // Without this, the listener would keep firing and writing Performance after the
            // screen is gone.
            mDatabase.removeEventListener(resultsListener);
        }
    }

    @Override
    public void onBackPressed() {
        //ad
        if (mInterstitialAd != null) {
            // The ad is shown before super, which then finishes the screen.
            mInterstitialAd.show(this);
        }
        super.onBackPressed();
        // Dismissing here covers a back press before any results arrive, so the dialog is not left
        // on a finishing activity.
        progressDialog.dismiss();
    }

    /**
     * Styles the chart for max tests and fills it through setData; it runs on every results
     * snapshot, so each setting is applied again each time.
     */
    private void initChart(int max, List<Result> results) {
        // no description text
        chart.setBackgroundColor(Color.WHITE);
        chart.getDescription().setEnabled(false);
        // enable touch gestures
        chart.setTouchEnabled(true);
        chart.setDrawGridBackground(false);
        // Set the marker to the chart
        MyMarkerView mv = new MyMarkerView(this, R.layout.custom_marker_view);
        mv.setChartView(chart);
        chart.setMarker(mv);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.getDescription().setText("Summarized score");

        chart.setGridBackgroundColor(Color.GREEN);
        chart.setBorderColor(Color.GRAY);
        chart.setNoDataText("No Tests");
        // enable pinch zoom to avoid scaling x and y axis separately
        chart.setPinchZoom(true);

        XAxis xAxis = chart.getXAxis();
        // horizontal grid lines
        xAxis.enableGridDashedLine(10f, 5f, 0f);
        // Set max value
        xAxis.setLabelCount(max);
        xAxis.setGranularity(1f);
        for (int i = 1; i <= max; i++) {
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Entries use x = 0, 1, 2 and so on, so one is added for display, and x 0 is
                    // labelled "Test 1".
                    int xValue = (int) value + 1;
                    return "Test " + xValue;
                }
            });
        }
        YAxis leftAxis = chart.getAxisLeft();

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // The y range is fixed at 0 to 100 because setData scales every score to that range.
        leftAxis.setAxisMaximum(100);
        leftAxis.setAxisMinimum(0);

        LimitLine ll1 = new LimitLine(9f, "Index 10");
        ll1.setLineWidth(4f);
        ll1.enableDashedLine(10f, 10f, 0f);
        ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll1.setTextSize(10f);

        LimitLine ll2 = new LimitLine(100f, "100%%   ");
        ll2.setLineWidth(4f);
        ll2.enableDashedLine(10f, 10f, 0f);
        ll2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        ll2.setTextSize(10f);

        LimitLine ll3 = new LimitLine(0f, "0%%");
        ll3.setLineWidth(4f);
        ll3.enableDashedLine(10f, 10f, 0f);
        ll3.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll3.setTextSize(10f);

        // draw limit lines behind data
        leftAxis.setDrawLimitLinesBehindData(true);
        xAxis.setDrawLimitLinesBehindData(true);

        // add limit lines
        leftAxis.addLimitLine(ll2);
        leftAxis.addLimitLine(ll3);

        setData(max, 100, results);

        // draw points over time
        chart.animateX(1500);

        // get the legend (only possible after setting data)
        Legend l = chart.getLegend();

        // draw legend entries as lines
        l.setForm(Legend.LegendForm.LINE);
    }

    /**
     * Builds one Entry per result at x = i. It then either swaps the new values into the existing
     * data set or, on the first call, creates and styles a new one.
     */
    private void setData(int count, float range, List<Result> results) {
        //add data
        ArrayList<Entry> graphValues = new ArrayList<Entry>();
        Random random = new Random();
        for (int i = 0; i < count; i++) {
            float val = random.nextInt(100);
            // The score is scaled as if out of ten, so 7 gives 7 * 100 / 10 = 70 on the 0 to 100
            // axis; integer division drops any fraction.
            val = (float) (Integer.parseInt(results.get(i).getScore()) * 100 / 10);
            graphValues.add(new Entry(i, val, getResources().getDrawable(R.drawable.star)));
        }
        LineDataSet set1;

        // On later snapshots the chart already holds a data set, so its values are replaced and
        // the chart is told to recompute, instead of a second line being added.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(graphValues);
            set1.notifyDataSetChanged();
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            set1 = new LineDataSet(graphValues, "Tests");

            set1.setDrawIcons(false);

            // black lines and points
            set1.setColor(Color.BLACK);
            set1.setCircleColor(Color.BLACK);

            // line thickness and point size
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);

            // draw points as solid circles
            set1.setDrawCircleHole(false);

            // customize legend entry
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15.f);

            // text size of values
            set1.setValueTextSize(9f);

            // draw selection line as dashed
            set1.enableDashedHighlightLine(10f, 5f, 0f);

            // set the filled area
            set1.setDrawFilled(true);

            // set color of filled area
            if (Utils.getSDKInt() >= 18) {
                ContextCompat.getDrawable(this, R.drawable.fade_red);
                set1.setFillColor(Color.LTGRAY);
            } else {
                set1.setFillColor(Color.LTGRAY);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the data sets

            // create a data object with the data sets
            LineData data = new LineData(dataSets);

            // set data
            chart.setData(data);
        }
    }
}
