/*
 * Shows a list of quiz contests and decides, per row and at click time, whether a tap opens the
 * questions, opens the results, shows a toast or sends the user to log in. onBindViewHolder fills
 * each row, labels it from the contest's start time and a single "Attempted" entry kept in the
 * "Contests" preferences, then attaches a click handler. If paymentStatus is not "Sawa" and the
 * contest price is "Pay", the handler is attached later by loadPaymentDetails, once Firebase
 * Realtime Database reports this device's payment record. The three time checks split a contest's
 * life into before start, a two-hour running window and after the window.
 */
package com.dorlalin.bio.quiz.contests.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidstudy.daraja.Daraja;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.ActivityLogin;
import com.dorlalin.bio.R;
import com.dorlalin.bio.adapter.RowListeners;
import com.dorlalin.bio.mbia_nguru.Buyer;
import com.dorlalin.bio.mbia_nguru.Lipa;
import com.dorlalin.bio.quiz.contests.Contest;
import com.dorlalin.bio.quiz.contests.ContestResultsActivity;
import com.dorlalin.bio.quiz.contests.Enrolled;
import com.dorlalin.bio.quiz.contests.QuestionsActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Rows are driven by contestList; the adapter also holds the signed-in user, the Daraja client and
 * the payment status handed in by the screen that creates it.
 */
public class ContestsAdapter extends RecyclerView.Adapter<ContestsAdapter.ViewHolder> {
    /**
     * Stored as the caller's own list, not a copy, so changes the caller makes are seen by
     * getItemCount and later binds.
     */
    private List<Contest> contestList;
    private List<Enrolled> enrolledList;
    private DatabaseReference reference;
    private int members;
    /**
     * Only showEnrollDialog reads this field; the click handlers fetch the current user again at
     * tap time instead.
     */
    FirebaseUser user;
    /**
     * Handed unchanged to Lipa.showCheckoutDialog when a paid contest has no payment record for
     * this device.
     */
    private Daraja daraja;
    /**
     * Compared with "Sawa" on every bind, so a null value throws there.
     */
    private String paymentStatus;
    private String IMG_URL;
    boolean check;
    /**
     * A FragmentActivity rather than a plain Context because binding reads its window manager and
     * the click handlers start activities from it.
     */
    private FragmentActivity context;
    /**
     * Built once per adapter from the activity; loadPaymentDetails registers every live payment
     * listener with it and onDetachedFromRecyclerView clears them.
     */
    private final RowListeners rowListeners;
    /**
     * Holds the arguments as given; nothing is loaded from Firebase until rows are bound.
     */
    public ContestsAdapter(FragmentActivity context, List<Contest> contestList, FirebaseUser user, Daraja daraja, String paymentStatus) {
        this.context = context;
        this.contestList = contestList;
        this.user = user;
        this.daraja = daraja;
        this.paymentStatus = paymentStatus;
        // The rows' live listeners go when the screen is destroyed.
        this.rowListeners = new RowListeners(context);
    }

