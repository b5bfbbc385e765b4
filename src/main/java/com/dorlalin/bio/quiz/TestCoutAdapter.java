/*
 * Lists the tests of one subject and decides, row by row, whether tapping the row opens
 * MainActivity with "test" and "subject" extras or starts a payment flow. If paymentStatus is
 * "Sawa", or a test's price marker is not "Pay", the row opens directly. Otherwise
 * loadPaymentDetails reads the "PriceData" node and then this device's record under
 * Payments/<productPath>/<test key>/<ANDROID_ID>. From that record it picks between open, confirm
 * and checkout behaviour, handing the payment steps to Lipa. Both Firebase listeners stay
 * registered, so later database changes run the choice again and rebind the click handlers on the
 * holder captured at bind time.
 */
package com.dorlalin.bio.quiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.androidstudy.daraja.Daraja;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.mbia_nguru.Buyer;
import com.dorlalin.bio.mbia_nguru.Lipa;

import java.util.List;
import java.util.Objects;

public class TestCoutAdapter extends RecyclerView.Adapter<TestCoutAdapter.ViewHolder> {

    private Activity context;
    private List<TestCout> testCoutList;
    private String subject;
    private String icon;
    final boolean[] open = new boolean[1];
    private Daraja daraja;
    private String paymentStatus;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    private boolean ready;
    private String IMG_URL;
    private DatabaseReference reference;
    boolean readyToPurchase = false;
    boolean bought= false;
    boolean ad;


