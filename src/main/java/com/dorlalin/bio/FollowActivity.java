/*
 * Lists either the user's followers or the accounts the user follows, chosen by the "follow"
 * intent extra: "followers" selects followers and any other value selects followings. Both loaders
 * attach a live listener to the Community node ordered by followDate. They keep only the Follow
 * records that match the signed-in user and rebuild the adapter on every change. onDestroy
 * detaches that listener.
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
import com.dorlalin.bio.adapter.FollowerAdapter;
import com.dorlalin.bio.adapter.FollowingAdapter;
import com.dorlalin.bio.model.Follow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class FollowActivity extends AppCompatActivity {
    FollowerAdapter followerAdapter;
    FollowingAdapter followingAdapter;
    RecyclerView recyclerView;
    /**
     * Shared by both loaders. It is cleared at the start of each snapshot so repeated updates
     * don't pile up duplicates.
     */
    ArrayList<Follow> profileArrayList;
    /**
     * Holds whichever listener was attached, so onDestroy can remove it.
     */
    ValueEventListener communityListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);

        recyclerView = findViewById(R.id.userRec);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        profileArrayList = new ArrayList<>();

        if (getIntent().getStringExtra("follow").equals("followers")) {
            loadFollowers();
        } else {
            loadFollowings();
        }


    }

    private void loadFollowings() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user nothing loads and the list stays empty.
        if (firebaseUser != null) {

            // Matches on followerId, the records where the signed-in user is the follower, that
            // is, the accounts they follow.
            communityListener = FirebaseDatabase.getInstance().getReference("Community").orderByChild("followDate").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    profileArrayList.clear();
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        Follow follow = ds.getValue(Follow.class);
                        if (Objects.requireNonNull(follow).getFollowerId().equals(firebaseUser.getUid())) {
                            profileArrayList.add(follow);
                        }
                    }

                    // The query returns followDate in ascending order, so reversing puts the
                    // largest followDate first.
                    Collections.reverse(profileArrayList);
                    // A fresh adapter is created and set on every update rather than notifying the
                    // old one.
                    followingAdapter = new FollowingAdapter(FollowActivity.this, profileArrayList,firebaseUser);
                    recyclerView.setAdapter(followingAdapter);

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

        }
    }

    private void loadFollowers() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            communityListener = FirebaseDatabase.getInstance().getReference("Community").orderByChild("followDate").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    profileArrayList.clear();
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        Follow follow = ds.getValue(Follow.class);
                        // Matches on followedId, the records where the signed-in user is the one
                        // being followed.
                        if (Objects.requireNonNull(follow).getFollowedId().equals(firebaseUser.getUid())) {
                            profileArrayList.add(follow);
                        }
                    }


                    Collections.reverse(profileArrayList);
                    followerAdapter = new FollowerAdapter(FollowActivity.this, profileArrayList, firebaseUser);
                    recyclerView.setAdapter(followerAdapter);

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (communityListener != null) {
            // The query is built with the same path and ordering as the one the listener was
            // attached to.
            FirebaseDatabase.getInstance().getReference("Community").orderByChild("followDate").removeEventListener(communityListener);
        }
    }
}
