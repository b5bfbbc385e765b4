/*
 * Lists the items of one bundle. It reads the whole BundleItem node once, keeps the entries whose
 * bundle id matches the "mediaId" extra, and hands them to a BundleBought adapter. The adapter
 * also gets the signed-in user and a notification client built for the FCM endpoint.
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
import com.dorlalin.bio.adapter.BundleBought;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.model.BundleMedia;
import com.dorlalin.bio.notification.Client;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The items of a bought bundle (extra "mediaId" holds the bundle id), each opening in its viewer
 * and rated on its own.
 */
public class BundleItemsActivity extends AppCompatActivity {
    RecyclerView bundleItemsRecycler;
    ArrayList<BundleMedia> bundleMediaArrayList;
    /**
     * Built once in onCreate and passed to the adapter; this class makes no calls on it itself.
     */
    APIService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle_items);
        setTitle("Bundle items");
        // Igirira uses the same base address for its reviewer notifications.
        apiService = Client.getClient("https://fcm.googleapis.com/").create(APIService.class);
        bundleItemsRecycler = findViewById(R.id.bundleItemsRecycler);
        bundleItemsRecycler.setLayoutManager(new LinearLayoutManager(this));
        // A missing extra gives a null bundle id, so no entry matches and the list comes out
        // empty.
        loadItems(getIntent().getStringExtra("mediaId"));
    }

    private void loadItems(String bundleId) {
        // Read before the query. It may be null when nobody is signed in, and the adapter receives
        // it as it is.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        bundleMediaArrayList = new ArrayList<>();
        // A single read of every BundleItem child, filtered on the device, so the work grows with
        // the total number of bundle items and not with this bundle's size.
        FirebaseDatabase.getInstance().getReference("BundleItem").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    BundleMedia bundleMedia = dataSnapshot.getValue(BundleMedia.class);
                    // For example, an extra of "b1" keeps only entries whose bundleId is "b1".
                    // requireNonNull turns a null child value into an exception rather than
                    // skipping it.
                    if (Objects.requireNonNull(bundleMedia).getBundleId().equals(bundleId)) {
                        bundleMediaArrayList.add(bundleMedia);
                    }
                }
                // The adapter is set once, after the loop, with the finished list; an empty list
                // gives an empty screen.
                bundleItemsRecycler.setAdapter(new BundleBought(bundleMediaArrayList, BundleItemsActivity.this,
                        firebaseUser, apiService));
            }

            // Read errors are ignored, so the recycler simply gets no adapter.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
