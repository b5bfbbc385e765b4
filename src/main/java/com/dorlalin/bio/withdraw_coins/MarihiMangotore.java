/*
 * Shows a signed-in seller's wallet: their media sales, their withdrawal history, and a coin
 * balance, and lets them ask to cash out. Work runs as a chain of Firebase listeners. onCreate
 * calls switchOff, which watches the profile and, once the device matches, calls loadSold.
 * loadSold then calls loadWithdrawals, which attaches the wallet listener that finally wires the
 * withdraw button. A click passes a weekly check and a minimum of 100, then goes through
 * queryPayments (Sunday, configured minimum, dispute status, payout account) to showPayDialog.
 * showPayDialog writes a pending withdrawal, lowers the wallet by a transaction and sends a push
 * notification.
 */
package com.dorlalin.bio.withdraw_coins;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.ActivityLogin;
import com.dorlalin.bio.Igirira;
import com.dorlalin.bio.LogoutHelper;
import com.dorlalin.bio.PaymentDetailsActivity;
import com.dorlalin.bio.R;
import com.dorlalin.bio.SearchActivity;
import com.dorlalin.bio.adapter.SoldAdapter;
import com.dorlalin.bio.adapter.WithdrawalAdapter;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.chat_single_user.ChatListActivity;
import com.dorlalin.bio.livematch.model.Wallet;
import com.dorlalin.bio.mbia.Withdrawal;
import com.dorlalin.bio.model.MediaDownload;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.notification.Client;
import com.dorlalin.bio.notification.Data;
import com.dorlalin.bio.notification.MyResponse;
import com.dorlalin.bio.notification.Sender;
import com.dorlalin.bio.notification.Token;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The listener fields are shared between the load methods and onDestroy, so each one can be
 * detached before it is attached again or when the screen closes.
 */
