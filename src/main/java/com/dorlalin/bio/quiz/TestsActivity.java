/*
 * Shows a signed-in user's Biology quiz history as a line chart and lists the Biology tests,
 * gating access on a payment state read from Firebase Realtime Database. onCreate starts two
 * chains: the price listener in loadPaymentDetails and the results listener in getResults. Each
 * results update redraws the chart and re-registers the greeting listener. Price and payment
 * updates work out an availability flag and pass it to readTests, which fills the grid and swaps
 * the progress bar for the content. Each listener is stored with the reference it was added to, so
 * that onDestroy and the re-registering methods can detach it.
 */
package com.dorlalin.bio.quiz;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidstudy.daraja.Daraja;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.mbia_nguru.Buyer;
import com.dorlalin.bio.mbia_nguru.Lipa;
import com.dorlalin.bio.quiz.graph.MyMarkerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Every database listener here stays attached until it is removed explicitly, so a snapshot can
 * arrive at any time while the activity lives and rewrite the views.
 */
public class TestsActivity extends AppCompatActivity {

    private LineChart chart;
    String subject;
    DatabaseReference mDatabase;
    RecyclerView recyclerTests;
    ArrayList<TestCout> testCouts;
    TestCoutAdapter testCoutAdapter;
    ProgressBar progressBar;
    List<Result> results;
    NestedScrollView nestedScrollView;
    private TextView textDetailed;
    FirebaseUser user;
    Daraja daraja;
    CardView payBtn;
    TextView payTextView;
    /**
     * Each listener pairs with a reference field of the same prefix, except priceListener, which
     * is attached to a reference that is built inline.
     */
    ValueEventListener resultsListener, profileListener, priceListener, paymentListener, testsListener;
    DatabaseReference resultsRef, profileRef, paymentRef, testsRef;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tests);

        // Replaces the main thread's StrictMode policy with one that permits every operation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        payBtn = findViewById(R.id.payBtn);
        payTextView = findViewById(R.id.payTextView);

        // This instance is only used by the checkout dialog, which opens when no payment record
        // exists for this device.
        daraja = new Lipa().initDaraja();

        recyclerTests = findViewById(R.id.recyclerTests);
        nestedScrollView = findViewById(R.id.nest);
        progressBar = findViewById(R.id.progressBar);
        // The content stays hidden until readTests receives its first snapshot of the test list.
        nestedScrollView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        chart = findViewById(R.id.chart1);
        textDetailed = findViewById(R.id.textDetailed);

        // Tests appear as a two-column grid.
        recyclerTests.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerTests.setHasFixedSize(true);

        testCouts = new ArrayList<>();
        results = new ArrayList<>();

        Intent intent = getIntent();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();
        subject = intent.getStringExtra("subject");
        setTitle("Biology Tests");
        // payTextView is passed as the textView argument, so inside loadPaymentDetails textView
        // and payTextView are the same view.
        loadPaymentDetails("AllTests", TestsActivity.this, "WholePackage",  new ProgressDialog(TestsActivity.this), payTextView);

        getResults();

    }


    /**
     * Reads every result stored under the current user's id. It expects a signed-in user, because
     * getUid is called on the result of getCurrentUser.
     */
    private void getResults() {
        mDatabase = FirebaseDatabase.getInstance().getReference("MultiChoiceQuiz").child("BiologyQuizResults").child(user.getUid());
        resultsRef = mDatabase;
        resultsListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each snapshot holds the complete result list, so clearing first stops entries
                // from piling up across updates.
                results.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Result result = ds.getValue(Result.class);
                    results.add(result);
                }

                // Plots one point per child, in snapshot order. Three results give x indices 0 to
                // 2.
                initChart(results.size(), results);
                setUserGreetings();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    /**
     * Re-attaches the profile listener each time the results change, then shows the user's name
     * followed by a fixed message.
     */
    private void setUserGreetings(){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance().getReference("profiles").child(user.getUid());
        // Called on each results update; the greeting listens once.
        if (profileListener != null) profileRef.removeEventListener(profileListener);
        profileRef = mDatabase;
        profileListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Falls back to "User" when the profile has no userName child.
                String name = "User";
                if (snapshot.hasChild("userName")) {
                    name = Objects.requireNonNull(snapshot.child("userName").getValue()).toString();
                }

                Spannable spannable;
                spannable = new SpannableStringBuilder(name + "  here are your Biology performances. Attempt more tests to see more on this graph. Enjoy the tests.");
                int color = ContextCompat.getColor(TestsActivity.this, R.color.SKINLIGHT);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
                // Colors only the name. For "Ann", characters 0 to 2 are colored and the message
                // text is left as it is.
                spannable.setSpan(foregroundColorSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                textDetailed.setText(spannable);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    /**
     * Each snapshot of the Biology test list replaces testCouts and rebuilds the adapter, passing
     * is_to_pay through to it.
     */
    private void readTests( String is_to_pay){
        // Each payment update calls this again with its availability; the list listens once.
        if (testsListener != null) testsRef.removeEventListener(testsListener);
        testsRef = FirebaseDatabase.getInstance().getReference("MultiChoiceQuiz").child("Tests").child("Biology");
        testsListener = testsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                testCouts.clear();
                for (DataSnapshot ds: snapshot.getChildren()){
                    TestCout testCout = ds.getValue(TestCout.class);
                    testCouts.add(testCout);

                }

                // A new adapter is built on every update, along with a new Daraja instance, so the
                // grid always reflects the latest list and payment flag.
                testCoutAdapter = new TestCoutAdapter(
                        TestsActivity.this, testCouts, "Biology",
                        "Biology", new Lipa().initDaraja(), is_to_pay
                );
                recyclerTests.setAdapter(testCoutAdapter);

                // The first list delivery reveals the content that was hidden in onCreate.
                nestedScrollView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    /**
     * Runs on every results update. It reconfigures the same chart object and then hands the data
     * to setData, which either reuses the existing data set or creates one.
     */
    private void initChart(int size, List<Result> resultList) {
        chart.setBackgroundColor(Color.WHITE);
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDrawGridBackground(false);

        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        MyMarkerView mv = new MyMarkerView(this, R.layout.custom_marker_view);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.getDescription().setText("Summarized score");
        chart.setGridBackgroundColor(Color.GREEN);
        chart.setBorderColor(Color.GRAY);
        chart.setNoDataText("No Tests");

        // force pinch zoom along both axis
        chart.setPinchZoom(true);

        XAxis xAxis = chart.getXAxis();
        // vertical grid lines
        xAxis.enableGridDashedLine(10f, 5f, 0f);

        // One label per result, and granularity 1 keeps the labels on whole indices.
        xAxis.setLabelCount(size);
        xAxis.setGranularity(1f);
        for (int i = 1; i <=size; i++) {
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Entry index 0 is labeled "Test 1" and index 4 is labeled "Test 5", so the
                    // labels count from one.
                    return "Test "+((int)value + 1);
                }
            });
        }

        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // The left axis is fixed at 0 to 100, so scores are drawn as percentages.
        float max = 100F;
        leftAxis.setAxisMaximum(max);
        leftAxis.setAxisMinimum(0f);

        LimitLine tenline = new LimitLine(9, "Index 10");
        tenline.setLineWidth(4f);
        tenline.enableDashedLine(10f, 10f, 0f);
        tenline.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        tenline.setTextSize(10f);

        // These two lines mark the top and bottom of the score range on the left axis.
        LimitLine llXAxis = new LimitLine(max, "100%%   ");
        llXAxis.setLineWidth(4f);
        llXAxis.enableDashedLine(10f, 10f, 0f);
        llXAxis.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        llXAxis.setTextSize(10f);

        LimitLine zeroLine = new LimitLine(0, "0%%");
        zeroLine.setLineWidth(4f);
        zeroLine.enableDashedLine(10f, 10f, 0f);
        zeroLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        zeroLine.setTextSize(10f);

        // draw limit lines behind data instead of on top
        leftAxis.setDrawLimitLinesBehindData(true);
        xAxis.setDrawLimitLinesBehindData(true);

        // add limit lines
        leftAxis.addLimitLine(llXAxis);
        leftAxis.addLimitLine(zeroLine);

        // add data
        setData(size, max, resultList);

        // draw points over time
        chart.animateX(1500);

        Legend l = chart.getLegend();

        // draw legend entries as lines
        l.setForm(Legend.LegendForm.LINE);
    }




    /**
     * Builds one entry for each parsable score in the first count results. The range argument is
     * not read here.
     */
    private void setData(int count, float range, List<Result> resultList) {

        ArrayList<Entry> values = new ArrayList<>();

        Random rand = new Random();
        int val;

        for (int i = 0; i < count; i++) {
            val = rand.nextInt(100);
            try {
                // The score is a string, so it is parsed. A null or non-numeric score throws
                // NumberFormatException.
                int value = Integer.parseInt(resultList.get(i).getScore());
                // The arithmetic is integer arithmetic. A score of "7" gives 700 / 10 = 70, and
                // "10" gives 100, the top of the axis.
                float score = (value*100) / 10;
                values.add(new Entry(i, score, getResources().getDrawable(R.drawable.star)));

            }catch (NumberFormatException e){
                // Unparsable results are logged and skipped, but their index is consumed, so the
                // remaining points keep their test numbers and the line has a gap.
                Log.e("Null",e.getLocalizedMessage());

            }
        }

        LineDataSet set1;

        // After the first update the chart already holds a data set, so only its values are
        // swapped and the chart is notified. The styling below runs just once.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            set1.notifyDataSetChanged();
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();

        } else {
            // create a dataset and give it a type
            set1 = new LineDataSet(values, "Tests");

            // Icons are off, so the star drawables attached to each entry are not rendered.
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

            if (Utils.getSDKInt() >= 18) {
                // drawable background
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_red);
                set1.setFillColor(Color.LTGRAY);
            } else {
                set1.setFillColor(Color.LTGRAY);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the data sets

            // create a data object with the data sets
            LineData data = new LineData(dataSets);

            // set data
            chart.setData(data);

        }

    }


    /**
     * Listens to the shared PriceData node. The is_to_pay value decides whether tests are open to
     * everyone; otherwise this device's payment record under Payments/parent/title is watched.
     */
    public void loadPaymentDetails(String title, Context context,
                                   String parent, ProgressDialog progressDialog, TextView textView) {
        priceListener = FirebaseDatabase.getInstance().getReference("PriceData")
                .addValueEventListener(new ValueEventListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        Lipa lipa = new Lipa();
                        // Any missing PriceData child makes requireNonNull throw a
                        // NullPointerException, which ends this callback before the tests are
                        // read.
                        String tillNumber = Objects.requireNonNull(snapshot.child("tillNumber").getValue()).toString();
                        String shortCode = Objects.requireNonNull(snapshot.child("shortCode").getValue()).toString();
                        String videoPrice = Objects.requireNonNull(snapshot.child("videoPrice").getValue()).toString();
                        String bookPrice = Objects.requireNonNull(snapshot.child("pdfPrice").getValue()).toString();
                        String contestPrice = Objects.requireNonNull(snapshot.child("contestPrice").getValue()).toString();
                        String passKey = Objects.requireNonNull(snapshot.child("passKey").getValue()).toString();
                        String testQuizPrice = Objects.requireNonNull(snapshot.child("testQuizPrice").getValue()).toString();
                        String allTestsPrice = Objects.requireNonNull(snapshot.child("allTestsPrice").getValue()).toString();
                        String is_to_pay = Objects.requireNonNull(snapshot.child("is_to_pay").getValue()).toString();

                        // When the value is exactly "Sawa", the pay button is hidden and the tests
                        // are loaded with that flag, without checking any payment record.
                        if (is_to_pay.equals("Sawa")){
                            payBtn.setVisibility(View.GONE);
                            readTests(is_to_pay);

                        } else {
                            payTextView.setText("Buy all Tests @ "+allTestsPrice+" /=");
                            // The device's ANDROID_ID is the key for the payment record, so a
                            // purchase is tied to the device and not to the Firebase user.
                            final String android_id = Settings.Secure.getString(context.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);

                            // Each price update reaches this point again, so the previous payment
                            // listener is removed before a new one is added.
                            if (paymentListener != null) paymentRef.removeEventListener(paymentListener);
                            paymentRef = FirebaseDatabase.getInstance().getReference("Payments")
                                    .child(parent)
                                    .child(title)
                                    .child(android_id);
                            paymentListener = paymentRef
                                    .addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                            Lipa lipa = new Lipa();
                                            // A record exists once a checkout has been started for
                                            // this device. Its paid field then decides between
                                            // unlocking the tests and asking for confirmation.
                                            if (snapshot.exists()){
                                                Buyer buyer = snapshot.getValue(Buyer.class);
                                                String paid = buyer.getPaid();
                                                // Only the exact value "Yes" counts as paid. The
                                                // view is set to "Bought", which the branch below
                                                // checks on later updates.
                                                if (paid.equals("Yes")){
                                                    textView.setText("Bought");
                                                    payBtn.setVisibility(View.GONE);
                                                    readTests("Sawa");

                                                } else {
                                                    // If the view already reads "Bought" from an earlier
                                                    // update, the tests stay unlocked even though this
                                                    // record is not marked "Yes".
                                                    if (payTextView.getText().toString().equals("Bought")){
                                                        readTests("Sawa");
                                                        payBtn.setVisibility(View.GONE);

                                                    }else{
                                                        // The tests are loaded with the flag "Zii", and the
                                                        // button now runs a payment check with the short
                                                        // code and pass key instead of opening the checkout.
                                                        readTests("Zii");
                                                        payTextView.setText("Confirm Payments");

                                                        payBtn.setOnClickListener(v-> lipa.checkPayments(shortCode, passKey, title, context,
                                                                parent, progressDialog, textView, payBtn));


                                                    }
                                                }

                                            } else {
                                                // With no record, the tests are loaded with the flag
                                                // "Zii", and the button opens the checkout dialog
                                                // for the all-tests price.
                                                readTests("Zii");
                                                payBtn.setOnClickListener(v-> lipa.showCheckoutDialog(daraja,
                                                        allTestsPrice, context, progressDialog, shortCode,
                                                        tillNumber, passKey, "Buy "+title, "http://shop.example/"
                                                        , "Biology App", title, parent, textView));
                                            }

                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError error) {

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
     * Detaches every listener that was registered, so later snapshots cannot reach views of a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (resultsListener != null) {
            resultsRef.removeEventListener(resultsListener);
        }
        if (profileListener != null) {
            profileRef.removeEventListener(profileListener);
        }
        if (priceListener != null) {
            // The price listener was added to an inline reference, so a new reference to the same
            // path is built to remove it.
            FirebaseDatabase.getInstance().getReference("PriceData").removeEventListener(priceListener);
        }
        if (paymentListener != null) {
            paymentRef.removeEventListener(paymentListener);
        }
        if (testsListener != null) {
            testsRef.removeEventListener(testsListener);
        }
    }

}
