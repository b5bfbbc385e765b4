/*
 * Runs a paid account-verification checkout. It first checks the device against the stored
 * profile, then reads price and payment settings from the PriceData node. The user pays either
 * through a Daraja express request followed by status polling, or through the Rave checkout
 * screen. Control runs onCreate → switchOff → showDialogD → loadCartItems, and its pay button
 * branches on paymentMethod; the Daraja path continues loadPaymentDetails → performPurchase →
 * localPayment → checkPayments. Both paths end in addPaidData, and shared fields such as
 * cartPrice, toKesConst, tried and views found in earlier steps carry state between the callbacks,
 * so the steps must run in that order.
 */
package com.dorlalin.bio.verify;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidstudy.daraja.Daraja;
import com.androidstudy.daraja.DarajaListener;
import com.androidstudy.daraja.model.AccessToken;
import com.androidstudy.daraja.model.LNMExpress;
import com.androidstudy.daraja.model.LNMResult;
import com.androidstudy.daraja.util.Env;
import com.androidstudy.daraja.util.TransactionType;
import com.flutterwave.raveandroid.RaveConstants;
import com.flutterwave.raveandroid.RavePayActivity;
import com.flutterwave.raveandroid.RavePayManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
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
import com.dorlalin.bio.LegalActivity;
import com.dorlalin.bio.LogoutHelper;
import com.dorlalin.bio.R;
import com.dorlalin.bio.SearchActivity;
import com.dorlalin.bio.UriaKuri;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.mbia.Utils;
import com.dorlalin.bio.mbia.VerifyMbeca;
import com.dorlalin.bio.model.Cart;
import com.dorlalin.bio.model.Notification;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.notification.Client;
import com.dorlalin.bio.notification.Data;
import com.dorlalin.bio.notification.MyResponse;
import com.dorlalin.bio.notification.Sender;
import com.dorlalin.bio.notification.Token;
import com.dorlalin.bio.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Single-screen checkout whose steps talk to each other only through the fields below and through
 * asynchronous Firebase, Daraja, Retrofit and timer callbacks, all delivered on the main thread.
 */
public class GetVerifiedActivity extends AppCompatActivity {

    /**
     * OAuth token delivered later by the Daraja callback in initDaraja; it stays null until that
     * callback has fired.
     */
    private String access_token;
    /**
     * Found in showDialogD and hidden or shown again by loadPaymentDetails and checkPayments, so
     * showDialogD must run before either of them.
     */
    RecyclerView recyclerView;

    ArrayList<Cart> cartArrayList;
    /**
     * Base verification price read from PriceData/verifyPrice in loadCartItems; charged amounts
     * are this times toKesConst, and addPaidData stores it as productPrice.
     */
    int cartPrice = 0;
    boolean card = false;
    boolean mpesa = false;
    boolean paypal = false;
    /**
     * True while a Daraja payment status check is outstanding; onBackPressed uses it to warn
     * before leaving, and checkPayments clears it on every final status.
     */
    boolean tried = false;
    boolean notify = false;
    double rating;
    Daraja daraja;
    /**
     * Pay button found in showDialogD; loadCartItems enables it and attaches the click handler
     * once the price is known.
     */
    CardView payNow;
    TextView textTerms;
    /**
     * Whole-number multiplier parsed from PriceData/toKes and applied to cartPrice before
     * charging, e.g. verifyPrice 5 and toKes 100 give 500.
     */
    int toKesConst;
    int estimatedAmount;
    /**
     * These two layouts are assigned only inside loadPaymentDetails, and checkPayments reads them,
     * so a status check assumes that screen has been shown.
     */
    LinearLayout paymentCard;
    RelativeLayout relativeLayout;
    private int coinInWallet = 0;
    int pos = 0;
    int i;
    boolean no_coin;
    FirebaseUser  firebaseUser;
    /**
     * Timer for the current status check; localPayment and each rescheduling branch of
     * checkPayments replace it with a new instance.
     */
    CountDownTimer countDownTimer;
    DatabaseReference reference;
    /**
     * Used by the Daraja flow: shown before the express request and dismissed when Daraja answers;
     * progressDialog1 is the separate dialog shown during status polling.
     */
    ProgressDialog progressDialog;
    ProgressDialog progressDialog1;
    RavePayManager raveManager;

