/*
 * Shows a live list of the MediaReviews records whose sellerId equals the signed-in user's uid, in
 * reverse query order. onCreate sets up the list and calls loadReviews. Its listener rebuilds
 * reviewArrayList and sets a fresh SellerReviewsAdapter on every change, so a reply saved from a
 * row comes back through the same listener.
 */
package com.dorlalin.bio;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.SellerReviewsAdapter;
import com.dorlalin.bio.model.Review;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The reviews of the signed-in seller's media (MediaReviews whose sellerId is the seller), newest
 * first. The seller replies to a review, or edits the reply, from its row.
 */
public class ReviewActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    ArrayList<Review> reviewArrayList;
    SellerReviewsAdapter reviewsAdapter;
    /**
     * Read once in onCreate and dereferenced by loadReviews, so this screen expects a signed-in
     * user.
     */
    FirebaseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        setTitle("Reviews");

        recyclerView = findViewById(R.id.reviewRec);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        user = FirebaseAuth.getInstance().getCurrentUser();
        reviewArrayList = new ArrayList<>();
        loadReviews();
    }

    /**
     * A live listener, so that a reply just written shows in its row.
     */
    private void loadReviews() {
        // This is an equality query on sellerId, so every returned child has the same value and
        // the children arrive in key order.
        FirebaseDatabase.getInstance().getReference("MediaReviews").orderByChild("sellerId").equalTo(user.getUid())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Each snapshot holds the whole result, so the list is rebuilt from
                        // scratch rather than added to.
                        reviewArrayList.clear();
                        for (DataSnapshot ds : snapshot.getChildren()) {
                            reviewArrayList.add(ds.getValue(Review.class));
                        }
                        // Reversing the key order puts the child with the last key at the top.
                        Collections.reverse(reviewArrayList);
                        // A new adapter over the same list object is built on each change, instead
                        // of notifying the previous one.
                        reviewsAdapter = new SellerReviewsAdapter(reviewArrayList, ReviewActivity.this);
                        recyclerView.setAdapter(reviewsAdapter);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }
}
