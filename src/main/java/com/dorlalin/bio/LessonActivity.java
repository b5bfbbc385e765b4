/*
 * Shows a list of video lessons read from Firebase and decides whether they are unlocked. onCreate
 * starts loading an interstitial ad and calls loadPaymentDetails, which listens to PriceData. If
 * is_to_pay is "Sawa", videos load with status "Sawa". Otherwise it listens to a Payments record
 * keyed by loc, prod and the device's ANDROID_ID, loads videos as "Sawa" or "Zii", and wires
 * payBtn to a Lipa checkout or payment check. loadVideos rebuilds the adapter on every data
 * change, and all three listeners are held in fields so onDestroy can detach them.
 */
package com.dorlalin.bio;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidstudy.daraja.Daraja;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.LessonAdapter;
import com.dorlalin.bio.mbia_nguru.Buyer;
import com.dorlalin.bio.mbia_nguru.Lipa;
import com.dorlalin.bio.model.Links;

import java.util.ArrayList;
import java.util.List;

public class LessonActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    String level,subject;
    List<Links> lessonList;
    LessonAdapter lessonAdapter;
    /**
     * Stays null until the ad load callback fires, and is set back to null on failure; each
     * adapter gets whatever value this holds when it is built.
     */
    InterstitialAd mInterstitialAd;

    ProgressBar progressBar;

    CardView payBtn;
    TextView payTextView;

    Daraja daraja;
    /**
     * Kept so each listener can be detached before it is replaced, and again in onDestroy.
     */
    ValueEventListener videosListener, priceListener, paymentListener;
    DatabaseReference videosRef, paymentRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);

        // permitAll turns off StrictMode checks for this thread, so disk or network work on the
        // main thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
       
        progressBar=findViewById(R.id.progressBar);
        recyclerView=findViewById(R.id.lesson_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        level=getIntent().getStringExtra("level");
        // Fixed to "4"; with level it forms the lessons node key level+subject+"1", so level "2"
        // reads VideoLessons/241, and a missing level extra gives "null41".
        subject="4";
        lessonList=new ArrayList<>();

        payBtn=findViewById(R.id.payBtn);
        payTextView = findViewById(R.id.payTextView);

        // Built once here and used only by the checkout click handler; the adapter receives its
        // own fresh instance.
        daraja =  new Lipa().initDaraja();

        setTitle("Biology Video Lessons");

        AdRequest adRequest = new AdRequest.Builder().build();

        // Loads asynchronously, so lessons can arrive first and be handed a null ad.
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest,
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


        // With these arguments the payment record path is
        // Payments/WholePackage/AllVideos/<ANDROID_ID>, and the same ProgressDialog is shared by
        // every later Lipa call.
        loadPaymentDetails("AllVideos",LessonActivity.this,"WholePackage",new ProgressDialog(LessonActivity.this), payTextView);

    }

    private void showToast(String s) {

        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * paymentStatus ("Sawa" or "Zii") goes straight into the adapter, which decides per item what
     * the user may open.
     */
    private void loadVideos(String paymentStatus) {


        // Each payment update calls this again with its status; the lessons listen once.
        if (videosListener != null) videosRef.removeEventListener(videosListener);
        videosRef = FirebaseDatabase.getInstance().getReference("VideoLessons").child(level+subject+"1");
        videosListener = videosRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // Clearing first makes each snapshot replace the list instead of appending
                        // duplicates.
                        lessonList.clear();

                        for(DataSnapshot dataSnapshot:snapshot.getChildren()){

                            Links links=dataSnapshot.getValue(Links.class);
                            lessonList.add(links);

                        }

                        // Hidden on the first snapshot and left hidden on later ones.
                        progressBar.setVisibility(View.GONE);

                        // A new adapter is made on every change rather than notifying the old one,
                        // so the current ad reference, status and baseUriVideo extra are picked up
                        // each time.
                        lessonAdapter=new LessonAdapter(LessonActivity.this,lessonList,subject, level+subject+"1",mInterstitialAd,level, getIntent().getStringExtra("baseUriVideo"), new Lipa().initDaraja(),paymentStatus);
                        recyclerView.setAdapter(lessonAdapter);

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }


    /**
     * prod and loc select the payment record, and textView is the label that Lipa and this method
     * update with the purchase state.
     */
    public void loadPaymentDetails(String prod, Context context, String loc, ProgressDialog progressDialog, TextView textView) {

        // Listens on the whole PriceData node, so any price or flag change reruns the full unlock
        // decision and re-registers the payment listener.
        priceListener = FirebaseDatabase.getInstance().getReference("PriceData")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        new Lipa();

                        // Final copies so the click lambdas below can capture them.
                        final String tillNumberFinal, baseUrlFinal, passKeyFinal, all_video_price, is_to_pay;

                        // Every price entry is required; a missing one fails here
                        final String tillNumber = snapshot.child("tillNumber").getValue().toString();
                        final String baseUrl = snapshot.child("shortCode").getValue().toString();
                        snapshot.child("videoPrice").getValue().toString();
                        snapshot.child("pdfPrice").getValue().toString();
                        snapshot.child("contestPrice").getValue().toString();
                        final String passKey = snapshot.child("passKey").getValue().toString();

                        snapshot.child("testQuizPrice").getValue().toString();
                        final String allVideoPrice = snapshot.child("allVideoPrice").getValue().toString();

                        final String sawa_au_zii = snapshot.child("is_to_pay").getValue().toString();

                        tillNumberFinal = tillNumber;
                        baseUrlFinal = baseUrl;
                        passKeyFinal = passKey;
                        all_video_price = allVideoPrice;

                        is_to_pay = sawa_au_zii;

                        // "Sawa" unlocks everything for all users without looking at any payment
                        // record.
                        if(is_to_pay.equals("Sawa")) {

                            payBtn.setVisibility(View.GONE);

                            loadVideos("Sawa");

                        } else {

                            // The record is tied to the device ID, not the signed-in user, so a
                            // purchase follows the device.
                            final String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                            // Without removing the old listener, every PriceData change would add
                            // another payment listener and rebuild the list several times.
                            if (paymentListener != null) paymentRef.removeEventListener(paymentListener);
                            paymentRef = FirebaseDatabase.getInstance().getReference("Payments").child(loc).child(prod).child(android_id);
                            paymentListener = paymentRef
                                    .addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshot) {

                                            Lipa lipa = new Lipa();

                                            // No record under this device means no purchase was
                                            // ever started, so the else branch offers checkout.
                                            if(snapshot.exists()) {

                                                Buyer buyer = snapshot.getValue(Buyer.class);
                                                // Only the exact string "Yes" unlocks; any other
                                                // value goes to the confirm-payment path.
                                                if (buyer.getPaid().equals("Yes")) {
                                                    //hapa video zipo

                                                    textView.setText("Bought");

                                                    payBtn.setVisibility(View.GONE);
                                                    loadVideos("Sawa");


                                                } else {
                                                    //hapa video hakuna

                                                    if(payTextView.getText().toString().equals("Bought")){
                                                        // A label already showing "Bought" from an earlier
                                                        // "Yes" snapshot keeps the lessons unlocked even if
                                                        // the record later changes.
                                                        loadVideos("Sawa");
                                                        payBtn.setVisibility(View.GONE);

                                                    } else{

                                                        // Lessons show as locked, and the button now
                                                        // confirms an existing payment instead of starting a
                                                        // new one.
                                                        loadVideos("Zii");
                                                        payTextView.setText("Confirm Payments");
                                                        payBtn.setOnClickListener(v-> {

                                                            // Uses the shortCode value (stored as baseUrlFinal)
                                                            // and the passkey from PriceData, together with the
                                                            // same prod/loc path.
                                                            lipa.checkPayments(baseUrlFinal, passKeyFinal,prod,context, loc,progressDialog,textView, payBtn);

                                                        });

                                                    }

                                                }
                                            } else {
                                                //hapa video hakuna
                                                loadVideos("Zii");

                                                payBtn.setOnClickListener( v-> {

                                                    // Starts checkout for all_video_price; with this
                                                    // activity's arguments the description reads "Buy
                                                    // AllVideos".
                                                    lipa.showCheckoutDialog(daraja,all_video_price, context,progressDialog,baseUrlFinal,tillNumberFinal,passKeyFinal,"Buy "+prod, "http://callback.example/", "Biology App", prod, loc, textView);

                                                });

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (priceListener != null) {
            // A reference rebuilt for the same PriceData path, since the original one was not
            // stored.
            FirebaseDatabase.getInstance().getReference("PriceData").removeEventListener(priceListener);
        }
        if (paymentListener != null) {
            paymentRef.removeEventListener(paymentListener);
        }
        if (videosListener != null) {
            videosRef.removeEventListener(videosListener);
        }
    }

}
