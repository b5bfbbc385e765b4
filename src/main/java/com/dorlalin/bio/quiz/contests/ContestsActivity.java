/*
 * Shows contests from Firebase Realtime Database and locks or unlocks them according to a payment
 * record. onCreate sets up the views and calls loadPaymentDetails. That method listens to
 * PriceData. If is_to_pay is "Sawa", contests load unlocked. Otherwise it listens to the device's
 * entry under Payments and picks "Sawa" or "Zii" from the stored paid flag. It then points the pay
 * button at a Lipa checkout or payment check. readContests re-attaches one contests listener and
 * rebuilds the adapter with that availability. onDestroy detaches the stored listeners.
 */
package com.dorlalin.bio.quiz.contests;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidstudy.daraja.Daraja;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import com.dorlalin.bio.quiz.contests.adapters.ContestsAdapter;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Fields are shared between the nested Firebase callbacks; each listener handle is kept beside its
 * reference so it can be detached on re-registration or in onDestroy.
 */
public class ContestsActivity extends AppCompatActivity {
RecyclerView recyclerView;
FirebaseUser user;
ArrayList<Contest> contestArrayList;
ContestsAdapter contestsAdapter;
DatabaseReference mDatabase;
String duration;
ProgressBar progressBar;
CardView payBtn;
TextView payTextView;
Daraja daraja;
ValueEventListener contestsListener, priceListener, paymentListener;
/**
 * Reassigned on every PriceData update, and non-null whenever paymentListener is non-null.
 */
DatabaseReference paymentRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contests);