    /**
     * paymentStatus must be non-null, because every bind calls equals on it.
     */
    public TestCoutAdapter(Activity context, List<TestCout> testCoutList, String icon, String subject, Daraja daraja, String paymentStatus) {
        this.context = context;
        this.testCoutList = testCoutList;
        this.icon = icon;
        this.subject = subject;
        this.daraja = daraja;
        this.paymentStatus = paymentStatus;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_layout, parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Rows are never recycled, so a holder that a Firebase callback updates later is not
        // reused for a different position.
        holder.setIsRecyclable(false);
        final TestCout testCout = testCoutList.get(position);


         // The preferences and editor are fetched again on every bind.
         sharedPreferences = context.getSharedPreferences("Subs", Context.MODE_PRIVATE);
         editor = sharedPreferences.edit();

        // Each row gets its own dialog, which is handed on to the Lipa calls.
        ProgressDialog progressDialog = new ProgressDialog(context);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        // The test label is fixed at half the screen width; for example, a display 1080 px wide
        // gives a 540 px label.
        Display display = context.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int heightPixels = displayMetrics.heightPixels;
        int widthPixels = displayMetrics.widthPixels;

        holder.test.setWidth(widthPixels/2);
        holder.test.setMaxWidth(widthPixels/2);
        holder.test.setMinWidth(widthPixels/2);

        holder.test.setText(testCout.getTest());

        // "Sawa" skips every per-test check: the pay button is hidden and every row opens its test
        // directly.
        if(paymentStatus.equals("Sawa")){
            holder.payBtn.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("test", testCout.getTest());
                intent.putExtra("subject", subject);
                context.startActivity(intent);
            });

        }else{
            // getTestPrice must be non-null; only the exact value "Pay" routes the row through the
            // payment lookup.
            if(testCout.getTestPrice().equals("Pay")) {
                // Paid test: the click behaviour depends on the stored payment record
                holder.payBtn.setVisibility(View.VISIBLE);
                // Dots are replaced because Firebase keys cannot contain '.'. For example, "Paper
                // 1.2" becomes the key "Paper 1_2".
                loadPaymentDetails(holder, testCout.getTest().replace(".", "_"), context, "TestsPayments", progressDialog, holder.payTextView, testCout);
            }else{
                holder.payBtn.setVisibility(View.INVISIBLE);
                holder.itemView.setOnClickListener(v -> {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("test", testCout.getTest());
                    intent.putExtra("subject", subject);
                    context.startActivity(intent);
                });
            }
        }

    }

    /**
     * Works asynchronously: nothing is returned, and the row's click behaviour is set later from
     * inside the Firebase callbacks.
     */
    public void loadPaymentDetails(ViewHolder holder, String productName, Context context, String productPath,
                                   ProgressDialog progressDialog, TextView textView,TestCout testCout){

        FirebaseDatabase.getInstance().getReference("PriceData").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull   DataSnapshot snapshot) {
                Lipa lipa = new Lipa();
                // requireNonNull throws NullPointerException if any of these seven PriceData
                // children is missing.
                String tillNumber = Objects.requireNonNull(snapshot.child("tillNumber").getValue()).toString();
                String shortCode = Objects.requireNonNull(snapshot.child("shortCode").getValue()).toString();
                String videoPrice = Objects.requireNonNull(snapshot.child("videoPrice").getValue()).toString();
                String pdfPrice = Objects.requireNonNull(snapshot.child("pdfPrice").getValue()).toString();
                String contestPrice = Objects.requireNonNull(snapshot.child("contestPrice").getValue()).toString();
                String passKey = Objects.requireNonNull(snapshot.child("passKey").getValue()).toString();
                String testQuizPrice = Objects.requireNonNull(snapshot.child("testQuizPrice").getValue()).toString();
                // Payment records are keyed by this device's ANDROID_ID, so a purchase is looked
                // up for this device only.
                String DEVICE_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                FirebaseDatabase.getInstance().getReference("Payments").child(productPath).child(productName)
                        .child(DEVICE_ID).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Lipa lipa = new Lipa();

                        // There are three outcomes. With no record, tapping the row starts
                        // checkout. A record whose paid value is "Yes" opens the test. Any other
                        // record leads to payment confirmation, unless the label already reads
                        // "Bought".
                        if (snapshot.exists()) {
                            Buyer buyer = snapshot.getValue(Buyer.class);
                            // Only the exact string "Yes" unlocks the test.
                            if (buyer.getPaid().equals("Yes")) {
                                textView.setText("Bought");
                                holder.payBtn.setVisibility(View.INVISIBLE);
                                holder.itemView.setOnClickListener(v -> {
                                    Intent intent = new Intent(context, MainActivity.class);
                                    intent.putExtra("test", testCout.getTest());
                                    intent.putExtra("subject", subject);
                                    context.startActivity(intent);
                                });
                            } else {
                                // A label that already reads "Bought" is treated as paid, even
                                // though the stored record is not "Yes".
                                if (holder.payTextView.getText().toString().equals("Bought")) {
                                    holder.payBtn.setVisibility(View.INVISIBLE);
                                    holder.itemView.setOnClickListener(v -> {
                                        Intent intent = new Intent(context, MainActivity.class);
                                        intent.putExtra("test", testCout.getTest());
                                        intent.putExtra("subject", subject);
                                        context.startActivity(intent);
                                    });
                                } else {
                                    // Here only the pay button gets a listener; the row's own
                                    // click behaviour is left as it was.
                                    holder.payTextView.setText("Confirm Payments");
                                    holder.payBtn.setOnClickListener(v -> {
                                        // The key passed on is built the same way as productName,
                                        // with dots replaced by underscores, so it matches the
                                        // record's path.
                                        lipa.checkPayments(shortCode, passKey, testCout.getTest().replace(".", "_"), context, productPath, progressDialog, textView, holder.payBtn);
                                    });
                                }
                            }
                        } else {
                            // This branch attaches only the row listener, and checkout is charged
                            // at the PriceData value testQuizPrice.
                            holder.itemView.setOnClickListener(v -> {
                                lipa.showCheckoutDialog(daraja, testQuizPrice, context, progressDialog, shortCode, tillNumber,
                                        passKey, "Buy " + testCout.getTest(), "http://media-site.example/", "Biology App", testCout.getTest().replace(".", "_"),
                                        productPath,textView);
                            });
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

    @Override
    public int getItemCount() {
        return testCoutList.size();
    }

    /**
     * Caches the test label, the pay button card and its text, so binds and the later Firebase
     * callbacks can update them without looking them up again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{

        private TextView test;
        private CardView payBtn;
        private TextView payTextView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            test = itemView.findViewById(R.id.test);
            payTextView = itemView.findViewById(R.id.payTextView);
            payBtn = itemView.findViewById(R.id.payBtn);

        }
    }
}
