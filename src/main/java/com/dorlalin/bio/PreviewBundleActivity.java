/*
 * Reuses the whole preview page and cart logic of PreviewActivity and replaces only loadItem. It
 * reads BundlesList/<mediaId> and shows the bundle with item type "Bundle". loadItems then scans
 * the BundleItem node for entries with this bundle id and reads each matching item's
 * Media/MediaList record. Each record found is appended to a growing list shown in the inherited
 * recycler.
 */
package com.dorlalin.bio;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.SearchAdapter;
import com.dorlalin.bio.model.Bundle;
import com.dorlalin.bio.model.BundleMedia;
import com.dorlalin.bio.model.MediaSale;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The preview of a bundle (extra "mediaId" holds the bundle id): its name, description, price
 * and items. It goes into the cart as one "Bundle" item.
 */
public class PreviewBundleActivity extends PreviewActivity {

    /**
     * Because showItem is reused, "add to cart" writes Cart/<uid>/<bundle id> with the item type
     * "Bundle".
     */
    @Override
    protected void loadItem() {
        FirebaseDatabase.getInstance().getReference("BundlesList").child(mediaId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Bundle bundle = snapshot.getValue(Bundle.class);
                    showItem(Objects.requireNonNull(bundle).getBundleName(), bundle.getBundleDescription(),
                            bundle.getBundlePrice(), bundle.getBundleSellerName(), bundle.getBundlePreview(),
                            bundle.getSellerId(), "Bundle");
                    // Items are loaded only when the bundle record itself exists.
                    loadItems();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadItems() {
        // Shared by all the per-item reads. Each read completes on its own and appends, so the
        // order follows the replies, not the BundleItem order.
        ArrayList<MediaSale> mediaSaleArrayList = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("BundleItem").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    BundleMedia bundleMedia = dataSnapshot.getValue(BundleMedia.class);
                    if (Objects.requireNonNull(bundleMedia).getBundleId().equals(mediaId)) {
                        // One extra read per matching entry: a bundle of three items makes three
                        // reads after the scan.
                        FirebaseDatabase.getInstance().getReference("Media").child("MediaList")
                                .child(bundleMedia.getMediaId()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot item) {
                                if (item.exists()) {
                                    mediaSaleArrayList.add(item.getValue(MediaSale.class));
                                    itemsRecycler.setVisibility(View.VISIBLE);
                                    // A new adapter is set after each item arrives, so the list
                                    // grows one row at a time. Items whose record is missing are
                                    // skipped, and the recycler is made visible only when at least
                                    // one record exists.
                                    itemsRecycler.setAdapter(new SearchAdapter(PreviewBundleActivity.this,
                                            mediaSaleArrayList, firebaseUser));
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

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
}