//        Adding below lines to enable Internet on the main thread instead of background thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        progressBar = findViewById(R.id.progressBar);
        payBtn = findViewById(R.id.payBtn);
        payTextView = findViewById(R.id.payTextView);
        // This instance feeds the checkout dialog; the adapter is handed a separate instance on
        // each rebuild.
        daraja = new Lipa().initDaraja();

        setTitle("Biology contests");

       FloatingActionButton whatsUsBtn = findViewById(R.id.whatsAppUs);

        recyclerView = findViewById(R.id.contestsRecycler);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayout = new LinearLayoutManager(this);
        linearLayout.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayout);

        contestArrayList = new ArrayList<>();

        // Opens a chat with a prefilled text by viewing the URL inside one specific package; the
        // resolveActivity check makes the tap do nothing when no activity can handle it.
        whatsUsBtn.setOnClickListener(view -> {

            Intent sendIntent = new Intent("android.intent.action.MAIN");
            sendIntent.setAction(Intent.ACTION_VIEW);
            sendIntent.setPackage("com.whatsapp");
            String url = "https://api.whatsapp.com/send?phone=" +"+254700000000"+"&text=" + " Hello message from Biology Notes user, ";
            sendIntent.setData(Uri.parse(url));
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(sendIntent);
            }
        });

        // The title "AllContests" and path "WholePackage" give the payment record
        // Payments/WholePackage/AllContests/<device ID>; payTextView is passed as textView, so
        // both names refer to the same view.
        loadPaymentDetails("AllContests", ContestsActivity.this, "WholePackage"
                , new ProgressDialog(ContestsActivity.this), payTextView);
    }

    private void readKeyFeatures() {
        FirebaseDatabase.getInstance().getReference("KeyFeatures").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // requireNonNull throws if ContestDuration is absent, so that child must exist.
                duration = Objects.requireNonNull(snapshot.child("ContestDuration").getValue()).toString();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    /**
     * Reads every child of Contests/AvailableContests into the list and installs a fresh adapter
     * carrying the given availability, "Sawa" or "Zii", captured when the listener is created.
     */
    public void readContests(String availability){

//        The availability is to be sent to adapter for further processing

        FirebaseUser user1 = FirebaseAuth.getInstance().getCurrentUser();

        mDatabase = FirebaseDatabase.getInstance().getReference().child("Contests").child("AvailableContests");

        // Each payment update calls this again with its availability; the list listens once.
        if (contestsListener != null) mDatabase.removeEventListener(contestsListener);
        contestsListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Cleared first so each snapshot replaces the list instead of appending duplicates
                // of existing contests.
                contestArrayList.clear();
                // The spinner is hidden on the first callback even when there are no contests.
                progressBar.setVisibility(View.GONE);
                for (DataSnapshot dataSnapshot : snapshot.getChildren()){
                    Contest contest = dataSnapshot.getValue(Contest.class);
                    contestArrayList.add(contest);
                }

                // Each data change builds a new adapter rather than notifying the old one.
                contestsAdapter = new ContestsAdapter(ContestsActivity.this, contestArrayList, user1, new Lipa().initDaraja(), availability);
                recyclerView.setAdapter(contestsAdapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
    /**
     * Registers a listener on PriceData; every update re-evaluates whether payment is needed and
     * rewires the pay button with the latest prices and keys.
     */
    public void loadPaymentDetails(String contestTitle, Context ctx, String path, ProgressDialog progressDialog, TextView textView) {

        priceListener = FirebaseDatabase.getInstance().getReference("PriceData")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Lipa lipa = new Lipa();

                        // Each of these calls toString on getValue, so any missing child throws
                        // and the rest of this update is skipped.
                        String consumer_key = dataSnapshot.child("tillNumber").getValue().toString();
                        String consumer_secret = dataSnapshot.child("shortCode").getValue().toString();
                        String courseFullPrice = dataSnapshot.child("videoPrice").getValue().toString();
                        String quizFullPrice = dataSnapshot.child("pdfPrice").getValue().toString();
                        String notesFullPrice = dataSnapshot.child("contestPrice").getValue().toString();
                        String stkPass = dataSnapshot.child("passKey").getValue().toString();
                        String burundiFullPrice = dataSnapshot.child("testQuizPrice").getValue().toString();
                        // allContestsPrice is the amount later handed to the checkout dialog.
                        String txtFullPrice = dataSnapshot.child("allContestsPrice").getValue().toString();
                        String availability4pay = dataSnapshot.child("is_to_pay").getValue().toString();

                        // With "Sawa" no payment record is consulted at all and the pay button is
                        // hidden.
                        if (availability4pay.equals("Sawa")){
                            payBtn.setVisibility(View.GONE);

                            readContests("Sawa");

                        }else {
                            // The payment record is keyed by the device's Android ID, so a
                            // purchase is tied to the device rather than the signed-in user.
                            String deviceId = Settings.Secure.getString(ctx.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);

                            // Every PriceData update reaches here, so the previous payment
                            // listener is removed first; otherwise old and new listeners would
                            // both fire.
                            if (paymentListener != null) paymentRef.removeEventListener(paymentListener);
                            paymentRef = FirebaseDatabase.getInstance().getReference().child("Payments").child(path)
                                    .child(contestTitle).child(deviceId);
                            paymentListener = paymentRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    Lipa lipa = new Lipa();
                                    // Three outcomes: record marked "Yes", record present but
                                    // unpaid, or no record yet.
                                    if (snapshot.exists()) {
                                        Buyer buyerDetails = snapshot.getValue(Buyer.class);

                                        //Now show if the payment is confirmed or not
                                        assert buyerDetails != null;
                                        // getPaid must not return null, because equals is called
                                        // on it directly.
                                        String pStatus = buyerDetails.getPaid();
                                        if (pStatus.equals("Yes")){
                                            //Now proceed
                                            textView.setText("Bought");
                                            payBtn.setVisibility(View.GONE);

                                            readContests("Sawa");

                                        } else {
                                            // If the label already reads "Bought" from an earlier
                                            // update in this screen, the contests stay unlocked
                                            // even though the record now says otherwise.
                                            String cost1 = payTextView.getText().toString();
                                            if(cost1.equals("Bought")){
                                                readContests("Sawa");

                                                payBtn.setVisibility(View.GONE);
                                            } else {
                                                readContests("Zii");

                                                payTextView.setText("Confirm Payments");
                                                // Any click listener set by an earlier update is
                                                // replaced here, so a tap uses only the values from
                                                // the most recent PriceData update.
                                                payBtn.setOnClickListener(view -> {
                                                    lipa.checkPayments(consumer_secret, stkPass,
                                                            contestTitle, ctx, path, progressDialog, textView, payBtn);
                                                });
                                            }
                                        }

                                    } else {
                                        //Show checkout modal/dialog
                                        readContests("Zii");

                                        // With no record, the button opens checkout; for this
                                        // screen the description becomes "Buy AllContests" and the
                                        // amount is allContestsPrice.
                                        payBtn.setOnClickListener(view -> {
                                            lipa.showCheckoutDialog(daraja, txtFullPrice, ctx, progressDialog, consumer_secret, consumer_key, stkPass,
                                                    "Buy " + contestTitle, "http://app-vendor.example/", "Biology App", contestTitle, path, textView);

                                        });
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        } } @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Each remove call runs only when its listener was registered; the listeners' references are
     * assigned in the same steps as the listeners, so none is null at that point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (priceListener != null) {
            FirebaseDatabase.getInstance().getReference("PriceData").removeEventListener(priceListener);
        }
        if (paymentListener != null) {
            paymentRef.removeEventListener(paymentListener);
        }
        if (contestsListener != null) {
            mDatabase.removeEventListener(contestsListener);
        }
    }
}
