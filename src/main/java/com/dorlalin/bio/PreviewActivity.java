/*
 * Shows one item read from Media/MediaList/<mediaId> and keeps a live cart total for the signed-in
 * user. loadItem reads the record and passes its fields to showItem, so a subclass can show
 * another kind of item by overriding loadItem alone. addToCart writes Cart/<uid>/<mediaId>. The
 * mediaId and firebaseUser fields are set in onCreate before any read and are shared with
 * subclasses.
 */
package com.dorlalin.bio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.model.Cart;
import com.dorlalin.bio.model.MediaSale;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

/**
 * The preview of an item the user does not own (extra "mediaId"): its preview image, title,
 * description, price and seller, with "add to cart" and the checkout card.
 */
public class PreviewActivity extends AppCompatActivity {
    ImageView previewImage;
    TextView previewTitle, previewDescription, previewPrice, previewSeller, cartThing;
    Button addToCartBtn;
    CardView cartCard;
    /**
     * Given a layout manager here; PreviewBundleActivity fills it with the bundle's items.
     */
    RecyclerView itemsRecycler;
    FirebaseUser firebaseUser;
    /**
     * Set once from the intent; both the item read and the cart key use it.
     */
    String mediaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        previewImage = findViewById(R.id.previewImage);
        previewTitle = findViewById(R.id.previewTitle);
        previewDescription = findViewById(R.id.previewDescription);
        previewPrice = findViewById(R.id.previewPrice);
        previewSeller = findViewById(R.id.previewSeller);
        addToCartBtn = findViewById(R.id.addToCartBtn);
        cartCard = findViewById(R.id.cartCard);
        cartThing = findViewById(R.id.cartThing);
        itemsRecycler = findViewById(R.id.itemsRecycler);
        itemsRecycler.setLayoutManager(new LinearLayoutManager(this));

        mediaId = getIntent().getStringExtra("mediaId");
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // The item loads for anyone, but the cart listener is attached only for a signed-in user,
        // so a guest never sees the checkout card.
        loadItem();
        if (firebaseUser != null) {
            loadCart(firebaseUser.getUid());
        }
    }

    /**
     * Protected so a subclass can read another node and still feed showItem. The item type
     * "Single" marks an ordinary item in the cart.
     */
    protected void loadItem() {
        FirebaseDatabase.getInstance().getReference("Media").child("MediaList").child(mediaId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing record leaves the page empty and the add button without a listener.
                if (snapshot.exists()) {
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    showItem(Objects.requireNonNull(mediaSale).getMediaName(), mediaSale.getMediaDescription(),
                            mediaSale.getMediaPrice(), mediaSale.getMediaSellerName(), mediaSale.getMediaPreview(),
                            mediaSale.getSellerId(), "Single");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Fills the page. The seller's own item cannot be added to the cart.
     */
    protected void showItem(String name, String description, String price, String sellerName,
                            String preview, String sellerId, String itemType) {
        setTitle(name);
        previewTitle.setText(name);
        previewDescription.setText(description);
        // The price is shown as stored, as a string with a currency prefix: "250" shows "KES 250".
        previewPrice.setText("KES " + price);
        previewSeller.setText("By " + sellerName);
        // Any exception while starting the image load is swallowed, so the rest of the page still
        // fills.
        try {
            Glide.with(this).load(preview).into(previewImage);
        } catch (Exception ignored) {
        }
        // The button is hidden only when the signed-in uid equals the seller id; guests still see
        // it.
        if (firebaseUser != null && firebaseUser.getUid().equals(sellerId)) {
            addToCartBtn.setVisibility(View.GONE);
        }
        addToCartBtn.setOnClickListener(v -> {
            if (firebaseUser == null) {
                // A guest is sent to sign in instead, and nothing is added.
                startActivity(new Intent(this, ActivityLogin.class));
            } else {
                addToCart(price, itemType);
            }
        });
    }

    /**
     * Writes the cart entry the way the media cards do, under the item's id.
     */
    private void addToCart(String price, String itemType) {
        // setValue on Cart/<uid>/<mediaId> replaces any earlier entry for the same item. Adding
        // twice keeps one entry with the latest date and price.
        HashMap<String, String> stringStringHashMap = new HashMap<>();
        stringStringHashMap.put("mediaId", mediaId);
        stringStringHashMap.put("addedDate", String.valueOf(new Date().getTime()));
        stringStringHashMap.put("mediaAmount", price);
        stringStringHashMap.put("itemType", itemType);
        FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).child(mediaId)
                .setValue(stringStringHashMap, (error, ref) ->
                        Toast.makeText(this, "Added to cart", Toast.LENGTH_SHORT).show());
    }

    /**
     * The checkout card with the cart total, opening Riha. An empty cart hides it.
     */
    private void loadCart(String userId) {
        // A persistent listener, so the total refreshes after every cart change, including the one
        // addToCart makes. This class never removes it.
        FirebaseDatabase.getInstance().getReference("Cart").child(userId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    double cartPrice = 0;
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Cart cart = snapshot.getValue(Cart.class);
                        // Amounts are stored as strings and parsed here: "250" and "99.5" sum to
                        // 349.5.
                        cartPrice = cartPrice + Double.parseDouble(Objects.requireNonNull(cart).getMediaAmount());
                    }
                    cartCard.setVisibility(View.VISIBLE);
                    // "#.##" keeps at most two decimals and drops trailing zeros, so 349.5 shows
                    // "349.5" and 300.0 shows "300".
                    cartThing.setText("Checkout KES " + new DecimalFormat("#.##").format(cartPrice));
                    cartCard.setOnClickListener(view -> startActivity(new Intent(PreviewActivity.this, Riha.class)));
                } else {
                    // The listener fires again when the last entry is removed, and that hides the
                    // card.
                    cartCard.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
}
