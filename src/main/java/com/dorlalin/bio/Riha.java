/*
 * Checks out the signed-in user's cart in one M-Pesa payment. loadCart keeps the cart list and
 * cartPrice live, and its first snapshot starts loadPaymentDetails. That method reads the till
 * settings once, then watches this device's payment record to decide what the pay button does.
 * When the record shows a paid amount that covers cartPrice, placeOrder reads each item's seller
 * and writes all the sales in one update, then clears the cart and the payment record. onDestroy
 * detaches whichever live listeners were added.
 */
package com.dorlalin.bio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidstudy.daraja.Daraja;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.CartAdapter;
import com.dorlalin.bio.mbia_nguru.Buyer;
import com.dorlalin.bio.mbia_nguru.Lipa;
import com.dorlalin.bio.model.Cart;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

/**
 * Checkout of the cart. The whole cart is paid at once through M-Pesa; its payment is recorded
 * under Payments/Cart/&lt;uid&gt;/&lt;device id&gt;, and once it is paid every item becomes a
 * sale in Payments/MediaSales and the cart is emptied.
 */
public class Riha extends AppCompatActivity {
    RecyclerView cartRecycler;
    TextView totalText, payTextView;
    CardView payBtn;
    ProgressDialog progressDialog;
    Daraja daraja;
    FirebaseUser firebaseUser;
    ArrayList<Cart> cartArrayList;
    /**
     * Sum of the items' mediaAmount values, recomputed on each cart snapshot; the payment listener
     * compares the paid amount with it.
     */
    double cartPrice = 0;
    /**
     * Lets loadPaymentDetails start only from the first cart snapshot, by which time cartPrice
     * already holds the total.
     */
    boolean paymentLoaded = false;
    /**
     * Set by the first placeOrder that gets past its guard, so later payment snapshots cannot
     * write the sales a second time.
     */
    boolean ordered = false;
    ValueEventListener cartListener, paymentListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_riha);
        setTitle("Checkout");

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            startActivity(new Intent(this, ActivityLogin.class));
            finish();
            // Returning here leaves both listeners null, so onDestroy removes nothing and never
            // touches the null user.
            return;
        }
        cartRecycler = findViewById(R.id.cartRecycler);
        totalText = findViewById(R.id.totalText);
        payTextView = findViewById(R.id.payTextView);
        payBtn = findViewById(R.id.payBtn);
        cartRecycler.setLayoutManager(new LinearLayoutManager(this));
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Sending the payment request . . .");
        daraja = new Lipa().initDaraja();
        loadCart();
    }

    private void loadCart() {
        cartArrayList = new ArrayList<>();
        cartListener = FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                cartArrayList.clear();
                // Reset before summing because each snapshot carries the whole cart; for example,
                // items of 150 and 99.5 give cartPrice 249.5.
                cartPrice = 0;
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    Cart cart = dataSnapshot.getValue(Cart.class);
                    cartArrayList.add(cart);
                    // requireNonNull throws on a null item, and parseDouble throws
                    // NumberFormatException on a mediaAmount that is not a number.
                    cartPrice = cartPrice + Double.parseDouble(Objects.requireNonNull(cart).getMediaAmount());
                }
                cartRecycler.setAdapter(new CartAdapter(cartArrayList, Riha.this, firebaseUser));
                if (cartArrayList.size() == 0) {
                    totalText.setText("Your cart is empty");
                    payBtn.setVisibility(View.GONE);
                } else {
                    totalText.setText(cartArrayList.size() + " items, total KES " + price());
                    payBtn.setVisibility(View.VISIBLE);
                }
                if (!paymentLoaded) {
                    paymentLoaded = true;
                    loadPaymentDetails();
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
        if (cartListener != null) {
            FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).removeEventListener(cartListener);
        }
        if (paymentListener != null) {
            payment().removeEventListener(paymentListener);
        }
    }

    private String price() {
        // Formats with at most two decimals and no trailing zeros: 250.0 gives "250" and 249.5
        // gives "249.5". This text is the amount put in the payment request.
        return new DecimalFormat("#.##").format(cartPrice);
    }

    private DatabaseReference payment() {
        // The record is keyed by ANDROID_ID, so a payment started on one device is visible only on
        // that device, even for the same account. Each call rebuilds the same path, which
        // onDestroy relies on to detach the listener added here.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return FirebaseDatabase.getInstance().getReference("Payments").child("Cart")
                .child(firebaseUser.getUid()).child(deviceId);
    }

    /**
     * Pay sends the M-Pesa request; once a request is pending the button confirms it instead.
     */
    private void loadPaymentDetails() {
        FirebaseDatabase.getInstance().getReference("PriceData").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot priceData) {
                // String.valueOf turns a missing key into the text "null" instead of failing.
                String tillNumber = String.valueOf(priceData.child("tillNumber").getValue());
                String shortCode = String.valueOf(priceData.child("shortCode").getValue());
                String passKey = String.valueOf(priceData.child("passKey").getValue());
                paymentListener = payment().addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Lipa lipa = new Lipa();
                        // There are three states. No record means nothing has been requested from
                        // this device. A record not marked paid means a request is waiting to be
                        // confirmed. A paid record means the order can be placed.
                        if (snapshot.exists()) {
                            Buyer buyer = snapshot.getValue(Buyer.class);
                            // Worked case: with productPrice 300 paid, a cart of 250 places the
                            // order, while a cart of 350 only shows the message below.
                            if (Objects.requireNonNull(buyer).getPaid().equals("Yes")) {
                                // The cart may only grow up to what was paid for.
                                if (Double.parseDouble(String.valueOf(snapshot.child("productPrice").getValue())) >= cartPrice) {
                                    placeOrder(snapshot.getRef());
                                } else {
                                    totalText.setText("Paid KES " + snapshot.child("productPrice").getValue()
                                            + ": remove the items added since the payment");
                                }
                            } else {
                                payTextView.setText("Confirm Payments");
                                // A click hands the till settings, the uid and the "Cart" tag to
                                // checkPayments, along with the dialog and the button views it may
                                // update.
                                payBtn.setOnClickListener(v -> lipa.checkPayments(shortCode, passKey,
                                        firebaseUser.getUid(), Riha.this, "Cart", progressDialog, payTextView, payBtn));
                            }
                        } else {
                            payTextView.setText("Pay with M-Pesa");
                            // price() and the item count are evaluated at click time, not when
                            // this listener was set, so the request carries the cart total as it
                            // stands then.
                            payBtn.setOnClickListener(v -> lipa.showCheckoutDialog(daraja, price(), Riha.this,
                                    progressDialog, shortCode, tillNumber, passKey, "Buy " + cartArrayList.size() + " items",
                                    "http://shop.example/", "Biology App", firebaseUser.getUid(), "Cart", payTextView));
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
     * Writes one paid sale per cart item, with the seller read from the item's record, then
     * empties the cart, clears the used payment and opens the downloads.
     */
    private void placeOrder(DatabaseReference paymentRef) {
        // Checked before ordered is set, so a call made while the cart is empty does not block a
        // later call.
        if (ordered || cartArrayList.isEmpty()) {
            return;
        }
        ordered = true;
        // A copy, because the cart listener clears and refills cartArrayList when the cart node
        // changes, and the count compared below must stay fixed.
        ArrayList<Cart> items = new ArrayList<>(cartArrayList);
        HashMap<String, Object> sales = new HashMap<>();
        String date = String.valueOf(new Date().getTime());
        for (Cart cart : items) {
            boolean bundle = cart.getItemType().equals("Bundle");
            // Bundles and single items are read from different nodes, and only a single item's
            // record supplies the productType.
            DatabaseReference item = bundle
                    ? FirebaseDatabase.getInstance().getReference("BundlesList").child(cart.getMediaId())
                    : FirebaseDatabase.getInstance().getReference("Media").child("MediaList").child(cart.getMediaId());
            // The item reads complete independently and in any order, and each one adds its sale
            // to the shared map.
            item.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    HashMap<String, String> sale = new HashMap<>();
                    sale.put("buyerId", firebaseUser.getUid());
                    sale.put("sellerId", String.valueOf(snapshot.child("sellerId").getValue()));
                    sale.put("mediaId", cart.getMediaId());
                    sale.put("productPrice", cart.getMediaAmount());
                    sale.put("productType", bundle ? "Bundle" : String.valueOf(snapshot.child("mediaType").getValue()));
                    sale.put("paid", "Yes");
                    sale.put("downloadDate", date);
                    sale.put("mediaDate", date);
                    // push().getKey() only creates a new unique key on the client; nothing is
                    // written to the database until updateChildren.
                    sales.put(FirebaseDatabase.getInstance().getReference("Payments").child("MediaSales").push().getKey(), sale);
                    // Only the callback that brings the map up to the item count does the write:
                    // with 3 items, whichever read finishes third. If any read is cancelled, the
                    // count is never reached and no sale is written.
                    if (sales.size() == items.size()) {
                        // updateChildren writes every sale in one multi-path update, so they are
                        // stored together or not at all.
                        FirebaseDatabase.getInstance().getReference("Payments").child("MediaSales").updateChildren(sales)
                                .addOnCompleteListener(written -> {
                                    // The cart and the payment record are cleared only once the
                                    // write has finished, whether it succeeded or failed.
                                    FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).removeValue();
                                    paymentRef.removeValue();
                                });
                        // These run right after the write is started, without waiting for it to
                        // finish.
                        Toast.makeText(Riha.this, "Bought", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(Riha.this, Ngure.class));
                        finish();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }
}
