/*
 * Shows the signed-in seller's own bundles in a vertical list, read once from the BundlesList node
 * when the screen is created. onCreate sets up the recycler and its layout manager first and only
 * then calls loadBundles, because the read's callback attaches the adapter to that recycler.
 */
package com.dorlalin.bio;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.BundleSellerAdapter;
import com.dorlalin.bio.model.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class BundlesActivity extends AppCompatActivity {

    RecyclerView bundleRecycler;
    /**
     * Created anew by each loadBundles call and passed to the adapter as the list it shows.
     */
    ArrayList<Bundle> bundleArrayList;
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles);

        bundleRecycler = findViewById(R.id.bundleRecycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        bundleRecycler.setLayoutManager(linearLayoutManager);
        loadBundles();

    }

    private void loadBundles() {
        bundleArrayList = new ArrayList<>();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference bundleReference = FirebaseDatabase.getInstance().getReference("BundlesList");
        // With no signed-in user no read is made, and the recycler is left without an adapter.
        if (firebaseUser != null) {
            bundleReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    bundleArrayList.clear();
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        Bundle bundle = dataSnapshot.getValue(Bundle.class);
                        // Keeps only bundles whose sellerId equals the current user's uid; a child
                        // that maps to null makes requireNonNull throw.
                        if (Objects.requireNonNull(bundle).getSellerId().equals(firebaseUser.getUid())) {
                            bundleArrayList.add(bundle);
                        }
                    }
                    // The kept bundles are shuffled, so their order differs from one opening of
                    // the screen to the next.
                    Collections.shuffle(bundleArrayList);
                    BundleSellerAdapter bundleSellerAdapter = new BundleSellerAdapter(BundlesActivity.this, bundleArrayList, firebaseUser);
                    bundleRecycler.setAdapter(bundleSellerAdapter);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }
}
