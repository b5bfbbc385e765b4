/*
 * Shows the signed-in seller's wallet: it adds up their media sales, subtracts their withdrawal
 * requests that were not refunded to get a balance, and lets them file a new cash-out request.
 * Control runs onCreate → switchOff (device check on the profile) → loadSold → loadWithdrawals,
 * and each of these is a live Realtime Database listener, so a change upstream reruns every step
 * below it and rebuilds the lists and the balance. A tap on withdraw must pass a chain of gates in
 * queryPayments before showPayDialog writes the request and sendNotification sends a push message
 * through the Retrofit API service. onDestroy detaches the three listener fields.
 */
package com.dorlalin.bio;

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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.SoldAdapter;
import com.dorlalin.bio.adapter.WithdrawalAdapter;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.chat_single_user.ChatListActivity;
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

public class Marihi extends AppCompatActivity {
    RecyclerView downloads_recycler,cashedRecycler;
    Toolbar toolbar;
    CardView withdrawBtn;
    TextView balanceTexView;
    FirebaseUser firebaseUser;
    ArrayList<MediaDownload> downloadsArrayList;
    ArrayList<Withdrawal> withdrawalArrayList;
    int coinInWallet ;
    /**
     * Sum of productPrice over this seller's sales, reset to zero and rebuilt on every sales
     * snapshot.
     */
    private double earnings;
    TextView soldLabel,cashedLabel;
    /**
     * Sum of this seller's withdrawal amounts whose status is not "Refunded", reset on every
     * withdrawals snapshot.
     */
    private double withdrawalAmount;
    /**
     * earnings minus withdrawalAmount; the withdraw-button lambdas read this field at tap time, so
     * they see the latest snapshot's value rather than a captured copy.
     */
    private double balance;
    APIService apiService;
    /**
     * Kept so that a rerun can replace the earlier listener and onDestroy can detach it; each
     * stays null until its step first runs.
     */
    private ValueEventListener profileListener, salesListener, withdrawalsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        coinInWallet = 0;
        earnings = 0.0;
        withdrawalAmount = 0.0;
        balance = 0.0;
        setContentView(R.layout.activity_sold);
        downloads_recycler = findViewById(R.id.soldRecycler);
        cashedRecycler = findViewById(R.id.cashedRecycler);
        withdrawBtn = findViewById(R.id.withdrawBtn);
        balanceTexView = findViewById(R.id.actualBalanceText);
        cashedLabel = findViewById(R.id.cashedLabel);
        soldLabel = findViewById(R.id.soldLabel);

        downloads_recycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        // In this class the Retrofit service built here is used only by sendNotification to post
        // push messages.
        apiService = Client.getClient("https://fcm.googleapis.com/").create(APIService.class);
        downloads_recycler.setLayoutManager(layoutManager);

        cashedRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this);
        // Withdrawals scroll sideways, while sales scroll vertically in the other list.
        layoutManager1.setOrientation(RecyclerView.HORIZONTAL);
        cashedRecycler.setLayoutManager(layoutManager1);

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        withdrawalArrayList = new ArrayList<>();
        downloadsArrayList = new ArrayList<>();
        setTitle("Biology App Wallet");

        // With no signed-in user the screen hands over to login and closes; otherwise the profile
        // device check gates all loading.
        if (firebaseUser!= null){
            switchOff(firebaseUser);
        }else {
            startActivity(new Intent(this, ActivityLogin.class));
            finish();
        }
    }

    /**
     * Subscribes to every MediaSales record ordered by downloadDate and filters on the client to
     * rows whose sellerId is the current uid; each snapshot rebuilds the list and the earnings
     * total from scratch, then chains into loadWithdrawals with the truncated total.
     */
    private void loadSold() {
        if (firebaseUser!= null){
            DatabaseReference referenceDownloads = FirebaseDatabase.getInstance().getReference("Payments").child("MediaSales");
            Query query2 = referenceDownloads.orderByChild("downloadDate");
            // switchOff calls this again on every profile change, so the old listener is removed
            // first to keep sales listeners from stacking up.
            if (salesListener != null) query2.removeEventListener(salesListener);
            salesListener = query2.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    downloadsArrayList.clear();
                    earnings =0.0;
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        MediaDownload downloads = dataSnapshot.getValue(MediaDownload.class);
                        assert downloads != null;
                        // Each sale needs a non-null sellerId, and productPrice must parse as a
                        // double for the running total.
                        if (downloads.getSellerId().equals(firebaseUser.getUid())){
                            downloadsArrayList.add(downloads);
                            earnings = earnings + Double.parseDouble(downloads.getProductPrice());
                        }
                    }

                    // Truncates to at most two decimals with a dot separator in any device locale:
                    // 123.456 becomes "123.45" and 99.999 becomes "99.99", which is parsed back to
                    // a double for loadWithdrawals.
                    DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
                    df.setRoundingMode(RoundingMode.DOWN);
                    // The query returns ascending downloadDate, so reversing lists the latest
                    // sales first.
                    Collections.reverse(downloadsArrayList);
                    SoldAdapter soldAdapter = new SoldAdapter(downloadsArrayList,Marihi.this,firebaseUser);
                    downloads_recycler.setAdapter(soldAdapter);
                    loadWithdrawals(Double.parseDouble(df.format(earnings)),firebaseUser.getUid());

                    // Hides the sold heading when this seller has no sales.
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
     * The earnings parameter shadows the field, so the balance here uses the truncated value
     * passed from loadSold. Listens to every Withdrawals record ordered by requestDate, keeps this
     * seller's records that were not refunded, then computes and shows the balance and wires the
     * withdraw button depending on whether any request exists.
     */
    private void loadWithdrawals(double earnings, String userId) {
        if (firebaseUser!= null){
            DatabaseReference referenceDownloads = FirebaseDatabase.getInstance().getReference("Withdrawals");
            Query query2 = referenceDownloads.orderByChild("requestDate");
            // the listener of the earlier earnings goes, so that only the latest sets the balance
            if (withdrawalsListener != null) query2.removeEventListener(withdrawalsListener);
            withdrawalsListener = query2.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    withdrawalArrayList.clear();
                    withdrawalAmount = 0.0;
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        Withdrawal withdrawal = dataSnapshot.getValue(Withdrawal.class);
                        assert withdrawal != null;
                        if (withdrawal.getSellerId().equals(firebaseUser.getUid())){
                            // Refunded requests neither count against earnings nor appear in the
                            // cashed list; "Pending" or any other status does both.
                            if (!withdrawal.getTransactionStatus().equals("Refunded")){
                                withdrawalAmount = withdrawalAmount + Double.parseDouble(withdrawal.getWithdrawalAmount());
                                withdrawalArrayList.add(withdrawal);
                            }
                        }
                    }
                    // Reversing the ascending requestDate order puts the newest request at index
                    // 0, which the weekly check below reads.
                    Collections.reverse(withdrawalArrayList);
                    WithdrawalAdapter withdrawalAdapter = new WithdrawalAdapter(withdrawalArrayList,Marihi.this,firebaseUser);
                    cashedRecycler.setAdapter(withdrawalAdapter);
                    // Example: earnings of 250.5 minus kept withdrawals of 100 and 50 gives 100.5,
                    // shown as "KES 100.5"; a result of 99.999 shows as "KES 99.99" and dims the
                    // button.
                    balance = earnings-withdrawalAmount;
                    DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
                    df.setRoundingMode(RoundingMode.DOWN);
                    balanceTexView.setText("KES " + df.format(balance));
                    // Below 100 the button only gets a lighter background; it stays clickable, and
                    // the listener below then shows the minimum-balance message.
                    if (balance<100){
                        withdrawBtn.setCardBackgroundColor(getResources().getColor(R.color.SKINLIGHT));
                    }
                    if (withdrawalArrayList.size()>0){
                        // most recent withdrawal request, allowed once per week
                        Calendar cal = Calendar.getInstance();
                        // requestDate is stored as a millisecond string (see showPayDialog), so
                        // parseLong recovers the instant of the latest request.
                        cal.setTimeInMillis(Long.parseLong(withdrawalArrayList.get(0).getRequestDate()));
                        Calendar now = Calendar.getInstance();
                        // now is captured when the snapshot arrives, not when the button is
                        // tapped, so the week comparison uses the snapshot time.
                        now.setTimeInMillis(new Date().getTime());
                        withdrawBtn.setOnClickListener(view -> {
                            // The same week of the same year means a request already exists this
                            // week; week boundaries follow the default locale's first day of the
                            // week. Example: a latest request in week 20 with now in week 20 is
                            // refused, while one in week 19 goes on to queryPayments.
                            if( cal.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR) &&
                                    cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)){
                                if (balance >= 100){
                                    showDialogK("You can only cash out once, remember to cash out on next Sunday. Right now consider uploading more content. Students are willing to pay more for quality contents. Share this app widely to increase your customers");
                                }else {
                                    showDialogK("You must have at least KES 100 in order to cash out. Please consider uploading more media in order to earn more from sales. Share this app widely to increase your customers");

                                }
                            }else {
                                if (balance >= 100){
                                    // Formatting and re-parsing gives the request the same
                                    // truncated two-decimal amount the user sees on screen.
                                    queryPayments(Double.parseDouble(df.format(balance)),userId);
                                }else {
                                    showDialogK("You must have at least KES 100 in order to cash out. Please consider uploading more media in order to earn more from sales. Share this app widely to increase your customers");

                                }
                            }
                        });
                    }else {
                        // With no requests yet, the cashed heading is hidden and only the 100
                        // threshold gates the tap.
                        cashedLabel.setVisibility(View.GONE);
                        withdrawBtn.setOnClickListener(view -> {
                            if (balance >= 100){
                                queryPayments(Double.parseDouble(df.format(balance)),userId);
                            }else {
                                showDialogK("You must have at least KES 100 in order to cash out. Please consider uploading more media in order to earn more from sales. Share this app widely to increase your customers");

                            }
                        });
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
     * Reads the Tokens children whose key equals the fixed key and, for each match, builds a Data
     * payload carrying the requesting userId, then posts it through apiService with that token as
     * target; the send runs asynchronously and its reply does not change the screen.
     */
    private void sendNotification(String userId) {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Tokens");
        // orderByKey with equalTo matches at most one child, so the loop below runs zero or one
        // time.
        databaseReference.orderByKey().equalTo("t3yQkEh2O1aqXLVMydjT6FfW5Nf1").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot ds: dataSnapshot.getChildren()){
                    Token token = ds.getValue(Token.class);
                    Data data = new Data(userId, R.mipmap.elimucup_launcher, "Hello ElimuCup, a user has sent a cash out request. Please check it out for earlier preparation", "New Cash out request",
                            "t3yQkEh2O1aqXLVMydjT6FfW5Nf1","media");
                    assert token != null;
                    String adminToken = token.getToken();
                    Sender sender = new Sender(data,adminToken);
                    apiService.sendNotification(sender).enqueue(new Callback<MyResponse>() {
                        @Override
                        public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                            if (response.code()==200){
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
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * The balance parameter shadows the field. Each gate starts its read only after the one before
     * it passes: the day is Sunday, the balance is at least Constants/withdrawMinimum, the
     * profile's disputeStatus is exactly "No", and a PayoutAccount node exists for the user; only
     * then does showPayDialog open.
     */
    private void queryPayments(double balance, String userId) {
        //check day if sunday
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK comes from the device clock in the default time zone.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY){
            DatabaseReference pfdb,minimumdb;
            pfdb = FirebaseDatabase.getInstance().getReference("profiles").child(userId);
            minimumdb = FirebaseDatabase.getInstance().getReference("Constants");
            minimumdb.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // If Constants is absent, nothing is shown; withdrawMinimum must exist there,
                    // because requireNonNull throws otherwise. Example: with a minimum of 200 and
                    // a balance of 150, the below-minimum dialog appears even though 150 passed
                    // the earlier check against 100.
                    if (snapshot.exists()){
                        double minimum = Double.parseDouble(Objects.requireNonNull(snapshot.child("withdrawMinimum").getValue()).toString());
                        if (balance >= minimum){
                            pfdb.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()){
                                        Profile myProfilePrivileges = dataSnapshot.getValue(Profile.class);
                                        assert myProfilePrivileges != null;
                                        // Any status other than "No" leads to the dispute dialog,
                                        // whose action opens the chat list.
                                        if (myProfilePrivileges.getDisputeStatus().equals("No")){
                                            DatabaseReference req = FirebaseDatabase.getInstance().getReference("PayoutAccount").child(userId);
                                            req.addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                    if (snapshot.exists()){
                                                        showPayDialog("Confirm that you want to cash out your funds. You can enter new " +
                                                                "payment details by clicking edit Payment info button below. " +
                                                                "Payouts will be released on Monday to your M-pesa phone number. Thank you for your continued support. Regards ElimuCup",userId, balance);
                                                    }else {
                                                        // Without a payout account, the ok button of this
                                                        // dialog opens PaymentDetailsActivity so that
                                                        // details can be entered.
                                                        showDialog(getResources().getString(R.string.cccc));
                                                    }
                                                }
                                                @Override
                                                public void onCancelled(@NonNull DatabaseError error) {
                                                }
                                            });
                                        }else {
                                            showDialogD("Sorry you cannot cash out at the moment. Please settle current disputes and try again! After settling the disputes you will be eligible to cash out. Share this app widely to increase your customers");
                                        }
                                    }else {
                                        showToast("Your account has some problems. Please contact support for assistance");
                                    }
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                        }else {
                            showDialogK("Sorry your account balance is less than minimum withdrawal limit. Upload more papers and set a higher price to meet cash out minimum requirements faster. ");

                        }
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }else {
          showDialogK("Cash outs are only requested on Sundays. Right now consider uploading more to increase your earnings or spin more for more money");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each removal builds a reference with the same path and ordering used when attaching;
        // firebaseUser is non-null here whenever profileListener is set, because switchOff only
        // runs with a user.
        if (profileListener != null) FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid()).removeEventListener(profileListener);
        if (salesListener != null) FirebaseDatabase.getInstance().getReference("Payments").child("MediaSales").orderByChild("downloadDate").removeEventListener(salesListener);
        if (withdrawalsListener != null) FirebaseDatabase.getInstance().getReference("Withdrawals").orderByChild("requestDate").removeEventListener(withdrawalsListener);
    }

    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps one device per account: the profile's loggedDevice must equal this device's
     * ANDROID_ID. As a live listener it reruns on every profile change, so a sign-in elsewhere
     * mid-session sends this device to SearchActivity with a cleared task and signs it out, while
     * a match starts or restarts loadSold; a missing profile does nothing.
     */
    private void switchOff(FirebaseUser firebaseUser1) {
        DatabaseReference pf;
        pf = FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser1.getUid());
        @SuppressLint("HardwareIds") String ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        profileListener = pf.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    Profile profile = snapshot.getValue(Profile.class);
                    assert profile != null;
                    if (!profile.getLoggedDevice().equals(ID)){
                        startActivity(new Intent(Marihi.this, SearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        new LogoutHelper().signOut(Marihi.this);
                        finish();
                    }else {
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
     * Uses the shared confirm_payment layout; ok opens payment details without finishing this
     * screen, and cancel only closes the dialog.
     */
    private void showDialog(String s) {
        View view = LayoutInflater.from(this).inflate(R.layout.confirm_payment,null);
        TextView messageText = view.findViewById(R.id.messageText);
        messageText.setText(s);
        CardView cancelButton = view.findViewById(R.id.cancelButton);
        CardView okButton = view.findViewById(R.id.okButton);
        //build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        //show dialog
        try {
            alertDialog.show();
        }catch (Exception ignored){

        }

        okButton.setOnClickListener(v ->{
            alertDialog.dismiss();
            startActivity(new Intent(this, PaymentDetailsActivity.class));
        });
        cancelButton.setOnClickListener(v ->{
            alertDialog.dismiss();
        });
    }

    /**
     * Same layout with ok relabelled "Resolve Dispute"; ok opens ChatListActivity and finishes
     * this screen.
     */
    private void showDialogD(String s) {
        View view = LayoutInflater.from(this).inflate(R.layout.confirm_payment,null);
        TextView messageText = view.findViewById(R.id.messageText);
        messageText.setText(s);
        CardView cancelButton = view.findViewById(R.id.cancelButton);
        CardView okButton = view.findViewById(R.id.okButton);
        TextView okTxt = view.findViewById(R.id.okText);
        okTxt.setText("Resolve Dispute");
        //build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        //show dialog
        try {
            alertDialog.show();
        }catch (Exception ignored){

        }
        okButton.setOnClickListener(v ->{
            alertDialog.dismiss();
            startActivity(new Intent(this, ChatListActivity.class));
            finish();
        });
        cancelButton.setOnClickListener(v -> alertDialog.dismiss());
    }

    /**
     * Same layout with ok relabelled "Upload"; ok opens Igirira and finishes this screen. Used for
     * the weekly-limit, threshold, minimum and non-Sunday refusals.
     */
    private void showDialogK(String s) {
        View view = LayoutInflater.from(this).inflate(R.layout.confirm_payment,null);
        TextView messageText = view.findViewById(R.id.messageText);
        messageText.setText(s);
        CardView cancelButton = view.findViewById(R.id.cancelButton);
        CardView okButton = view.findViewById(R.id.okButton);
        TextView okTxt = view.findViewById(R.id.okText);
        okTxt.setText("Upload");
        //build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        //show dialog
        try {
            alertDialog.show();
        }catch (Exception ignored){

        }
        okButton.setOnClickListener(v ->{
            alertDialog.dismiss();
            startActivity(new Intent(this, Igirira.class));
            finish();
        });
        cancelButton.setOnClickListener(v -> alertDialog.dismiss());
    }

    /**
     * Unlike the other dialogs, show here is not wrapped in a try. ok writes a new withdrawal
     * request for amount d; cancel opens PaymentDetailsActivity, and the followtxt view is set to
     * read "Edit Payment info".
     */
    private void showPayDialog(String s, String userId, double d) {
        View view = LayoutInflater.from(this).inflate(R.layout.confirm_payment,null);
        TextView messageText = view.findViewById(R.id.messageText);
        messageText.setText(s);
        CardView cancelButton = view.findViewById(R.id.cancelButton);
        CardView okButton = view.findViewById(R.id.okButton);
        TextView followTxt = view.findViewById(R.id.followtxt);
        followTxt.setText("Edit Payment info");
        //build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        //show dialog
        alertDialog.show();
        okButton.setOnClickListener(v ->{
            // The random UUID is both the record key and its payoutId, so each confirmed tap
            // creates a separate request instead of overwriting one.
            String random  = UUID.randomUUID().toString();
            alertDialog.dismiss();
            DatabaseReference refrence = FirebaseDatabase.getInstance().getReference("Withdrawals");
            HashMap<Object,String> hashMap = new HashMap<>();
            hashMap.put("sellerId",userId);
            // All values are strings: d+"" turns 150.5 into "150.5", and requestDate is the epoch
            // millis as text, matching how loadWithdrawals parses them; status and paidDate both
            // start as "Pending".
            hashMap.put("withdrawalAmount", d+"");
            hashMap.put("payoutId",random);
            hashMap.put("requestDate",new Date().getTime()+"");
            hashMap.put("transactionStatus","Pending");
            hashMap.put("paidDate","Pending");
            // The live withdrawals listener from loadWithdrawals picks up this write, lowers the
            // balance and switches the button to the weekly check.
            refrence.child(random).setValue(hashMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                    // On error the message is shown and no notification goes out; on success a
                    // toast is shown, then sendNotification runs.
                    if (databaseError != null) {
                        showToast(databaseError.getMessage());
                        return;
                    }
                    showToast("Submitted successfully");
                    sendNotification(userId);
                }
            });
        });
        cancelButton.setOnClickListener(v ->{
            alertDialog.dismiss();
            startActivity(new Intent(this,PaymentDetailsActivity.class));
        });
    }

}
