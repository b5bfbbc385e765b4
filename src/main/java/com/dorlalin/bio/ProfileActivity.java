/*
 * Shows the signed-in user's profile, read from Firebase Realtime Database under profiles/<uid>,
 * and links to the edit and follow screens. Users who are not signed in are sent to ActivityLogin
 * before any lookup. getUserInfo attaches a listener that refills the views whenever the record
 * changes, and onDestroy detaches it. Tapping the photo opens it enlarged in a dialog.
 */
package com.dorlalin.bio;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.model.Profile;

import java.util.Objects;

public class ProfileActivity extends AppCompatActivity {
    CardView edit_info,followingCard,followerCard;
    /**
     * Upper-cased fully qualified class name, e.g. "COM.DORLALIN.BIO.PROFILEACTIVITY".
     */
    private final String TAG =getClass().getName().toUpperCase();

    ImageView profile;
    TextView Names,Email,PhoneNum,EduLevel,Location,Description;
    FirebaseUser user;
    FirebaseDatabase firebaseDatabase;
    /**
     * Points at the "profiles" root; each user's record is the child named by the uid.
     */
    DatabaseReference reference;
    String userID;
    /**
     * Null unless getUserInfo ran, which tells onDestroy whether there is anything to detach.
     */
    ValueEventListener profileListener;
    Uri imageUri;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        profile = findViewById(R.id.profile_pic);
        Email =  findViewById(R.id.email_text);
        Names = findViewById(R.id.username);
        PhoneNum = findViewById(R.id.phone_num);
        EduLevel = findViewById(R.id.schoolname);
        Location = findViewById(R.id.locationName);
        Description =findViewById(R.id.descriptionDeats);
        edit_info = findViewById(R.id.editAll);
        followingCard = findViewById(R.id.followingCard);
        followerCard = findViewById(R.id.followerCard);
        edit_info.setOnClickListener(view ->{
            startActivity(new Intent(ProfileActivity.this,EditProfileActivity.class));
        });
        followingCard.setOnClickListener(view ->{
            // Both follow cards open the same screen and differ only in the "follow" extra.
            startActivity(new Intent(ProfileActivity.this,FollowActivity.class)
                    .putExtra("follow","followings"));
        });
        followerCard.setOnClickListener(view ->{
            startActivity(new Intent(ProfileActivity.this,FollowActivity.class)
                    .putExtra("follow","followers"));
        });

        user = FirebaseAuth.getInstance().getCurrentUser();
        firebaseDatabase = FirebaseDatabase.getInstance();
        reference = firebaseDatabase.getReference("profiles");
        // The return leaves userID null and skips getUserInfo; onDestroy still runs after finish,
        // and its null check on profileListener keeps it from using that null uid.
        if (user == null) {
            startActivity(new Intent(this, ActivityLogin.class));
            finish();
            return;
        }
        userID = user.getUid();

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
            // Must run after userID is set, because the listener path uses it.
            getUserInfo();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        if (id == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


        /**
         * Sizes the image from the screen height for both limits: on a 2000-pixel-tall screen the
         * maximum height and the minimum width are both 1000. The transparent window background
         * leaves only the image visible, and Glide loads the URL asynchronously.
         */
        public void showDialogBox(String image){
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.your_dialog_layout);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

            ImageView imageView  = dialog.findViewById(R.id.your_image);
            imageView.setMaxHeight(height/2);
            imageView.setMinimumWidth(height/2);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setOnDismissListener(dialog1 -> {
            });
            Glide.with(this).load(image).into(imageView);
            dialog.show();
        }

    private void getUserInfo() {
        // The listener stays attached until onDestroy, so edits made in EditProfileActivity show up
        // here on return without reloading.
        profileListener = reference.child(userID).addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    Profile userProfiles = snapshot.getValue(Profile.class);
                    try {

                        // Any exception from starting the photo load, including the requireNonNull
                        // check, is ignored.
                        Glide.with(ProfileActivity.this).load(Objects.requireNonNull(userProfiles).getUserPhoto()).into(profile);
                    } catch (Exception e){
                    }
                    PhoneNum.setText(userProfiles.getUserPhone());
                    EduLevel.setText(userProfiles.getUserInstitution());
                    Names.setText(userProfiles.getUserName());
                    // Re-set on each change, so the dialog always opens the latest photo URL.
                    profile.setOnClickListener(view -> showDialogBox(userProfiles.getUserPhoto()));
                    Description.setText(userProfiles.getUserDescription());
                    Location.setText(userProfiles.getUserLocation());
                    Email.setText(userProfiles.getUserEmail());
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
        if (profileListener != null) {
            // Looks up the same child path so the listener added in getUserInfo is the one
            // removed.
            reference.child(userID).removeEventListener(profileListener);
        }
    }

}
