/*
 * Lists the signed-in user's uploaded media in a two-column grid titled "My Uploads". onCreate
 * builds the toolbar and the grid, then closes the screen when nobody is signed in, or else calls
 * initializeUploads. That method attaches a lasting listener to a MediaList query and stores both
 * the query and the listener in fields. onDestroy then detaches that same listener from that same
 * query.
 */
package com.dorlalin.bio;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.dorlalin.bio.adapter.UploadsAdapter;
import com.dorlalin.bio.model.MediaSale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class Ciakwa extends AppCompatActivity {
    Intent intent;
    Toolbar toolbar;
    RecyclerView recyclerView;
    UploadsAdapter myUploadsAdapter;
    /**
     * Owned by this activity and handed to each new adapter; it is cleared and refilled on every
     * data change.
     */
    ArrayList<MediaSale> uploadsArrayList;

    FirebaseUser firebaseUser;
    Query uploadsQuery;
    ValueEventListener uploadsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_uploads);

        intent = getIntent();

        //TOOLBAR
        toolbar = findViewById(R.id.myupload_toolbar);
        toolbar.setTitle("My Uploads");
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.myupload_recycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        // Items are laid out two per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        uploadsArrayList = new ArrayList<>();

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            initializeUploads();
        } else {
            finish();
        }
    }

    private void initializeUploads() {
        DatabaseReference uploadreference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        // Children arrive in ascending mediaUploadDate order, which the reverse below turns
        // around.
        uploadsQuery = uploadreference.orderByChild("mediaUploadDate");

        // A persistent listener, removed in onDestroy: every change under MediaList rebuilds the
        // list and sets a fresh adapter.
        uploadsQuery.addValueEventListener(uploadsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                uploadsArrayList.clear();
                // When MediaList holds no data the list is cleared, but no new adapter is set.
                if (snapshot.exists()) {
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        MediaSale mediaSale = dataSnapshot.getValue(MediaSale.class);
                        // A child that maps to null makes requireNonNull throw; otherwise only
                        // items whose sellerId is the current user's uid are kept.
                        if (Objects.requireNonNull(mediaSale).getSellerId().equals(firebaseUser.getUid())) {
                            uploadsArrayList.add(mediaSale);
                        }
                    }
                    // Reversing the ascending order puts the latest upload first; for example,
                    // uploads dated 1, 2 and 3 are shown as 3, 2, 1.
                    Collections.reverse(uploadsArrayList);
                    UploadsAdapter uploadsAdapter = new UploadsAdapter(uploadsArrayList, Ciakwa.this);
                    recyclerView.setAdapter(uploadsAdapter);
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
        // uploadsListener is set only when initializeUploads ran, which needs a signed-in user;
        // otherwise nothing is removed.
        if (uploadsListener != null) {
            uploadsQuery.removeEventListener(uploadsListener);
        }
    }
}