public class MarihiMangotore extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView downloads_recycler;
    ArrayList<MediaDownload> downloadsArrayList;
    ArrayList<Withdrawal> withdrawalArrayList;
    FirebaseUser firebaseUser;
    RecyclerView cashedRecycler;
    CardView withdrawBtn;
    TextView balanceTexView;
    TextView cashedLabel;
    TextView soldLabel;
    /**
     * Whole coins read from the wallet; it is reset to 0 each time wallet data arrives.
     */
    int coinInWallet = 0;
    /**
     * Sum of this seller's sale prices, rebuilt from zero each time the sales data changes.
     */
    private double earnings = 0;
    /**
     * Sum of this seller's withdrawals that are not marked Refunded, rebuilt on each withdrawals
     * update.
     */
    private double totalCashedOut = 0;
    /**
     * Balance shown on screen and read by the withdraw button handlers when they are clicked; it
     * only changes when the wallet listener fires.
     */
    private double coin_balance = 0;
    /**
     * Retrofit service used by sendNotification to post push messages.
     */
    APIService apiService;
    private ValueEventListener profileListener, salesListener, withdrawalsListener, walletListener;
    /**
     * Sets up both lists (sales vertical, withdrawals horizontal) and then starts the listener
     * chain. With no signed-in user it opens the login screen and closes this one, so none of the
     * loaders run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sold);

        downloads_recycler = findViewById(R.id.soldRecycler);
        cashedRecycler = findViewById(R.id.cashedRecycler);
        withdrawBtn = findViewById(R.id.withdrawBtn);
        balanceTexView = findViewById(R.id.actualBalanceText);
        cashedLabel = findViewById(R.id.cashedLabel);
        soldLabel = findViewById(R.id.soldLabel);

        downloads_recycler.setHasFixedSize(true);
        LinearLayoutManager soldLayoutManager = new LinearLayoutManager(this);
        soldLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // Built once here so every later notification reuses the same Retrofit client.
        apiService = Client.getClient("https://fcm.googleapis.com/").create(APIService.class);

        downloads_recycler.setLayoutManager(soldLayoutManager);

        cashedRecycler.setHasFixedSize(true);
        LinearLayoutManager cashedLayoutManager = new LinearLayoutManager(this);
        cashedLayoutManager.setOrientation(RecyclerView.HORIZONTAL);

        cashedRecycler.setLayoutManager(cashedLayoutManager);

        // Read once; the load methods and listeners below all use this cached user and do not
        // fetch it again.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        withdrawalArrayList = new ArrayList<>();
        downloadsArrayList = new ArrayList<>();

        setTitle("Svileo Wallet");
        if (firebaseUser != null){
            // Nothing loads until the profile check in switchOff confirms this device, so the
            // sales and wallet data never show for a device that is signed in elsewhere.
            switchOff(firebaseUser);

        }else {
            startActivity(new Intent(this, ActivityLogin.class));
            finish();
        }


    }

    /**
     * Loads every sale ordered by downloadDate and keeps only those whose sellerId is the current
     * user. It shows them newest first and passes the truncated total on to loadWithdrawals.
     * Because this is a persistent listener, any change under MediaSales reruns the whole chain
     * below it.
     */
    private void loadSold(){
        if (firebaseUser!=null){
            DatabaseReference salesRef = FirebaseDatabase.getInstance().getReference("Payments").child("MediaSales");
            Query salesQuery = salesRef.orderByChild("downloadDate");
            // An earlier listener is removed through an equivalent query on the same path and
            // ordering. Without this, each profile update that calls loadSold again would stack
            // another sales listener.
            if (salesListener != null) salesQuery.removeEventListener(salesListener);
            salesListener = salesQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    //collect this seller's sales
                    downloadsArrayList.clear();
                    // Reset before the loop so a repeat callback does not add the same sales
                    // twice.
                    earnings = 0;
                    for (DataSnapshot dataSnapshot: snapshot.getChildren()){
                        //get data
                        MediaDownload sale = dataSnapshot.getValue(MediaDownload.class);


                        // A child that cannot be mapped to MediaDownload throws here and stops the
                        // whole callback.
                        Objects.requireNonNull(sale);
                        if (sale.getSellerId().equals(firebaseUser.getUid())){
                            //add to list
                            downloadsArrayList.add(sale);
                            // Prices are stored as strings; for example, sales of "50" and "25.5"
                            // give earnings of 75.5.
                            earnings = earnings + Double.parseDouble(sale.getProductPrice());
                        }

                    }
                    // Locale.US fixes the decimal separator to a dot, so the string from format
                    // can be read back by Double.parseDouble. RoundingMode.DOWN truncates: 75.567
                    // becomes "75.56".
                    DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
                    df.setRoundingMode(RoundingMode.DOWN);

                    // Children arrive in ascending downloadDate order, so reversing puts the
                    // latest sale first.
                    Collections.reverse(downloadsArrayList);
                    //show sales
                    SoldAdapter productsAdapter = new SoldAdapter(downloadsArrayList, MarihiMangotore.this, firebaseUser);
                    downloads_recycler.setAdapter(productsAdapter);


                    // Reached on every sales update, so the withdrawals listener is replaced each
                    // time sales change.
                    loadWithdrawals(Double.parseDouble(df.format(earnings)), firebaseUser.getUid());
                    if (downloadsArrayList.size() == 0){
                        soldLabel.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

        }else {
            startActivity(new Intent(this, ActivityLogin.class));
            finish();
        }
    }

    /**
     * Collects the seller's non-refunded withdrawals and shows them newest first. It then attaches
     * the wallet listener, which sets the balance text and the withdraw button behaviour. The
     * button handlers read the withdrawal list built here, so the wallet listener is attached only
     * after the list is ready.
     */
    private void loadWithdrawals(double earnings, String sellerId){
        if (firebaseUser!=null){


            DatabaseReference withdrawalsRef = FirebaseDatabase.getInstance().getReference("CoinWithdrawals");
            Query withdrawalsQuery = withdrawalsRef.orderByChild("requestDate");
            // Same detach-before-attach step as in loadSold; it stops repeated calls from adding
            // duplicate withdrawal listeners.
            if (withdrawalsListener != null) withdrawalsQuery.removeEventListener(withdrawalsListener);
            withdrawalsListener = withdrawalsQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    //collect this seller's withdrawals that were not refunded
                    withdrawalArrayList.clear();
                    // Reset so a repeat callback recomputes the total and does not keep adding to
                    // it.
                    totalCashedOut = 0;
                    for (DataSnapshot dataSnapshot: snapshot.getChildren()){
                        //get data
                        Withdrawal withdrawal = dataSnapshot.getValue(Withdrawal.class);


                        Objects.requireNonNull(withdrawal);
                        // The seller is compared with the cached user's uid, not with the sellerId
                        // parameter.
                        if (withdrawal.getSellerId().equals(firebaseUser.getUid())){
                            //add to list
                            if (!withdrawal.getTransactionStatus().equals("Refunded")){
                                // Refunded withdrawals are left out of both the total and the
                                // list. Amounts are strings such as "150.0", as written by
                                // showPayDialog.
                                totalCashedOut = totalCashedOut + Double.parseDouble(withdrawal.getWithdrawalAmount());
                                withdrawalArrayList.add(withdrawal);
                            }

                        }

                    }


                    // Children come in ascending requestDate order; after reversing, index 0 is
                    // the most recent non-refunded request, which the weekly check below reads.
                    Collections.reverse(withdrawalArrayList);
                    //show withdrawals
                    WithdrawalAdapter withdrawalAdapter = new WithdrawalAdapter(withdrawalArrayList, MarihiMangotore.this, firebaseUser);
                    cashedRecycler.setAdapter(withdrawalAdapter);


                    // Truncates to at most two decimals for display and for the amount passed to
                    // queryPayments. Since coinAmount is an int, a wallet of 150 shows as "KES
                    // 150".
                    DecimalFormat df = new DecimalFormat("#.##");
                    df.setRoundingMode(RoundingMode.DOWN);


                    DatabaseReference walletRef = FirebaseDatabase.getInstance().getReference("CoinWallet").child(firebaseUser.getUid());
                    // Removes any earlier wallet listener so each withdrawals update leaves
                    // exactly one wallet listener attached.
                    if (walletListener != null) walletRef.removeEventListener(walletListener);
                    walletListener = walletRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Cleared first so a missing or empty wallet never reuses the last
                            // coin count.
                            coinInWallet = 0;
                            // Three branches follow: wallet found and mapped, snapshot present but
                            // mapped to null, and no snapshot. Only the first sets coin_balance
                            // from the database. The other two add coinInWallet, which is 0 at
                            // that point, so coin_balance keeps its previous value.
                            if (snapshot.exists()){
                                Wallet wallet = snapshot.getValue(Wallet.class);
                                if (wallet!=null){
                                    coinInWallet = wallet.getCoinAmount();
                                    // coin_balance is replaced here, not added to, so repeated
                                    // wallet updates do not build up.
                                    coin_balance = coinInWallet;
                                    balanceTexView.setText("KES " + df.format(coin_balance));
                                    // Only the card colour changes below 100; the button stays
                                    // clickable and each handler checks the amount again.
                                    if (coin_balance < 100) {
                                        withdrawBtn.setCardBackgroundColor(getResources().getColor(R.color.SKINLIGHT));
                                    }
                                    // With at least one non-refunded withdrawal, a click is
                                    // refused if the latest one falls in the current week of the
                                    // current year.
                                    if (withdrawalArrayList.size() > 0) {
                                        Calendar calendar = Calendar.getInstance();
                                        // requestDate holds epoch milliseconds as a string,
                                        // written by showPayDialog; a non-numeric value throws
                                        // here.
                                        calendar.setTimeInMillis(Long.parseLong(withdrawalArrayList.get(0).getRequestDate()));

                                        // Both calendars are fixed when wallet data arrives, not
                                        // when the button is clicked.
                                        Calendar currentCalendar = Calendar.getInstance();
                                        currentCalendar.setTimeInMillis(new Date().getTime());

                                        // Each wallet update replaces the click listener, so the
                                        // handler always uses the newest list and calendars. For
                                        // example, a last request in week 12 with now in week 12
                                        // of the same year shows the once-a-week message; week 12
                                        // against week 13 goes on to the balance check.
                                        withdrawBtn.setOnClickListener(v -> {

                                            //only one cash out per week
                                            if (calendar.get(Calendar.WEEK_OF_YEAR) == currentCalendar.get(Calendar.WEEK_OF_YEAR) && calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
                                                // Both branches of the same-week case only show a
                                                // message; no request can be made that week.
                                                if (coin_balance >= 100) {
                                                    showDialogK("You can only cash out once, remember to cash out on next Sunday. Right now consider uploading more content. Students are willing to pay more for quality contents. Share this app widely to increase your customers");
                                                } else {
                                                    showDialogK("You must have at least KES 100 in order to cash out. Please consider uploading more media in order to earn more from sales. Share this app widely to increase your customers");
                                                }
                                            } else {

                                                if (coin_balance >= 100) {

                                                    // The truncated two-decimal value, not the raw
                                                    // double, is what queryPayments checks and what is
                                                    // finally recorded.
                                                    queryPayments(Double.parseDouble(df.format(coin_balance)), sellerId);
                                                } else {
                                                    showDialogK("You must have at least KES 100 in order to cash out. Please consider uploading more media in order to earn more from sales. Share this app widely to increase your customers");
                                                }
                                            }

                                        });

                                    } else {


                                        // With no withdrawals there is nothing to show in that
                                        // row, and the click skips the weekly check entirely.
                                        cashedLabel.setVisibility(View.GONE);
                                        // Same 100 check as the other branch but without the week
                                        // comparison, because there is no earlier request to
                                        // compare against.
                                        withdrawBtn.setOnClickListener(v -> {


                                            if (coin_balance >= 100) {
                                                queryPayments(Double.parseDouble(df.format(coin_balance)), sellerId);
                                            } else {
                                                showDialogK("You must have at least KES 100 in order to cash out. Please consider uploading more media in order to earn more from sales. Share this app widely to increase your customers");
                                            }


                                        });

                                    }
                                }
                                else {
                                    // Branch for a wallet snapshot that maps to null; the button
                                    // wiring repeats the first branch so a click still behaves the
                                    // same.
                                    coin_balance = coin_balance + coinInWallet;
                                    balanceTexView.setText("KES " + df.format(coin_balance));
                                    if (coin_balance < 100) {
                                        withdrawBtn.setCardBackgroundColor(getResources().getColor(R.color.SKINLIGHT));
                                    }

                                    if (withdrawalArrayList.size() > 0) {
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(Long.parseLong(withdrawalArrayList.get(0).getRequestDate()));

                                        Calendar currentCalendar = Calendar.getInstance();
                                        currentCalendar.setTimeInMillis(new Date().getTime());

                                        withdrawBtn.setOnClickListener(v -> {

                                            if (calendar.get(Calendar.WEEK_OF_YEAR) == currentCalendar.get(Calendar.WEEK_OF_YEAR) && calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
                                                if (coin_balance >= 100) {
                                                    showDialogK("You can only cash out once, remember to cash out on next Sunday. Right now consider uploading more content. Students are willing to pay more for quality contents. Share this app widely to increase your customers");
                                                } else {
                                                    showDialogK("You must have at least KES 100 in order to cash out. Please consider uploading more media in order to earn more from sales. Share this app widely to increase your customers");
                                                }
                                            } else {

                                                if (coin_balance >= 100) {

                                                    queryPayments(Double.parseDouble(df.format(coin_balance)), sellerId);
                                                } else {
                                                    showDialogK("You must have at least KES 100 in order to cash out. Please consider uploading more media in order to earn more from sales. Share this app widely to increase your customers");
                                                }
                                            }

                                        });

                                    } else {


                                        cashedLabel.setVisibility(View.GONE);
                                        withdrawBtn.setOnClickListener(v -> {


                                            if (coin_balance >= 100) {
                                                queryPayments(Double.parseDouble(df.format(coin_balance)), sellerId);
                                            } else {
                                                showDialogK("You must have at least KES 100 in order to cash out. Please consider uploading more media in order to earn more from sales. Share this app widely to increase your customers");
                                            }


                                        });

                                    }
                                }

                            }
                            else {
                                // Branch for a seller with no wallet node yet; the balance text
                                // and button are still set up, with coin_balance left as before.
                                coin_balance = coin_balance + coinInWallet;
                                balanceTexView.setText("KES " + df.format(coin_balance));
                                if (coin_balance < 100) {
                                    withdrawBtn.setCardBackgroundColor(getResources().getColor(R.color.SKINLIGHT));
                                }

                                // Same weekly rule and same 100 check as the branches above.
                                if (withdrawalArrayList.size() > 0) {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(Long.parseLong(withdrawalArrayList.get(0).getRequestDate()));

                                    Calendar currentCalendar = Calendar.getInstance();
                                    currentCalendar.setTimeInMillis(new Date().getTime());

                                    withdrawBtn.setOnClickListener(v -> {

                                        if (calendar.get(Calendar.WEEK_OF_YEAR) == currentCalendar.get(Calendar.WEEK_OF_YEAR) && calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
                                            if (coin_balance >= 100) {
                                                showDialogK("You can only cash out once, remember to cash out on next Sunday. Right now consider uploading more content. Students are willing to pay more for quality contents. Share this app widely to increase your customers");
                                            } else {
                                                showDialogK("You must have at least KES 100 in order to cash out. Please consider uploading more media in order to earn more from sales. Share this app widely to increase your customers");
                                            }
                                        } else {

                                            if (coin_balance >= 100) {

                                                queryPayments(Double.parseDouble(df.format(coin_balance)), sellerId);
                                            } else {
                                                showDialogK("You must have at least KES 100 in order to cash out. Please consider uploading more media in order to earn more from sales. Share this app widely to increase your customers");
                                            }
                                        }

                                    });

                                } else {


                                    cashedLabel.setVisibility(View.GONE);
                                    withdrawBtn.setOnClickListener(v -> {


                                        if (coin_balance >= 100) {
                                            queryPayments(Double.parseDouble(df.format(coin_balance)), sellerId);
                                        } else {
                                            showDialogK("You must have at least KES 100 in order to cash out. Please consider uploading more media in order to earn more from sales. Share this app widely to increase your customers");
                                        }


                                    });

                                }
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

        }else {
            startActivity(new Intent(this, ActivityLogin.class));
            finish();
        }
    }

    /**
     * Looks up the push token stored under a fixed key in Tokens and sends one message per
     * matching child through the Retrofit service. The sellerId is carried in the payload. It is
     * called only after a withdrawal is written and the wallet transaction succeeds.
     */
    private void sendNotification(String sellerId){
        //get token of the notification recipient
        FirebaseDatabase.getInstance().getReference("Tokens").orderByKey().equalTo("LyRxMpqhH8SuKcZNrV9ewRxgkmk2").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // orderByKey().equalTo selects at most one child, so this loop runs zero or one
                // time; with no token stored, no message is sent.
                for (DataSnapshot dataSnapshot: snapshot.getChildren()){

                    Token token = dataSnapshot.getValue(Token.class);


                    // The payload carries the requesting seller's id, the app icon, the message
                    // text, a title, the same fixed key and the type "media".
                    Data data = new Data(sellerId, R.mipmap.elimucup_launcher, "Hello ElimuCup, a user has sent a cash out request. Please check it out for earlier preparation",
                            "New Cash out request", "LyRxMpqhH8SuKcZNrV9ewRxgkmk2",
                            "media");

                    // A token child that cannot be mapped throws here, inside the database
                    // callback.
                    Objects.requireNonNull(token);
                    Sender sender = new Sender(data, token.getToken());

                    // enqueue runs the HTTP call off the main thread and returns the result to the
                    // callbacks; a failure leaves no trace on screen.
                    apiService.sendNotification(sender)
                            .enqueue(new Callback<MyResponse>() {
                                @Override
                                public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                    // The success count is read only on HTTP 200; on any other
                                    // code the body is not touched.
                                    if (response.code() == 200){
                                        int success = response.body().success;
                                    }
                                }

                                @Override
                                public void onFailure(Call<MyResponse> call, Throwable t) {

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
     * Runs the checks a request must pass before the confirm dialog opens, each as a nested
     * one-time read. The order is: today is Sunday, balance at least Constants/withdrawMinimum,
     * profile disputeStatus equals "No", and a PayoutAccount node exists for the seller. Each
     * failure ends the chain with its own message.
     */
    private void queryPayments(double balance, String sellerId){


        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK uses the device clock and time zone, so the Sunday rule follows local time
        // on the phone.
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);

        //cash outs are only allowed on Sundays
        if (currentDay == Calendar.SUNDAY){
            // Both references are built up front, but the profile is read only after the minimum
            // check passes.
            DatabaseReference databaseReference4 = FirebaseDatabase.getInstance().getReference("Constants");
            DatabaseReference userRef33 = FirebaseDatabase.getInstance().getReference("profiles").child(sellerId);
            // One-time reads here, unlike the persistent listeners above, so a later change to
            // Constants does not retrigger this check.
            databaseReference4.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // If Constants does not exist the callback does nothing, and the user sees no
                    // message.
                    if (snapshot.exists()){

                        Object withObj = snapshot.child("withdrawMinimum").getValue();
                        Objects.requireNonNull(withObj);
                        // withdrawMinimum may be stored as a number or a string; toString and
                        // parseDouble accept either. A missing value throws at requireNonNull.
                        double withAmount = Double.parseDouble(withObj.toString());


                        // For example, with a minimum of 200, a balance of 150 gets the
                        // below-minimum message and 250 goes on to the profile check. The
                        // client-side gate of 100 was already passed before this.
                        if (balance >= withAmount){
                            // The profile is read again here rather than reusing switchOff's
                            // snapshot, so a dispute set after the screen opened still blocks the
                            // request.
                            userRef33.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()){
                                        //get data
                                        Profile profile = snapshot.getValue(Profile.class);

                                        Objects.requireNonNull(profile);
                                        // Only the exact string "No" lets the flow continue; any
                                        // other value shows the dispute dialog.
                                        if (profile.getDisputeStatus().equals("No")){
                                            // A payout account must exist before the confirm
                                            // dialog is offered.
                                            FirebaseDatabase.getInstance().getReference("PayoutAccount").child(sellerId)
                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                            if (snapshot.exists()){
                                                                // The balance passed on here is the amount that will
                                                                // be written to the withdrawal record and taken from
                                                                // the wallet.
                                                                showPayDialog("Confirm that you want to cash out your funds. You can enter new payment details by clicking edit Payment info button below. Payouts will be released on Monday to your M-pesa phone number. Thank you for your continued support. Regards Svileo", sellerId, balance);

                                                            }
                                                            else {


                                                                // With no payout account, this dialog's OK button
                                                                // opens PaymentDetailsActivity so the seller can add
                                                                // one.
                                                                showDialog(getResources().getString(R.string.cccc));

                                                            }

                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError error) {

                                                        }
                                                    });
                                        }
                                        else {
                                            // The dispute dialog's OK button opens the chat list
                                            // and closes this screen.
                                            showDialogD("Sorry you cannot cash out at the moment. Please settle current disputes and try again! After settling the disputes you will be eligible to cash out. Share this app widely to increase your customers");
                                        }

                                    }

                                    else {

                                        // A missing profile node ends the flow with a toast
                                        // instead of a dialog.
                                        showToast("Your account has some problems. Please contact support for assistance");

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });

                        }

                        else {
                            //balance is below the minimum required to withdraw
                            showDialogK("Sorry your account balance is less than minimum withdrawal limit. Upload more papers and set a higher price to meet cash out minimum requirements faster. ");
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });



        }else {
            // Every day other than Sunday stops here before any database read.
            showDialogK("Cash outs are only requested on Sundays. Right now consider uploading more to increase your earnings or spin more for more money");
        }
    }

    /**
     * Keeps a persistent listener on the user's profile and compares its loggedDevice with this
     * device's ANDROID_ID. On a match it loads the wallet data. On a mismatch it signs the user
     * out and sends them to SearchActivity. Because the listener stays attached, any later profile
     * change runs this check again.
     */
    private void switchOff(FirebaseUser firebaseUser){
        DatabaseReference userRef2 = FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid());
        // ANDROID_ID is the per-device value that loggedDevice is compared against.
        @SuppressLint("HardwareIds") String ID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Stored in a field so onDestroy can detach it.
        profileListener = userRef2.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    Profile profile = snapshot.getValue(Profile.class);

                    Objects.requireNonNull(profile);
                    // A profile with no loggedDevice throws here, since equals is called on the
                    // stored value.
                    if (!profile.getLoggedDevice().equals(ID)){

                        // if they are different, sign them out
                        startActivity(new Intent(MarihiMangotore.this, SearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        // The new task is started before sign-out, and the clear-task flag removes
                        // this activity's task from the back stack.
                        LogoutHelper logoutHelper = new LogoutHelper();
                        logoutHelper.signOut(MarihiMangotore.this);
                        finish();
                    }
                    //same device, load the wallet
                    else {

                        // Reached again on each profile change while the device still matches, and
                        // loadSold replaces its listener each time.
                        loadSold();
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Confirm-style dialog whose OK opens PaymentDetailsActivity and keeps this screen open;
     * queryPayments uses it when no payout account exists.
     */
    private void showDialog(String message){

        // All four dialogs inflate the same confirm_payment layout and differ only in their labels
        // and where OK leads.
        View view = LayoutInflater.from(MarihiMangotore.this).inflate(R.layout.confirm_payment, null);

        TextView messageText = view.findViewById(R.id.messageText);

        messageText.setText(message);

        CardView cancelButton = view.findViewById(R.id.cancelButton);
        CardView okButton = view.findViewById(R.id.okButton);

        //AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog ad = builder.create();

        // show is wrapped because these dialogs can be opened from database callbacks that may
        // arrive after the activity is gone; a failure is ignored, and the click handlers are
        // still attached to an unshown dialog.
        try {
            ad.show();
        }catch (Exception e){

        }

        //handle ok button click
        okButton.setOnClickListener(v -> {

            //dismiss
            ad.dismiss();
            //start payment activity
            startActivity(new Intent(MarihiMangotore.this, PaymentDetailsActivity.class));

        });

        //handle cancel
        cancelButton.setOnClickListener(v -> {
            //dismiss
            ad.dismiss();
        });
    }
    /**
     * Dispute dialog: its OK button is relabelled and opens the chat list.
     */
    private void showDialogD(String message){

        View view = LayoutInflater.from(MarihiMangotore.this).inflate(R.layout.confirm_payment, null);

        TextView messageText = view.findViewById(R.id.messageText);

        messageText.setText(message);

        CardView cancelButton = view.findViewById(R.id.cancelButton);
        CardView okButton = view.findViewById(R.id.okButton);
        TextView okText = view.findViewById(R.id.okText);
        okText.setText("Resolve Dispute");

        //AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog ad = builder.create();

        try {
            ad.show();
        }catch (Exception e){

        }

        //handle ok button click
        okButton.setOnClickListener(v -> {

            //dismiss
            ad.dismiss();
            //start chat list activity
            startActivity(new Intent(MarihiMangotore.this, ChatListActivity.class));
            // This screen closes, so coming back from the chat list starts a fresh load.
            finish();

        });

        //handle cancel
        cancelButton.setOnClickListener(v -> {
            //dismiss
            ad.dismiss();
        });
    }

    /**
     * General refusal dialog used for the weekly, minimum and Sunday rules; its OK is relabelled
     * and leads to the upload screen.
     */
    private void showDialogK(String message){

        View view = LayoutInflater.from(MarihiMangotore.this).inflate(R.layout.confirm_payment, null);

        TextView messageText = view.findViewById(R.id.messageText);

        messageText.setText(message);

        CardView cancelButton = view.findViewById(R.id.cancelButton);
        CardView okButton = view.findViewById(R.id.okButton);
        TextView okText = view.findViewById(R.id.okText);
        okText.setText("Upload");

        //AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog ad = builder.create();

        try {
            ad.show();
        }catch (Exception e){

        }

        //handle ok button click
        okButton.setOnClickListener(v -> {

            //dismiss
            ad.dismiss();
            //start upload activity
            startActivity(new Intent(MarihiMangotore.this, Igirira.class));
            // Closing here drops this screen's listeners through onDestroy.
            finish();

        });

        //handle cancel
        cancelButton.setOnClickListener(v -> {
            //dismiss
            ad.dismiss();
        });
    }

    /**
     * Final confirm step. OK writes a withdrawal record, then lowers the wallet in a transaction,
     * then notifies. Cancel sends the seller to edit payment details instead.
     */
    private void showPayDialog(String message, String sellerId, double balance){

        View view = LayoutInflater.from(MarihiMangotore.this).inflate(R.layout.confirm_payment, null);

        TextView messageText = view.findViewById(R.id.messageText);

        messageText.setText(message);

        CardView cancelButton = view.findViewById(R.id.cancelButton);
        CardView okButton = view.findViewById(R.id.okButton);

        // The followtxt label is set to "Edit Payment info"; the cancel button below opens
        // PaymentDetailsActivity.
        TextView followtxt = view.findViewById(R.id.followtxt);

        followtxt.setText("Edit Payment info");


        //AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog ad = builder.create();

        // Unlike the other dialogs, show is not wrapped in a try block here.
        ad.show();


        //handle ok button click
        okButton.setOnClickListener(v -> {

            //unique withdraw Id
            String payoutId = UUID.randomUUID().toString();

            // The dialog closes before the write finishes; the result is reported only by toast.
            ad.dismiss();

            // The record key is a random UUID that is also stored as payoutId, so two requests
            // never share a key.
            DatabaseReference withdrawalsRef = FirebaseDatabase.getInstance().getReference("CoinWithdrawals");
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("sellerId", sellerId);
            // Stored as a string; a balance of 150.0 is written as "150.0", which loadWithdrawals
            // parses back with parseDouble.
            hashMap.put("withdrawalAmount", "" + balance);
            hashMap.put("payoutId", payoutId);
            // Epoch milliseconds as a string; loadWithdrawals orders by this field and the weekly
            // check parses it.
            hashMap.put("requestDate", "" + new Date().getTime());
            hashMap.put("transactionStatus", "Pending");
            hashMap.put("paidDate", "Pending");

            // The wallet is changed only after this write succeeds; if the write fails, the error
            // message is shown and the wallet is left as it was.
            withdrawalsRef.child(payoutId).setValue(hashMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                    // The error is shown as a toast, and return skips the wallet update and the
                    // notification.
                    if (error != null) {
                        showToast(error.getMessage());
                        return;
                    }

                    //update coin wallet by the amount cashed out
                    FirebaseDatabase.getInstance().getReference("CoinWallet")
                            .child(firebaseUser.getUid()).child("coinAmount")
                            .runTransaction(new Transaction.Handler() {
                                @NonNull
                                @Override
                                public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                                    // Firebase can call doTransaction with null before it has the
                                    // stored value and runs it again if the server value differs,
                                    // so null is handled.
                                    Integer amount = mutableData.getValue(Integer.class);
                                    // With no stored amount the field is set to 0 and nothing is
                                    // subtracted.
                                    if (amount==null){

                                        mutableData.setValue(0);
                                    }
                                    else {

                                        int value = amount;
                                        // The cast truncates the double: a balance of 150.0 takes
                                        // 150 from a stored 150, leaving 0. A fractional part, as
                                        // in 150.75, would lose the .75.
                                        value = value - (int) balance;
                                        mutableData.setValue(value);
                                    }

                                    // Always commits; no branch aborts the transaction.
                                    return Transaction.success(mutableData);
                                }

                                @Override
                                public void onComplete(@Nullable DatabaseError databaseError, boolean b, @Nullable DataSnapshot dataSnapshot) {
                                    // If the transaction fails, the withdrawal record already
                                    // written stays in place and no notification is sent.
                                    if (databaseError != null) {
                                        showToast(databaseError.getMessage());
                                        return;
                                    }
                                    // Both database steps have succeeded at this point. The wallet
                                    // listener then fires with the new amount and redraws the
                                    // balance and button.
                                    showToast("Submitted successfully");
                                    //send notification
                                    sendNotification(sellerId);
                                }
                            });
                }
            });

        });

        //handle cancel
        cancelButton.setOnClickListener(v -> {
            //dismiss
            ad.dismiss();

            //start payment activity
            startActivity(new Intent(MarihiMangotore.this, PaymentDetailsActivity.class));
        });


    }

    /**
     * Detaches each listener that was attached, using references equivalent to those it was added
     * on, so callbacks stop touching this activity's views once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the uid cached in firebaseUser; the profile and wallet listeners are only ever
        // attached when a user was present in onCreate.
        if (profileListener != null) FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid()).removeEventListener(profileListener);
        if (salesListener != null) FirebaseDatabase.getInstance().getReference("Payments").child("MediaSales").orderByChild("downloadDate").removeEventListener(salesListener);
        if (withdrawalsListener != null) FirebaseDatabase.getInstance().getReference("CoinWithdrawals").orderByChild("requestDate").removeEventListener(withdrawalsListener);
        if (walletListener != null) FirebaseDatabase.getInstance().getReference("CoinWallet").child(firebaseUser.getUid()).removeEventListener(walletListener);
    }

    /**
     * Short toast used for database errors, the missing-profile case and the success message.
     */
    private void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