    APIService apiService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_verified);

        // permitAll lifts StrictMode checks on the main thread, where checkPayments runs from a
        // CountDownTimer and waits for the synchronous VerifyMbeca status call's return value.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        progressDialog = new ProgressDialog(GetVerifiedActivity.this);
        progressDialog.setTitle("Please wait . . . ");

        textTerms = findViewById(R.id.textTerms);

        // Creating the Daraja client here starts the token fetch early, so the token has a chance
        // to arrive before the user reaches performPurchase.
        daraja = initDaraja();

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Retrofit client aimed at the FCM base address; sendNotification posts its Sender
        // payloads through it.
        apiService = Client.getClient("https://fcm.googleapis.com/").create(APIService.class);

        // With no signed-in user, switchOff is never called, so the checkout views are never set
        // up and the pay button keeps no handler.
        if (firebaseUser != null) {
            switchOff(firebaseUser);
        }

        textTerms.setOnClickListener(v -> {
            startActivity(new Intent(GetVerifiedActivity.this, LegalActivity.class)
                    .putExtra("legal","termsUrl"));
        });

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


    }


    /**
     * Builds the checkout screen for a user whose device check passed. The RecyclerView and payNow
     * must be assigned before loadCartItems, because its listener and later steps dereference
     * them. The three card listeners keep one selection: each click sets exactly one of card,
     * mpesa, paypal to true and paints that card orange while the other two turn white.
     */
    private void showDialogD(String id, String userName, String useremail) {
        recyclerView = findViewById(R.id.checkout_recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(GetVerifiedActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        TextView totalNumberofItem = findViewById(R.id.number_of_items);
        TextView totalAmount = findViewById(R.id.amount_price);
        CardView visaCard = findViewById(R.id.visaCard);
        CardView mpesaCard = findViewById(R.id.mpesaCard);
        CardView paypalCard = findViewById(R.id.paypalCard);
        payNow = findViewById(R.id.checkout);

        visaCard.setOnClickListener(v -> {
            mpesa = false;
            paypal = false;
            card = true;
            visaCard.setCardBackgroundColor(Color.parseColor("#EF6C00")); //orange
            mpesaCard.setCardBackgroundColor(Color.parseColor("#FFFFFF")); //white

            paypalCard.setCardBackgroundColor(Color.parseColor("#FFFFFF")); //white
        });

        mpesaCard.setOnClickListener(v -> {
            mpesa = true;
            paypal = false;
            card = false;
            visaCard.setCardBackgroundColor(Color.parseColor("#FFFFFF")); //white
            mpesaCard.setCardBackgroundColor(Color.parseColor("#EF6C00")); //orange
            paypalCard.setCardBackgroundColor(Color.parseColor("#FFFFFF")); //white

        });

        paypalCard.setOnClickListener(v -> {
            mpesa = false;
            paypal = true;
            card = false;
            visaCard.setCardBackgroundColor(Color.parseColor("#FFFFFF")); //white
            mpesaCard.setCardBackgroundColor(Color.parseColor("#FFFFFF")); //white
            paypalCard.setCardBackgroundColor(Color.parseColor("#EF6C00")); //orange

        });

        // Runs last so payNow is already assigned when the PriceData callback enables it and
        // attaches the click handler.
        loadCartItems(id, firebaseUser, recyclerView, totalAmount, totalNumberofItem, userName, useremail);


    }


    /**
     * Opens the Rave checkout for mobile-money payment in KES. It reads keys and the toKes
     * multiplier from PriceData and charges amount * toKesConst, e.g. amount 5 with toKes 100
     * charges 500. The transaction reference is the current epoch milliseconds plus "Ref". The
     * Rave result comes back through onActivityResult.
     */
    private void processMpesaPayments(int amount, String email, String fName, String lName, String phone, String reference) {

        FirebaseDatabase.getInstance().getReference("PriceData")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            // Every key read below goes through requireNonNull, so a PriceData
                            // node that exists but lacks one of them throws NullPointerException
                            // instead of reaching the else branch.
                            String tillNumber = Objects.requireNonNull(snapshot.child("tillNumber").getValue()).toString();
                            String shortCode = Objects.requireNonNull(snapshot.child("shortCode").getValue()).toString();
                            String passKey = Objects.requireNonNull(snapshot.child("passKey").getValue()).toString();
                            String constantRate = Objects.requireNonNull(snapshot.child("constantRate").getValue()).toString();
                            String toKes = Objects.requireNonNull(snapshot.child("toKes").getValue()).toString();
                            String PublicKey = Objects.requireNonNull(snapshot.child("PublicKey").getValue()).toString();
                            String EncryptionKey = Objects.requireNonNull(snapshot.child("EncryptionKey").getValue()).toString();
                            String Currency = Objects.requireNonNull(snapshot.child("Currency").getValue()).toString();

                            // Integer.parseInt throws NumberFormatException if toKes holds a
                            // non-integer such as "100.5".
                            toKesConst = Integer.parseInt(toKes);
                            rating = Double.parseDouble(constantRate);

                            new RavePayManager(GetVerifiedActivity.this).setAmount(amount * toKesConst)
                                    .setEmail(email)
                                    .setfName(fName)
                                    .setlName(lName)
                                    .setCountry("KE")
                                    .setCurrency("KES")
                                    .setNarration("Purchase Media")
                                    .setPublicKey(PublicKey)
                                    .setEncryptionKey(EncryptionKey)
                                    .setTxRef(System.currentTimeMillis() + "Ref")
                                    .acceptMpesaPayments(true)
                                    .onStagingEnv(false)
                                    .withTheme(R.style.FlutterWave)
                                    .showStagingLabel(false)
                                    .initialize();

                        } else {
                            Toast.makeText(GetVerifiedActivity.this, "Sorry try again later", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


    }

    /**
     * Rave checkout for card and UK payments: the amount is passed as given, without the toKes
     * multiplier, and the currency comes from PriceData/Currency rather than a fixed code.
     */
    private void processBankPayments(double amount, String email, String fName, String lName, String phone, String reference) {

        FirebaseDatabase.getInstance().getReference("PriceData")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            String tillNumber = Objects.requireNonNull(snapshot.child("tillNumber").getValue()).toString();
                            String shortCode = Objects.requireNonNull(snapshot.child("shortCode").getValue()).toString();
                            String passKey = Objects.requireNonNull(snapshot.child("passKey").getValue()).toString();
                            String constantRate = Objects.requireNonNull(snapshot.child("constantRate").getValue()).toString();
                            String toKes = Objects.requireNonNull(snapshot.child("toKes").getValue()).toString();
                            String PublicKey = Objects.requireNonNull(snapshot.child("PublicKey").getValue()).toString();
                            String EncryptionKey = Objects.requireNonNull(snapshot.child("EncryptionKey").getValue()).toString();
                            String Currency = Objects.requireNonNull(snapshot.child("Currency").getValue()).toString();


                            new RavePayManager(GetVerifiedActivity.this).setAmount(amount)
                                    .setEmail(email)
                                    .setfName(fName)
                                    .setlName(lName)
                                    .setCurrency(Currency)
                                    .setNarration("Purchase Goods")
                                    .setPublicKey(PublicKey)
                                    .setEncryptionKey(EncryptionKey)
                                    .setTxRef(System.currentTimeMillis() + "Ref")
                                    .acceptCardPayments(true)
                                    .acceptUkPayments(true)
                                    .onStagingEnv(false)
                                    .showStagingLabel(false)
                                    .initialize();

                        } else {
                            Toast.makeText(GetVerifiedActivity.this, "Sorry try again later", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


    }

    /**
     * Same Rave setup as processBankPayments, but with currency fixed to EUR and account payments
     * also accepted; it parses constantRate into rating but charges amount unchanged.
     */
    private void processUKPayments(double amount, String email, String fName, String lName, String phone, String reference) {

        FirebaseDatabase.getInstance().getReference("PriceData")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            String tillNumber = Objects.requireNonNull(snapshot.child("tillNumber").getValue()).toString();
                            String shortCode = Objects.requireNonNull(snapshot.child("shortCode").getValue()).toString();
                            String passKey = Objects.requireNonNull(snapshot.child("passKey").getValue()).toString();
                            String constantRate = Objects.requireNonNull(snapshot.child("constantRate").getValue()).toString();
                            String toKes = Objects.requireNonNull(snapshot.child("toKes").getValue()).toString();
                            String PublicKey = Objects.requireNonNull(snapshot.child("PublicKey").getValue()).toString();
                            String EncryptionKey = Objects.requireNonNull(snapshot.child("EncryptionKey").getValue()).toString();
                            String Currency = Objects.requireNonNull(snapshot.child("Currency").getValue()).toString();

                            rating = Double.parseDouble(constantRate);


                            new RavePayManager(GetVerifiedActivity.this).setAmount(amount)
                                    .setEmail(email)
                                    .setfName(fName)
                                    .setlName(lName)
                                    .setCurrency("EUR")
                                    .setNarration("Purchase Goods")
                                    .setPublicKey(PublicKey)
                                    .setEncryptionKey(EncryptionKey)
                                    .setTxRef(System.currentTimeMillis() + "Ref")
                                    .acceptCardPayments(true)
                                    .acceptUkPayments(true)
                                    .acceptAccountPayments(true)
                                    .onStagingEnv(false)
                                    .showStagingLabel(false)
                                    .initialize();

                        } else {
                            Toast.makeText(GetVerifiedActivity.this, "Sorry try again later", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


    }


    /**
     * Notifies one fixed recipient that a user was verified. It first hands the message to
     * Notification.sendPrivateNotification, then looks up that recipient's FCM token under Tokens
     * and posts a push whose body includes totalAmount. If the push request fails, the user is
     * sent to UriaKuri with the task cleared.
     */
    private void sendNotification(FirebaseUser firebaseUser, String totalAmount) {


        String UserName = "User Verified:  ";
        String message = "User Registered";
        String type = "sold";
        String uriaKuri = "LyRxMpqhH8SuKcZNrV9ewRxgkmk2";

        Notification notification = new Notification();

        notification.sendPrivateNotification(firebaseUser, UserName, message, type, uriaKuri);


        // orderByKey().equalTo(key) returns at most one child, so the loop below sends at most one
        // push.
        FirebaseDatabase.getInstance().getReference("Tokens").orderByKey().equalTo("LyRxMpqhH8SuKcZNrV9ewRxgkmk2")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                            Token token = dataSnapshot.getValue(Token.class);
                            String user = firebaseUser.getUid();
                            int icon = R.mipmap.elimucup_launcher;
                            String body = "Hello a new user have been verified on ElimuCup for " + totalAmount + " Your earnings have been added to your profile.";
                            String title = "User Verification: ";
                            String sent = uriaKuri;
                            String sentType = "media";
                            Data data = new Data(user, icon, body, title, sent, sentType);
                            // requireNonNull throws if the Tokens child cannot be mapped to a
                            // Token.
                            Sender sender = new Sender(data, Objects.requireNonNull(token).getToken());

                            apiService.sendNotification(sender)
                                    .enqueue(new Callback<MyResponse>() {
                                        @Override
                                        public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                            // Only HTTP 200 is inspected; any other status leaves
                                            // the screen as it is, while a transport failure goes
                                            // to onFailure.
                                            if (response.code() == 200) {
                                                int success = response.body().success;
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<MyResponse> call, Throwable t) {

                                            // NEW_TASK | CLEAR_TASK removes this checkout from the
                                            // back stack, so Back from UriaKuri cannot return
                                            // here.
                                            startActivity(new Intent(GetVerifiedActivity.this, UriaKuri.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                            finish();
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


    }

    // Signs the user out when the profile is logged in on another device
    private void switchOff(FirebaseUser fUser) {
        // The listener on this profile stays attached, so the device check runs again on every
        // later change to the profile, not just once.
        DatabaseReference reference1 = FirebaseDatabase.getInstance().getReference("profiles").child(fUser.getUid());
        // ANDROID_ID is the per-device value compared with the profile's loggedDevice.
        String fAndroidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);


        reference1.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Profile profile = snapshot.getValue(Profile.class);
                    // Mismatch path: the user's Cart node is removed first, and only in the
                    // removal's completion callback does the screen move to SearchActivity, sign
                    // out and finish, so the cart is cleared before the session ends.
                    if (!Objects.requireNonNull(profile).getLoggedDevice().equals(fAndroidId)) {
                        FirebaseDatabase.getInstance().getReference("Cart")
                                .child(fUser.getUid()).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError error, @NonNull DatabaseReference ref) {
                                startActivity(new Intent(GetVerifiedActivity.this, SearchActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                new LogoutHelper().signOut(GetVerifiedActivity.this);
                                finish();
                            }
                        });
                    } else {

                        // On a match, the checkout is built with the profile's name and email,
                        // which later go to the Rave checkout in processMpesaPayments.
                        showDialogD(fUser.getUid(), profile.getUserName(), profile.getUserEmail());
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Shows a confirm dialog for paying from the coin balance. Once PriceData loads it computes
     * estimatedAmount = (int)(rating * cartPrice), e.g. rating 1.5 and cartPrice 5 give 7. OK
     * disables payNow and runs a transaction on coinAmount, after which the payment is recorded.
     * Cancel switches to the Daraja phone-number form instead.
     */
    private void showPayDialog(String s, String userName, int price) {
        ProgressDialog progressDialog = new ProgressDialog(GetVerifiedActivity.this);
        progressDialog.setTitle("Loading . . .");
        progressDialog.show();
        FirebaseDatabase.getInstance().getReference("PriceData").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                progressDialog.dismiss();

                String constantRate = Objects.requireNonNull(snapshot.child("constantRate").getValue()).toString();
                String toKes = Objects.requireNonNull(snapshot.child("toKes").getValue()).toString();
                toKesConst = Integer.parseInt(toKes);
                rating = Double.parseDouble(constantRate);
                estimatedAmount = (int) (rating * cartPrice);

                AlertDialog.Builder builder;
                LayoutInflater inflater1 = LayoutInflater
                        .from(GetVerifiedActivity.this);

                final View dialogView = inflater1
                        .inflate(R.layout.confirm_payment, null);

                TextView messageText = dialogView.findViewById(R.id.messageText);
                TextView diaTitle = dialogView.findViewById(R.id.diaTitle);
                diaTitle.setText("Complete your Payment");
                messageText.setText(s);
                CardView cancelButton = dialogView.findViewById(R.id.cancelButton);
                CardView okButton = dialogView.findViewById(R.id.okButton);
                TextView followtxt = dialogView.findViewById(R.id.followtxt);
                followtxt.setText("Pay Via M-pesa");

                builder = new AlertDialog.Builder(GetVerifiedActivity.this);

                builder.setView(dialogView);
                AlertDialog dialog = builder.create();
                dialog.show();
                //performing positive action
                okButton.setOnClickListener(view -> {


                    payNow.setEnabled(false);

                    final String orderId = UUID.randomUUID().toString();

                    dialog.dismiss();


                    reference.child("coinAmount").runTransaction(new Transaction.Handler() {
                        @NonNull
                        @Override
                        public Transaction.Result doTransaction(@NonNull MutableData currentData) {

                            // Transaction rule: a missing balance is written as 0; otherwise price
                            // is subtracted with no lower bound, so 3 coins with price 5 becomes
                            // -2.
                            final Integer coins = currentData.getValue(Integer.class);
                            if (coins == null) {
                                currentData.setValue(0);
                            } else {
                                currentData.setValue(coins - price);
                            }
                            return Transaction.success(currentData);
                        }

                        @Override
                        public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                            LogUtil.logInfo("CheckOut", "Updating downloads count transaction is completed.");


                            // A fresh timestamp from Utils.getTimestamp becomes the stored
                            // paymentDate; the UUID orderId made in the click handler is not the
                            // one recorded.
                            String orderId = Utils.getTimestamp();
                            addPaidData(access_token, orderId, "CoinWallet", String.valueOf(price), "CoinWallet");
                        }


                    });

                });

                cancelButton.setOnClickListener(view -> {
                    dialog.dismiss();
                    loadPaymentDetails();
                });


            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


    }

    /**
     * Reads the payment settings and shows the single-item total as "KES " plus verifyPrice, then
     * wires payNow. A paymentMethod of exactly "Mpesa" opens the Daraja phone-number form; any
     * other value, including different casing, opens the Rave checkout through
     * processMpesaPayments.
     */
    private void loadCartItems(String id, FirebaseUser firebaseUser, RecyclerView recyclerView, TextView totalAmount, TextView totalNumberofItem, String userName, String userEmail) {
        FirebaseDatabase.getInstance().getReference("PriceData")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        String paymentMethod = Objects.requireNonNull(snapshot.child("paymentMethod").getValue()).toString();
                        // A missing verifyPrice throws through requireNonNull, and a non-integer
                        // value throws NumberFormatException, before payNow is enabled.
                        cartPrice = Integer.parseInt(Objects.requireNonNull(snapshot.child("verifyPrice").getValue()).toString());

                        totalAmount.setText("KES " + cartPrice);

                        totalNumberofItem.setText("1 item");

                        // payNow is enabled only after the price has loaded, so it is not
                        // clickable before cartPrice holds a parsed value.
                        payNow.setEnabled(true);
                        payNow.setOnClickListener(view -> {

                            if (paymentMethod.equals("Mpesa")) {
                                loadPaymentDetails();
                            } else {
                                processMpesaPayments(cartPrice, userEmail, userName, "Svileo", "", "Svileo ");
                            }


                        });


                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Swaps the checkout list for the phone-number form, then loads the Daraja settings. The
     * amount shown and sent is cartPrice * toKesConst, e.g. 5 * 100 shows "Ksh 500". The checkout
     * button starts performPurchase for numbers of at least 10 characters and otherwise shows a
     * Snackbar. It is public and is also reached from onBackPressed and from showPayDialog's
     * cancel.
     */
    public void loadPaymentDetails() {

        FirebaseDatabase.getInstance().getReference("PriceData")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // relativeLayout and paymentCard are assigned here, and checkPayments
                        // later reads them to restore the checkout view.
                        relativeLayout = findViewById(R.id.mpesaLayout);
                        paymentCard = findViewById(R.id.paymentCard);
                        paymentCard.setVisibility(View.GONE);
                        relativeLayout.setVisibility(View.VISIBLE);
                        textTerms.setVisibility(View.INVISIBLE);
                        payNow.setVisibility(View.GONE);

                        recyclerView.setVisibility(View.GONE);


                        String tillNumber = Objects.requireNonNull(snapshot.child("tillNumber").getValue()).toString();
                        String shortCode = Objects.requireNonNull(snapshot.child("shortCode").getValue()).toString();
                        String passKey = Objects.requireNonNull(snapshot.child("passKey").getValue()).toString();
                        String constantRate = Objects.requireNonNull(snapshot.child("constantRate").getValue()).toString();
                        String toKes = Objects.requireNonNull(snapshot.child("toKes").getValue()).toString();

                        toKesConst = Integer.parseInt(toKes);
                        rating = Double.parseDouble(constantRate);
                        estimatedAmount = (int) (rating * cartPrice);

                        TextView titlePrice = findViewById(R.id.textPayDesc);
                        ImageView checkOutBtn = findViewById(R.id.checkOutBtn);
                        titlePrice.setText("Enter your Safaricom phone number to checkout Ksh "
                                + String.valueOf(cartPrice * toKesConst) +
                                " . Please do not leave this page if you have already paid for this checkout. It will take a moment to process the payment");


                        Button button = findViewById(R.id.confirm_button);
                        TextView phone = findViewById(R.id.phoneEditText);

                        checkOutBtn.setOnClickListener(v -> {

                            String phoneNumber = phone.getText().toString();

                            // Only the length is checked: any 10 or more characters pass, and 9 or
                            // fewer are rejected.
                            if (phoneNumber.length() >= 10) {
                                progressDialog.show();
                                // The seventh argument is the API base address; performPurchase
                                // receives it as finalConstantRate and passes it to LNMExpress in
                                // that position.
                                performPurchase(phoneNumber, String.valueOf(cartPrice * toKesConst), shortCode, tillNumber, passKey, "Verify Pay", "https://api.safaricom.co.ke/", "Svileo", button);
                            } else {
                                Snackbar.make(payNow, "Please enter a valid phone number", Snackbar.LENGTH_SHORT).show();
                            }
                        });


                    }


                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


    }

    /**
     * Sends a Daraja express request built from the PriceData values. The parameters are placed as
     * named locals show: partB is the short code, callbackUrl holds the till number, and the phone
     * number serves as both partC and accountReference. The timestamp is captured here and handed
     * on, so the later status query uses the same value.
     */
    private void performPurchase(String phoneNumber, String amount, String finalShortCode, String finalTillNumber,
                                 String finalPassKey, String transaction, String finalConstantRate, String account, Button button) {
        String partB = finalShortCode;
        String partC = phoneNumber;
        String callbackUrl = finalTillNumber;
        String accountReference = partC;
        String accountRef = account;
        String transactionDesc = transaction;


        LNMExpress lnmExpress = new LNMExpress(
                partB,
                finalPassKey,
                TransactionType.CustomerBuyGoodsOnline,
                amount,
                partC,
                callbackUrl,
                accountReference,
                finalConstantRate,
                accountRef,
                transactionDesc
        );

        // Taken before the request is sent and reused unchanged for every status check of this
        // checkout request.
        String timeStamp = Utils.getTimestamp();
        daraja.requestMPESAExpress(lnmExpress,
                new DarajaListener<LNMResult>() {
                    @Override
                    public void onResult(@NonNull LNMResult lnmResult) {
                        progressDialog.dismiss();
                        // ResponseCode "0" means Daraja accepted the request; only then does
                        // polling start, using the CheckoutRequestID it returned.
                        if (lnmResult.ResponseCode.equals("0")) {
                            VerifyMbeca verifyMbeca = new VerifyMbeca();
                            button.setText("Confirm Payments");
                            // getAccess_token() reads the field filled by initDaraja's callback
                            // and passes null if that callback has not fired yet.
                            localPayment(finalShortCode, finalTillNumber, finalPassKey, timeStamp
                                    , lnmResult.CheckoutRequestID, getAccess_token(), phoneNumber, button);

                        } else {
                            Toast.makeText(GetVerifiedActivity.this, "Error please try rerunning the app.", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onError(String error) {
                        // Every Daraja error is reported as an invalid phone number, whatever the
                        // error text says.
                        Toast.makeText(GetVerifiedActivity.this, "Invalid phone number", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
    }

    @Override
    public void onBackPressed() {

        // While a status check is outstanding, Back asks first: Leave finishes normally, and
        // Continue payments reopens the phone-number form through loadPaymentDetails.
        if (tried) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GetVerifiedActivity.this);
            builder.setTitle("Confirm previous payments");
            builder.setMessage("Are you sure you want to leave this page. If you leave you won't be able to verify previous payments. Verify payments by clicking Confirm Payment button");
            builder.setNegativeButton("Leave", (dialog, which) -> {
                dialog.dismiss();
                super.onBackPressed();
            });
            builder.setNeutralButton("Continue payments", (dialog, which) -> {
                dialog.dismiss();
                loadPaymentDetails();
            });
            builder.show();

        } else {
            super.onBackPressed();
        }


    }

    /**
     * Builds the production Daraja client; its token callback stores the access token
     * asynchronously into access_token. Token errors are ignored, so the field stays null in that
     * case.
     */
    public Daraja initDaraja() {
        return Daraja.with("YOUR_DARAJA_CONSUMER_KEY",
                "YOUR_DARAJA_CONSUMER_SECRET",
                Env.PRODUCTION
                , new DarajaListener<AccessToken>() {
                    @Override
                    public void onResult(@NonNull AccessToken accessToken) {
                        String access_token = accessToken.getAccess_token();
                        setAccess_token(access_token);
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
    }

    /**
     * Starts polling after Daraja accepted the request. It marks tried, shows progressDialog1,
     * then waits 10 seconds before the first checkPayments call. That delay gives the user time to
     * answer the prompt on the phone before the status is queried.
     */
    public void localPayment(String finalShortCode, String finalTillNumber, String finalPassKey,
                             String timeStamp, String checkoutRequestID, String access_token, String phoneNumber, Button button) {


        ProgressDialog d = progressDialog1 = new ProgressDialog(GetVerifiedActivity.this);
        tried = true;
        // show() is wrapped so an exception from showing the dialog does not stop the timer from
        // being scheduled below.
        try {
            d.setTitle("Checking the status of the payment . . .");
            progressDialog1.show();
        } catch (Exception ignored) {
        }
        countDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                checkPayments(finalShortCode, finalPassKey, timeStamp, checkoutRequestID, access_token, phoneNumber, button);
            }
        }.start();

        // Replaces any earlier click handling on the confirm button with one that does nothing, so
        // taps on it have no effect during polling.
        button.setOnClickListener(v -> {

        });

    }

    /**
     * Records a verification payment under VerificationPayments/<uid>. Arguments map to stored
     * keys by position: verifyMbeca → accessToken, transactionId → paymentDate, verifyPay →
     * checkoutRequestId, phoneEditText → phoneNumber. productPrice comes from the cartPrice field
     * and not from cartPriceString. setValue replaces the whole node, so a later payment
     * overwrites an earlier record.
     */
    private void addPaidData(String verifyMbeca,
                             String transactionId, String verifyPay, String cartPriceString, String phoneEditText) {
        DatabaseReference verifyRef = FirebaseDatabase.getInstance().getReference("VerificationPayments").
                child(firebaseUser.getUid());

        Map<String, String> map = new HashMap<>();

        map.put("customerId", firebaseUser.getUid());
        map.put("paymentDate", transactionId);
        map.put("checkoutRequestId", verifyPay);
        map.put("productPrice", String.valueOf(cartPrice));
        map.put("paid", "Yes");
        map.put("accessToken", verifyMbeca);
        map.put("productType", "Verify");
        map.put("phoneNumber", phoneEditText);
        map.put("userId", firebaseUser.getUid());

        // Target for the "Verified" flag, written only after the payment record's write completes.
        DatabaseReference verifiedRef = FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid()).child("userActive");


        verifyRef.setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The notification, the Verified flag and the navigation all run from this
                // completion listener, which is called whether or not the write succeeded.
                sendNotification(firebaseUser, "KES " + cartPrice);
                verifiedRef.setValue("Verified", new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                        // Navigation happens in the flag write's callback, so the flag write has
                        // finished before this screen closes.
                        startActivity(new Intent(GetVerifiedActivity.this, UriaKuri.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();

                    }
                });

            }
        });
    }


    /**
     * Asks VerifyMbeca for the checkout request's status and acts on the returned string. Final
     * statuses restore the checkout view, clear tried and explain the outcome in a dialog.
     * "Bought" records the payment, while "Pending" and any unrecognized value schedule another
     * check 5 seconds later. There is no retry limit, so polling continues until a final status
     * arrives.
     */
    public void checkPayments(String finalShortCode, String finalPassKey, String timeStamp,
                              String checkoutRequestID, String access_token, String phoneNumber, Button button) {


        VerifyMbeca verifyMbeca = new VerifyMbeca();
        // Synchronous call made on the main thread from a timer callback; the switch below relies
        // on it returning a non-null string.
        String status = verifyMbeca.checkTransactionStatus(finalShortCode, timeStamp,
                finalPassKey, checkoutRequestID, access_token, GetVerifiedActivity.this, progressDialog);
        switch (status) {
            // Status "0" is treated here as insufficient funds, per the message shown.
            case "0":
                paymentCard.setVisibility(View.GONE);
                relativeLayout.setVisibility(View.GONE);
                payNow.setVisibility(View.VISIBLE);
                textTerms.setVisibility(View.VISIBLE);

                recyclerView.setVisibility(View.VISIBLE);
                progressDialog1.dismiss();

                button.setVisibility(View.INVISIBLE);
                tried = false;
                showErrorDialog(this, "Insufficient funds", "Sorry ! Insufficient funds in the provided phone number. Please enter a phone number with enough funds ");
                button.setText("Make a payment");
                break;
            case "Canceled":
                paymentCard.setVisibility(View.GONE);
                relativeLayout.setVisibility(View.GONE);
                payNow.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                tried = false;
                textTerms.setVisibility(View.VISIBLE);
                button.setVisibility(View.INVISIBLE);
                progressDialog1.dismiss();
                showErrorDialog(this, "Transaction cancelled", "Sorry ! Seems you cancelled the payment. Please make another payment");
                button.setText("Make a payment ");
                break;
            case "Bought":
                button.setText("Bought Successfully go to downloads");

                // Cancels the polling timer so no further check is scheduled once the payment is
                // confirmed.
                countDownTimer.cancel();
                tried = false;

                // The Daraja access token, request timestamp, CheckoutRequestID and phone number
                // are stored as the payment record.
                addPaidData(access_token, timeStamp,
                        checkoutRequestID, String.valueOf(cartPrice), phoneNumber);

                button.setVisibility(View.INVISIBLE);
                Toast.makeText(this, "Payment made Successfully", Toast.LENGTH_SHORT).show();

                break;
            case "Invalid":
                paymentCard.setVisibility(View.GONE);
                relativeLayout.setVisibility(View.GONE);
                payNow.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                textTerms.setVisibility(View.VISIBLE);
                button.setVisibility(View.INVISIBLE);
                progressDialog1.dismiss();
                tried = false;
                showErrorDialog(this, "Phone number is Frozen", "Sorry ! Phone number you entered is in  Frozen state. Please try another number");
                button.setText("Make a payment ");
                break;
            case "timeout":
                paymentCard.setVisibility(View.GONE);
                relativeLayout.setVisibility(View.GONE);
                payNow.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                textTerms.setVisibility(View.VISIBLE);
                button.setVisibility(View.INVISIBLE);
                progressDialog1.dismiss();
                tried = false;
                showErrorDialog(this, "Timeout", "Sorry ! You took so long to make the payment!. Please try again");
                button.setText("Make a payment ");
                break;
            case "pinError":
                paymentCard.setVisibility(View.GONE);
                relativeLayout.setVisibility(View.GONE);
                payNow.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                textTerms.setVisibility(View.VISIBLE);
                button.setVisibility(View.INVISIBLE);
                progressDialog1.dismiss();
                tried = false;
                showErrorDialog(this, "Wrong pin", "Sorry ! Seems you entered a wrong pin");
                button.setText("Make a payment ");
                break;
            case "Pending":
                tried = true;
                // Rescheduling through a new timer, not a direct call, so repeated checks do not
                // deepen the call stack.
                countDownTimer = new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        checkPayments(finalShortCode, finalPassKey, timeStamp, checkoutRequestID, access_token, phoneNumber, button);
                    }
                }.start();
                break;

            // Any unlisted status, including an empty string, counts as still in progress and is
            // checked again after 5 seconds.
            default:

                tried = true;
                button.setText("Confirm Payment");
                button.setVisibility(View.INVISIBLE);
                countDownTimer = new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        checkPayments(finalShortCode, finalPassKey, timeStamp, checkoutRequestID, access_token, phoneNumber, button);
                    }
                }.start();


        }

    }

    /**
     * Plain message dialog whose only button dismisses it; it leaves the screen state set before
     * it untouched.
     */
    private void showErrorDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        AlertDialog alertDialog;
        builder.setPositiveButton("Okay", (dialog, which) -> {
            dialog.dismiss();

        });
        alertDialog = builder.create();
        alertDialog.show();
    }


    private String getAccess_token() {
        return access_token;
    }

    private void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only Rave results that carry data; any other request, or a Rave result with null
        // data, goes to the superclass.
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {
            String message = data.getStringExtra("response");

            // On success the payment is recorded with fixed strings in the accessToken and
            // phoneNumber slots, the current epoch milliseconds as paymentDate and the Rave "id"
            // extra as checkoutRequestId.
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                Log.e("SUCCESS ", message);
                String id = data.getStringExtra("id");
                addPaidData("djxctghxc", String.valueOf(new Date().getTime()),
                        id, String.valueOf(cartPrice), "0700000000");
            } else if (resultCode == RavePayActivity.RESULT_ERROR) {
                Toast.makeText(this, "ERROR could not complete payment", Toast.LENGTH_SHORT).show();
                // The error path only shows a toast and logs, so the user stays on this screen and
                // can start another payment.
                Log.e("SUCCESS ", message);
            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