    /**
     * Called when the adapter leaves its RecyclerView; it calls removeAll on the same RowListeners
     * that loadPaymentDetails passes each payment listener to.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        rowListeners.removeAll();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the row view to the parent
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contests_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Marking the holder not recyclable means each bind works on a fresh holder, so click
        // handlers and payment texts set by an earlier bind never leak into another contest's row.
        holder.setIsRecyclable(false);
            // The contest id used everywhere below is the subject followed by the time string, for
            // example subject "Genetics" and time "1000000" give "Genetics1000000".
            final Contest contest = contestList.get(position);
            holder.title.setText(contest.getContestSubject() + " Contest");
            holder.description.setText(contest.getContestDescription());
            // One dialog per bind, passed to Lipa so payment calls for this row can show progress.
            ProgressDialog progressDialog = new ProgressDialog(context);
            // The "Attempted" key holds one contest id at a time; when absent it reads as "nope",
            // which matches no contest id built from a subject and a time.
            SharedPreferences sharedPreferences = context.getSharedPreferences("Contests",Context.MODE_PRIVATE);
            @SuppressLint("SimpleDateFormat")
            DateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm");
            // getContestTime must be a decimal epoch-millisecond string; anything else makes
            // Long.parseLong throw NumberFormatException and binding stops.
            Date parse = new Date(Long.parseLong(contest.getContestTime()));
            String time = formatter.format(parse);
            holder.time.setText("Contest time : " + time);
            // The first matching branch sets the label, so an attempted, finished contest says
            // "Tap to see results" before the plain finished case can say "Passed". At the exact
            // start millisecond or exactly two hours later none of the time checks is true, so no
            // branch runs and the label keeps the layout's text.
            if (sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkComplete(contest.getContestTime())) {
                holder.mode.setText("Tap to see results");
                holder.mode.setTextColor(Color.RED);
            } else if(checkComplete(contest.getContestTime())) {
               holder.mode.setText("Passed click to see winners");
               holder.mode.setTextColor(Color.RED);
            }
            else if(checkNotYet(contest.getContestTime())){
                holder.mode.setText("Hello there, book your ticket now");
                holder.mode.setTextColor(Color.RED);
            }else if (!sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkTime(contest.getContestTime())) {
                holder.mode.setText("In progress. Click to participate and become a winner");
                holder.mode.setTextColor(Color.RED);
            } else if (sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkTime(contest.getContestTime())){
                holder.mode.setText("You attempted this contest, wait 2hr since the contest started to view results");
            }
            // Screen size is read on each bind to fix the image height at one seventh of the
            // display height, for example 2100 pixels give 300.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int y = displayMetrics.heightPixels;
            int x = displayMetrics.widthPixels;
            holder.contestImage.setMaxHeight(y / 7);
            holder.contestImage.setMinimumHeight(y / 7);
                // With status "Sawa" no payment check runs for any contest: the pay button is
                // hidden and the click handler is attached straight away.
                if (paymentStatus.equals("Sawa")) {
                    holder.payBtn.setVisibility(View.INVISIBLE);
                    holder.itemView.setOnClickListener(view -> {
                        // Read at tap time, so a user who logs in after binding is seen without
                        // rebinding the row.
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        // Branch order matters: attempted and finished opens results with the user
                        // id; not attempted and running opens the questions; not attempted and
                        // finished opens results; attempted and not yet finished shows a toast;
                        // before start shows a toast. The first two and the last ask a signed-out
                        // user to log in.
                        if (sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkComplete(contest.getContestTime())) {
                            if (user != null){
                                Intent intent = new Intent(context, ContestResultsActivity.class);
                                intent.putExtra("subject", contest.getContestSubject());
                                intent.putExtra("contestTime", contest.getContestTime());
                                intent.putExtra("contestId", contest.getContestSubject() + contest.getContestTime());
                                intent.putExtra("description", contest.getContestDescription());
                                intent.putExtra("contestImg", contest.getContestImg());
                                intent.putExtra("user", user.getUid());
                                context.startActivity(intent);
                            }else {
                                startLoginActivity(context);
                            }
                        } else if (!sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkTime(contest.getContestTime())) {
                            if (user != null){
                                Intent intent = new Intent(context, QuestionsActivity.class);
                                intent.putExtra("subject",contest.getContestSubject());
                                intent.putExtra("contestTime",contest.getContestTime());
                                intent.putExtra("contestId",contest.getContestSubject()+contest.getContestTime());
                                intent.putExtra("description", contest.getContestDescription());
                                intent.putExtra("contestImg", contest.getContestImg());
                                intent.putExtra("user",user.getUid());
                                context.startActivity(intent);
                            }else {
                               startLoginActivity(context);
                            }
                        }else if (!sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkComplete(contest.getContestTime())){
                            Intent intent = new Intent(context, ContestResultsActivity.class);
                            intent.putExtra("subject", contest.getContestSubject());
                            intent.putExtra("contestTime", contest.getContestTime());
                            intent.putExtra("contestId", contest.getContestSubject() + contest.getContestTime());
                            intent.putExtra("description", contest.getContestDescription());
                            intent.putExtra("contestImg", contest.getContestImg());
                            context.startActivity(intent);
                            }else if (sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && !checkComplete(contest.getContestTime())) {
                            Toast.makeText(context, "In progress wait until 1 hr ends since Contest time", Toast.LENGTH_SHORT).show();
                        }else if(checkNotYet(contest.getContestTime())){
                            if (user != null){
                                Toast.makeText(context, "It is yet to start", Toast.LENGTH_SHORT).show();
                            }else {
                                startLoginActivity(context);
                            }
                        }
                    });
                } else {
                    // Paid contests get no click handler here; loadPaymentDetails attaches one
                    // when Firebase answers, so until then a tap on the row does nothing.
                    if (contest.getContestPrice().equals("Pay")) {
                        loadPaymentDetails(sharedPreferences, holder, contest.getContestSubject() + contest.getContestTime(), context, "ContestPayments", progressDialog, holder.payTextView, contest);
                    } else {
                        // Free contests, or any contest when status is not "Sawa" and price is not
                        // "Pay", get the same handler as the "Sawa" case while the pay button
                        // stays visible.
                        holder.itemView.setOnClickListener(view -> {
                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            if (sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkComplete(contest.getContestTime())) {
                                if (user != null){
                                    Intent intent = new Intent(context, ContestResultsActivity.class);
                                    intent.putExtra("subject", contest.getContestSubject());
                                    intent.putExtra("contestTime", contest.getContestTime());
                                    intent.putExtra("contestId", contest.getContestSubject() + contest.getContestTime());
                                    intent.putExtra("description", contest.getContestDescription());
                                    intent.putExtra("contestImg", contest.getContestImg());
                                    intent.putExtra("user", user.getUid());
                                    context.startActivity(intent);
                                }else {
                                    startLoginActivity(context);
                                }
                            } else if (!sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkTime(contest.getContestTime())) {
                                if (user != null){
                                    Intent intent = new Intent(context, QuestionsActivity.class);
                                    intent.putExtra("subject",contest.getContestSubject());
                                    intent.putExtra("contestTime",contest.getContestTime());
                                    intent.putExtra("contestId",contest.getContestSubject()+contest.getContestTime());
                                    intent.putExtra("description",contest.getContestDescription());
                                    intent.putExtra("contestImg",contest.getContestImg());
                                    intent.putExtra("user",user.getUid());
                                    context.startActivity(intent);
                                }else {
                                    startLoginActivity(context);
                                }
                            }else if (!sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkComplete(contest.getContestTime())){
                                Intent intent = new Intent(context, ContestResultsActivity.class);
                                intent.putExtra("subject", contest.getContestSubject());
                                intent.putExtra("contestTime", contest.getContestTime());
                                intent.putExtra("contestId", contest.getContestSubject() + contest.getContestTime());
                                intent.putExtra("description", contest.getContestDescription());
                                intent.putExtra("contestImg", contest.getContestImg());
                                context.startActivity(intent);
                            }else if (sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && !checkComplete(contest.getContestTime())) {
                                Toast.makeText(context, "In progress wait until 1 hr ends since Contest time", Toast.LENGTH_SHORT).show();
                            }else if(checkNotYet(contest.getContestTime())){
                                if (user != null){
                                    Toast.makeText(context, "It is yet to start", Toast.LENGTH_SHORT).show();
                                }else {
                                    startLoginActivity(context);
                                }
                            }
                        });
                    }
                }
    }

    // A contest runs for two hours from its start time
    private boolean checkTime(String contestTime) {
        // With a start of 1,000,000 ms the end is 8,200,000 ms, two hours of 3,600,000 ms added; a
        // current time of 5,000,000 returns true, while 1,000,000 or 8,200,000 return false
        // because both comparisons are strict.
        Date parse = new Date(Long.parseLong(contestTime));
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse);
        calendar.add(Calendar.HOUR,2);
        return date.getTime() > Long.parseLong(contestTime) && date.getTime() < calendar.getTime().getTime() ;
    }
    /**
     * Uses the same end as checkTime but compares strictly, so with a start of 1,000,000 it turns
     * true from 8,200,001 ms onward and is false at 8,200,000.
     */
    private boolean checkComplete(String contestTime) {
        Date parse = new Date(Long.parseLong(contestTime));
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse);
        calendar.add(Calendar.HOUR,2);
        return date.getTime() > calendar.getTime().getTime();
    }
    /**
     * The result depends only on the current time being strictly before the start; with a start of
     * 1,000,000 a current time of 999,999 returns true and 1,000,000 returns false.
     */
    private boolean checkNotYet(String contestTime) {
        Date parse = new Date(Long.parseLong(contestTime));
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse);
        calendar.add(Calendar.HOUR,2);
        return date.getTime() < Long.parseLong(contestTime);
    }

    /**
     * Writes the signed-in user under Contests/ContestMembers/productId/uid; the user field must
     * be non-null when Enroll is pressed, or getUid throws.
     */
    public void showEnrollDialog(String productId, String productPath) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Click Enroll for the contest,");
        alertDialog.setMessage("Once you enroll you will have to keep checking the contest time. Don't miss. ");
        alertDialog.setPositiveButton("Enroll", (dialogInterface, i) -> {
            // Keying the node by user id makes a second enrolment by the same user land on the
            // same node instead of adding a new one.
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Contests").child("ContestMembers").child(productId).child(user.getUid());
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("contestId", productId);
            hashMap.put("contestSubjects", productPath);
            hashMap.put("enrollmentId", user.getUid());
            // updateChildren merges these three keys into the node and leaves any other children
            // of it in place; the write result is not awaited before the dialog closes.
            databaseReference.updateChildren(hashMap);
            dialogInterface.dismiss();
        });
        alertDialog.setNegativeButton("Cancel", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        // Not cancelable, so back presses and taps outside do not close it; only Enroll or Cancel
        // do.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Reads the price data once, then listens to this device's payment node for the contest and
     * re-sets the row's click handler whenever that node changes. productName is the contest id
     * and productPath is the payments branch, "ContestPayments" from the only shown caller.
     */
    public void loadPaymentDetails(SharedPreferences sharedPreferences, ViewHolder holder, String productName, FragmentActivity context, String productPath, ProgressDialog progressDialog, TextView payTextView, Contest contest) {
        // A single-value read, so price and code changes made later reach this row only on the
        // next bind.
        FirebaseDatabase.getInstance().getReference("PriceData").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final Lipa lipa = new Lipa();
                // Each of these seven children must exist in PriceData; a missing one makes
                // requireNonNull throw inside the callback and the row gets no click handler.
                final String NEW_SAFARICOM_TILL_NUMBER = Objects.requireNonNull(snapshot.child("tillNumber").getValue()).toString();
                final String SHORT_CODE = Objects.requireNonNull(snapshot.child("shortCode").getValue()).toString();
                final String VIDEO_PRICE = Objects.requireNonNull(snapshot.child("videoPrice").getValue()).toString();
                final String PDF_PRICE = Objects.requireNonNull(snapshot.child("pdfPrice").getValue()).toString();
                final String CONTEST_PRICE = Objects.requireNonNull(snapshot.child("contestPrice").getValue()).toString();
                final String PASSKEY = Objects.requireNonNull(snapshot.child("passKey").getValue()).toString();
                final String TEST_QUIZ_PRICE = Objects.requireNonNull(snapshot.child("testQuizPrice").getValue()).toString();
                //get the Android ID of the device as a string
                @SuppressLint("HardwareIds") final String deviceId = Settings
                        .Secure
                        .getString(
                                context.getContentResolver(),
                                Settings.Secure.ANDROID_ID
                        );
                // The row's own payment stays live, so paying from the row shows here. Rows are not
                // recycled, so a rebind gets a new holder; the adapter keeps one listener per contest.
                DatabaseReference paymentRef = FirebaseDatabase.getInstance().getReference("Payments").child(productPath).child(productName).child(deviceId);
                // The contest id is the key passed to keep, alongside the reference and the
                // listener that addValueEventListener returns.
                rowListeners.keep(productName, paymentRef, paymentRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        final Lipa lipa = new Lipa();

                        // No node for this device and contest means no payment was recorded, which
                        // falls through to the checkout branch below.
                        if (snapshot.exists()) {
                            final Buyer buyer = snapshot.getValue(Buyer.class);
                            // A record whose paid value is "Yes" marks the row "Bought", hides the
                            // pay button and attaches the same contest click handler as the free
                            // and "Sawa" paths.
                            if (buyer.getPaid().equals("Yes")) {
                                payTextView.setText("Bought");
                                holder.payBtn.setVisibility(View.INVISIBLE);
                                holder.itemView.setOnClickListener(view -> {
                                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                    if (sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkComplete(contest.getContestTime())) {
                                        if (user != null){
                                            Intent intent = new Intent(context, ContestResultsActivity.class);
                                            intent.putExtra("subject", contest.getContestSubject());
                                            intent.putExtra("contestTime", contest.getContestTime());
                                            intent.putExtra("contestId", contest.getContestSubject() + contest.getContestTime());
                                            intent.putExtra("description", contest.getContestDescription());
                                            intent.putExtra("contestImg", contest.getContestImg());
                                            intent.putExtra("user", user.getUid());
                                            context.startActivity(intent);
                                        }else {
                                            startLoginActivity(context);
                                        }
                                    } else if (!sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkTime(contest.getContestTime())) {
                                        if (user != null){
                                            Intent intent = new Intent(context, QuestionsActivity.class);
                                            intent.putExtra("subject",contest.getContestSubject());
                                            intent.putExtra("contestTime",contest.getContestTime());
                                            intent.putExtra("contestId",contest.getContestSubject()+contest.getContestTime());
                                            intent.putExtra("description",contest.getContestDescription());
                                            intent.putExtra("contestImg",contest.getContestImg());
                                            intent.putExtra("user",user.getUid());
                                            context.startActivity(intent);
                                        }else {
                                            startLoginActivity(context);
                                        }
                                    }else if (!sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkComplete(contest.getContestTime())){
                                        Intent intent = new Intent(context, ContestResultsActivity.class);
                                        intent.putExtra("subject", contest.getContestSubject());
                                        intent.putExtra("contestTime", contest.getContestTime());
                                        intent.putExtra("contestId", contest.getContestSubject() + contest.getContestTime());
                                        intent.putExtra("description", contest.getContestDescription());
                                        intent.putExtra("contestImg", contest.getContestImg());
                                        context.startActivity(intent);
                                    }else if (sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && !checkComplete(contest.getContestTime())) {
                                        Toast.makeText(context, "In progress wait until 1 hr ends since Contest time", Toast.LENGTH_SHORT).show();
                                    }else if(checkNotYet(contest.getContestTime())){
                                        if (user != null){
                                            Toast.makeText(context, "It is yet to start", Toast.LENGTH_SHORT).show();
                                        }else {
                                            startLoginActivity(context);
                                        }
                                    }
                                });
                            } else if (holder.payTextView.getText().toString().equals("Bought")) {
                                holder.itemView.setOnClickListener(view -> {
                                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                    if (sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkComplete(contest.getContestTime())) {
                                        if (user != null){
                                            Intent intent = new Intent(context, ContestResultsActivity.class);
                                            intent.putExtra("subject", contest.getContestSubject());
                                            intent.putExtra("contestTime", contest.getContestTime());
                                            intent.putExtra("contestId", contest.getContestSubject() + contest.getContestTime());
                                            intent.putExtra("description", contest.getContestDescription());
                                            intent.putExtra("contestImg", contest.getContestImg());
                                            intent.putExtra("user", user.getUid());
                                            context.startActivity(intent);
                                        }else {
                                            startLoginActivity(context);
                                        }
                                    } else if (!sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkTime(contest.getContestTime())) {
                                        if (user != null){
                                            Intent intent = new Intent(context, QuestionsActivity.class);
                                            intent.putExtra("subject",contest.getContestSubject());
                                            intent.putExtra("contestTime",contest.getContestTime());
                                            intent.putExtra("contestId",contest.getContestSubject()+contest.getContestTime());
                                            intent.putExtra("description", contest.getContestDescription());
                                            intent.putExtra("contestImg", contest.getContestImg());
                                            intent.putExtra("user",user.getUid());
                                            context.startActivity(intent);
                                        }else {
                                            startLoginActivity(context);
                                        }
                                    }else if (!sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && checkComplete(contest.getContestTime())){
                                        Intent intent = new Intent(context, ContestResultsActivity.class);
                                        intent.putExtra("subject", contest.getContestSubject());
                                        intent.putExtra("contestTime", contest.getContestTime());
                                        intent.putExtra("contestId", contest.getContestSubject() + contest.getContestTime());
                                        intent.putExtra("description", contest.getContestDescription());
                                        intent.putExtra("contestImg", contest.getContestImg());
                                        context.startActivity(intent);
                                    }else if (sharedPreferences.getString("Attempted", "nope").equals(contest.getContestSubject() + contest.getContestTime()) && !checkComplete(contest.getContestTime())) {
                                        Toast.makeText(context, "In progress wait until 1 hr ends since Contest time", Toast.LENGTH_SHORT).show();
                                    }else if(checkNotYet(contest.getContestTime())){
                                        if (user != null){
                                            Toast.makeText(context, "It is yet to start", Toast.LENGTH_SHORT).show();
                                        }else {
                                            startLoginActivity(context);
                                        }
                                    }
                                });

                            } else {
                                // A record exists but is not paid: the row asks for confirmation
                                // and a tap hands the short code, pass key, contest id and pay
                                // text to Lipa.checkPayments.
                                holder.payTextView.setText("Confirm Payments");
                                holder.itemView.setOnClickListener(view -> {
                                    lipa.checkPayments(SHORT_CODE, PASSKEY, productName, context, productPath, progressDialog, payTextView, holder.payBtn);
                                });
                            }
                        } else {

                            // With no record a tap opens Lipa's checkout dialog at the contest
                            // price, labelled "Buy " followed by the contest id.
                            holder.itemView.setOnClickListener(view -> {
                                lipa.showCheckoutDialog(daraja, CONTEST_PRICE, context, progressDialog, SHORT_CODE, NEW_SAFARICOM_TILL_NUMBER, PASSKEY, "Buy " + productName, "http://media-site.example/", "Biology App", productName, productPath, payTextView);
                            });
                        }
                    }

                    // A cancelled payment listener leaves the row as it was, including any click
                    // handler set by an earlier update.
                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                }));
            }

            // If the price read is cancelled nothing is attached, so a paid row stays without a
            // click handler.
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per contest; nothing is filtered or grouped.
        return contestList.size();
    }

    /**
     * Looks up the row's views once from contests_layout; payBtn and payTextView are final since
     * only their state, not the view, changes.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView time;
        private TextView description;
        private TextView mode;
        private ImageView contestImage;
        private final CardView payBtn;
        private final TextView payTextView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.contestTitle);
            time = itemView.findViewById(R.id.contestTime);
            description = itemView.findViewById(R.id.contestDescription);
            mode = itemView.findViewById(R.id.modeText);
            contestImage = itemView.findViewById(R.id.contestImg);
            payBtn = itemView.findViewById(R.id.payBtn);
            payTextView = itemView.findViewById(R.id.payTextView);
        }
    }
    /**
     * Opens the login screen on top of the given activity, which stays on the back stack.
     */
    public void startLoginActivity(Activity access) {
        access.startActivity(new Intent(access, ActivityLogin.class));
    }
}
