/*
 * Sells coins for M-Pesa payments, one coin per shilling of the chosen amount, and shows the
 * wallet balance. onCreate sends signed-out users to ActivityLogin. Otherwise loadWallet keeps the
 * balance live, while loadPayment reads the till settings once and watches this device's pending
 * checkout record. With no record, the button starts a Lipa checkout; with an unpaid record, it
 * asks Lipa to check the payment. A record marked paid is deleted, and its productPrice is added
 * to the wallet by credit.
 */
package com.dorlalin.bio.livematch;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.androidstudy.daraja.Daraja;
import com.dorlalin.bio.ActivityLogin;
import com.dorlalin.bio.R;
import com.dorlalin.bio.livematch.model.Wallet;
import com.dorlalin.bio.mbia_nguru.Buyer;
import com.dorlalin.bio.mbia_nguru.Lipa;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

/**
 * Buys coins with M-Pesa through Lipa, one coin a shilling. The checkout is kept under
 * Payments/Coins/&lt;uid&gt;/&lt;device id&gt;; once M-Pesa confirms it, the record is removed and its
 * amount added to CoinWallet/&lt;uid&gt;/coinAmount, so that more coins can be bought.
 */
public class DepositCoinsActivity extends AppCompatActivity {
    Spinner amountSpinner;
    TextView balanceText, statusText, payTextView;
    CardView payBtn;
    FirebaseUser firebaseUser;
    Daraja daraja;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_coins);
        // Lipa checks the payment on the calling thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        amountSpinner = findViewById(R.id.amountSpinner);
        balanceText = findViewById(R.id.balanceText);
        statusText = findViewById(R.id.statusText);
        payTextView = findViewById(R.id.payTextView);
        payBtn = findViewById(R.id.payBtn);
        setTitle("Buy Coins");

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            startActivity(new Intent(this, ActivityLogin.class));
            finish();
            // Returning here stops onCreate before any database path is built from the missing
            // uid.
            return;
        }
        daraja = new Lipa().initDaraja();
        progressDialog = new ProgressDialog(this);
        loadWallet();
        loadPayment();
    }

    private void loadWallet() {
        FirebaseDatabase.getInstance().getReference("CoinWallet").child(firebaseUser.getUid())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Wallet wallet = snapshot.getValue(Wallet.class);
                        // A missing wallet node shows a balance of 0 instead of failing.
                        balanceText.setText("Balance: 🥇 " + (wallet == null ? 0 : wallet.getCoinAmount()));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
    }

    private void loadPayment() {
        String uid = firebaseUser.getUid();
        // Keying the record by device id gives each device of one account its own pending
        // checkout.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        DatabaseReference payment = FirebaseDatabase.getInstance().getReference("Payments")
                .child("Coins").child(uid).child(deviceId);
        FirebaseDatabase.getInstance().getReference("PriceData").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot priceData) {
                // tillNumber, shortCode and passKey must exist under PriceData; requireNonNull
                // throws if any of them is missing.
                String tillNumber = Objects.requireNonNull(priceData.child("tillNumber").getValue()).toString();
                String shortCode = Objects.requireNonNull(priceData.child("shortCode").getValue()).toString();
                String passKey = Objects.requireNonNull(priceData.child("passKey").getValue()).toString();
                // A live listener, so the screen changes each time the record is written, updated
                // or removed.
                payment.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A new Lipa for each change, used by whichever button handler this change
                        // installs.
                        Lipa lipa = new Lipa();
                        // With no pending record, the button offers a new checkout for the
                        // spinner's selected amount.
                        if (!snapshot.exists()) {
                            payBtn.setVisibility(View.VISIBLE);
                            payTextView.setText("Buy coins");
                            statusText.setText("");
                            payBtn.setOnClickListener(v -> lipa.showCheckoutDialog(daraja,
                                    amountSpinner.getSelectedItem().toString(), DepositCoinsActivity.this,
                                    progressDialog, shortCode, tillNumber, passKey, "Buy coins",
                                    "http://shop.example/", "Biology App", uid, "Coins", statusText));
                            return;
                        }
                        // The coin count is the record's productPrice, parsed from text; a
                        // non-numeric value throws NumberFormatException.
                        int coins = Integer.parseInt(String.valueOf(snapshot.child("productPrice").getValue()));
                        // Buyer.getPaid() must be exactly "Yes" to count as paid. Any other value,
                        // including null, leaves the payment pending.
                        if ("Yes".equals(Objects.requireNonNull(snapshot.getValue(Buyer.class)).getPaid())) {
                            // The record is removed first and the wallet credited in the
                            // completion callback. The removal fires the no-record branch, which
                            // restores the buy button. For example, a paid record with
                            // productPrice 100 is deleted, then 100 coins are added.
                            payment.removeValue((error, ref) -> credit(coins));
                        } else {
                            statusText.setText("Not paid yet: pay KES " + coins + " on your phone, then confirm the payment.");
                            payTextView.setText("Confirm payment");
                            payBtn.setOnClickListener(v -> lipa.checkPayments(shortCode, passKey, uid,
                                    DepositCoinsActivity.this, "Coins", progressDialog, statusText, payBtn));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Adds coins to coinAmount in a transaction, so a concurrent change is retried against the
     * newest value and not overwritten. A missing amount counts as 0, so crediting 50 to an empty
     * wallet stores 50.
     */
    private void credit(int coins) {
        FirebaseDatabase.getInstance().getReference("CoinWallet").child(firebaseUser.getUid()).child("coinAmount")
                .runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                        Integer amount = mutableData.getValue(Integer.class);
                        mutableData.setValue((amount == null ? 0 : amount) + coins);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                        statusText.setText(coins + " coins added to your wallet");
                    }
                });
    }
}
