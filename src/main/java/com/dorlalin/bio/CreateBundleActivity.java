/*
 * Lets the signed-in seller group at least two of their available uploads into a priced bundle.
 * The bundle is saved under BundlesList, with one BundleItem entry per picked upload. Setup runs
 * as a chain: onCreate calls initializeUploads, whose one-time media read fills the picker and
 * then calls switchOff. switchOff's profile listener either signs out a user whose profile names
 * another device, or calls postData. postData listens to Constants for pricing and wires the
 * proceed button. bundleId is generated once per screen and shared by the picker adapter and the
 * saved bundle.
 */
package com.dorlalin.bio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.PickBundleItemAdapter;
import com.dorlalin.bio.model.BundleMedia;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.model.TemporaryBundle;
import com.dorlalin.bio.utils.DecimalPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class CreateBundleActivity extends AppCompatActivity {

    RecyclerView recyclerView, pickedRecyclerView;
    FirebaseUser firebaseUser;
    ArrayList<MediaSale> uploadsArrayList;
    EditText Etitle, Edescription;
    Button proceedButton, cancelButton;
    /**
     * selectedPrice holds the chosen price as text. It stays empty until the Constants read sets
     * it to "100", and the proceed handler refuses an empty value.
     */
    String sellerName, selectedPrice = "", baseUrl, bundleId;
    TextView pick_text;
    /**
     * mxPrice and ratePercent are loaded from Constants and read both by the picker listener and
     * by the proceed handler.
     */
    int mxPrice;
    double ratePercent;
    ArrayList<TemporaryBundle> temporaryBundleArrayList;
    /**
     * Holds one TemporaryBundle per listed upload; an entry counts as picked when its bundleId is
     * non-null.
     */
    BundleMedia bundleMedia;
    DecimalPicker decimalPicker;
    RelativeLayout holdDetailsPart;
    TextView priceTextView, earningPerDownloadTextView, earningPrice;
    ProgressDialog progressDialog;
    Toolbar toolbar;
    /**
     * Kept so that the exact listeners added can be removed again, in onDestroy and, for the
     * Constants one, in postData.
     */
    ValueEventListener profileListener, constantsListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_bundle);

        // Generated before any read, so the picker adapter and the saved bundle use the same id;
        // each new screen gets a new id.
        bundleId = UUID.randomUUID().toString();
        pickedRecyclerView = findViewById(R.id.picked_recyclerview);
        pickedRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        //TOOLBAR
        toolbar = findViewById(R.id.upload_toolbar);
        toolbar.setTitle("Create Bundle");
        toolbar.setTitleTextColor(Color.WHITE);
        holdDetailsPart = findViewById(R.id.holdDetailsPart);
        pick_text = findViewById(R.id.pick_text);
        setSupportActionBar(toolbar);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Uploading please wait...");

        priceTextView = findViewById(R.id.price_text);
        earningPerDownloadTextView = findViewById(R.id.earningprice_text);

        toolbar = findViewById(R.id.upload_toolbar);
        Etitle = findViewById(R.id.title_edittext);
        Edescription = findViewById(R.id.description_edittext);
        proceedButton = findViewById(R.id.proceed_button);
        cancelButton = findViewById(R.id.cancel_button);
        earningPrice = findViewById(R.id.earningpricetext);

        decimalPicker = findViewById(R.id.number_picker);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        recyclerView = findViewById(R.id.pick_recyclerview);
        recyclerView.setHasFixedSize(true);

        bundleMedia = new BundleMedia();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        uploadsArrayList = new ArrayList<>();
        //  Initializing the uploads
        initializeUploads();

        cancelButton.setOnClickListener(view -> finish());
    }
    /**
     * Runs on each matching profile snapshot with the latest profile, whose id, name and photo go
     * into the saved bundle.
     */
    private void postData(@NonNull Profile profile) {

        // Each profile change calls this again, so the previous Constants listener goes first.
        if (constantsListener != null) {
            FirebaseDatabase.getInstance().getReference("Constants").removeEventListener(constantsListener);
        }
        FirebaseDatabase.getInstance().getReference("Constants").addValueEventListener(constantsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // BASEURL must be present or requireNonNull throws. ratesPercent and MaxPrice
                    // must parse as numbers: a missing value becomes the text "null", and parsing
                    // that throws.
                    baseUrl = Objects.requireNonNull(snapshot.child("BASEURL").getValue()).toString();
                    String tempRate = String.valueOf(snapshot.child("ratesPercent").getValue());
                    ratePercent = Double.parseDouble(Objects.requireNonNull(tempRate));

                    String temp = String.valueOf(snapshot.child("MaxPrice").getValue());
                    mxPrice = Integer.parseInt(Objects.requireNonNull(temp));
                    selectedPrice = "100";
                    int getCheckedPrice = (int) ratePercent * Integer.parseInt(decimalPicker.getNumber());
                    decimalPicker.setNumber("" + getCheckedPrice);
                    decimalPicker.setNumber("100", true);
                    // The shown earning is the price times ratePercent, with the fraction dropped;
                    // for example, rate 0.8 and price 100 show "KES 80".
                    int calculatedAmount = (int) (ratePercent *  Integer.parseInt(decimalPicker.getNumber()));
                    earningPrice.setText("KES " + calculatedAmount);
                    // Limits the picker to prices from 10 up to mxPrice.
                    decimalPicker.setRange(10, mxPrice);
                    // Each change recomputes the shown earning and selectedPrice. A value below 10
                    // or above mxPrice is pulled back to that bound; for example, with mxPrice 500
                    // an entry of 600 becomes 500, and the earning becomes ratePercent times 500.
                    decimalPicker.setOnValueChangeListener(new DecimalPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(DecimalPicker picker, int oldVal, int newVal) {
                            int calculatedAm = (int) (ratePercent *  newVal);
                            earningPrice.setText("KES " + calculatedAm);
                            selectedPrice = "" + newVal;
                            if (newVal > mxPrice || newVal < 10) {
                                if (newVal < 10) {
                                    double calculatedAmt = ratePercent *  10;
                                    earningPrice.setText("KES " + (int)calculatedAmt);
                                    decimalPicker.setNumber("10", true);
                                    selectedPrice = String.valueOf(10);
                                } else {
                                    double calculatedAmt = ratePercent * mxPrice;
                                    earningPrice.setText("KES " + (int)calculatedAmt);
                                    decimalPicker.setNumber(String.valueOf(mxPrice), true);
                                    selectedPrice = String.valueOf(mxPrice);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Setting this again on each profile snapshot replaces the earlier click listener, so a
        // click uses the latest profile.
        proceedButton.setOnClickListener(view -> {
            int countBundles = 0;
            Integer val = 0;
            String mediaId = "";
            // Counts the picked entries and remembers the media id of the last one found, which
            // then decides the preview image.
            for (int i = 0; i < bundleMedia.getBundleMediaArrayList().size(); i++) {
                if (bundleMedia.getBundleMediaArrayList().get(i).getBundleId() != null) {
                    countBundles ++;
                    mediaId = bundleMedia.getBundleMediaArrayList().get(i).getMediaId();
                }
            }
            // With fewer than two picked items the click does nothing.
            if (countBundles >= 2) {
                // The preview defaults to the seller's photo and is replaced by the preview of the
                // upload whose mediaId matches that last picked id.
                String bundlePreview = profile.getUserPhoto();
                for (int j = 0; j < uploadsArrayList.size(); j++) {
                    if (uploadsArrayList.get(j).getMediaId().equals(mediaId)) {
                        bundlePreview = uploadsArrayList.get(j).getMediaPreview();
                    }
                }
                final DatabaseReference bundleList = FirebaseDatabase.getInstance().getReference("BundlesList");
                // Checks run in order — title, then description, then price — and the first one
                // that fails shows its message and stops the save.
                if (!Etitle.getText().toString().equals("")) {
                    if (!Edescription.getText().toString().equals("")) {
                        // mxPrice can change on a later Constants update, so the price is checked
                        // against it again when the seller submits.
                        if (!selectedPrice.equals("") && Integer.parseInt(selectedPrice) <= mxPrice) {
                            progressDialog.show();
                            HashMap<String, Object> hashMap = new HashMap<>();
                            hashMap.put("bundleId", bundleId);
                            hashMap.put("bundleName", Etitle.getText().toString());
                            hashMap.put("sellerId", profile.getUserId());
                            hashMap.put("bundleType", "Bundle");
                            // val is zero, so complaints, views and downloads all start at 0.
                            hashMap.put("bundleComplain", val);
                            hashMap.put("bundleViews", val);
                            hashMap.put("bundleSellerName", profile.getUserName());
                            hashMap.put("bundlePreview", bundlePreview);
                            hashMap.put("bundleStatus", "Available");
                            hashMap.put("bundleDownloads", val);
                            // The upload time is stored as epoch milliseconds in text form.
                            hashMap.put("bundleUploadDate", "" + new Date().getTime());
                            hashMap.put("bundlePrice", selectedPrice);
                            hashMap.put("bundleDescription", Edescription.getText().toString());
                            // The bundle is written under its own id, and its items are written
                            // only after this write completes.
                            bundleList.child(bundleId).setValue(hashMap)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // A failed bundle write shows its error, and no item
                                            // is written for it.
                                            if (!task.isSuccessful()) {
                                                progressDialog.dismiss();
                                                Snackbar.make(proceedButton, Objects.requireNonNull(task.getException()).getMessage(), Snackbar.LENGTH_SHORT).show();
                                                return;
                                            }
                                            DatabaseReference bundleItem = FirebaseDatabase.getInstance().getReference("BundleItem");
                                            HashMap<String, Object> hashMap1 = new HashMap<>();
                                            // Each picked entry is written under BundleItem, keyed
                                            // by its itemId; unpicked entries are skipped.
                                            for (int i = 0; i < bundleMedia.getBundleMediaArrayList().size(); i++) {
                                                if (bundleMedia.getBundleMediaArrayList().get(i).getBundleId() != null){
                                                    hashMap1.put("bundleId", bundleMedia.getBundleMediaArrayList().get(i).getBundleId());
                                                    hashMap1.put("mediaId", bundleMedia.getBundleMediaArrayList().get(i).getMediaId());
                                                    hashMap1.put("itemId", bundleMedia.getBundleMediaArrayList().get(i).getItemId());
                                                    bundleItem.child(bundleMedia.getBundleMediaArrayList().get(i).getItemId()).setValue(hashMap1);
                                                }
                                                // At the last index, picked or not, the dialog is
                                                // dismissed and the screen closes without waiting
                                                // for the item writes to complete.
                                                if (i == bundleMedia.getBundleMediaArrayList().size() - 1) {
                                                    progressDialog.dismiss();
                                                    finish();
                                                }
                                            }
                                        }
                                    });
                        } else {
                            Snackbar.make(proceedButton, "Please set a valid price. Maximum price is KES " + mxPrice, Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        Edescription.setError("Fill this field");
                    }
                } else {
                    Etitle.setError("Fill this field");
                }
            }
        });
    }

    private void switchOff(FirebaseUser firebaseUser) {
        DatabaseReference profileReference = FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid());
        // This device's ANDROID_ID, compared with the device recorded in the profile.
        String ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A persistent listener, removed in onDestroy, so any later profile change runs this check
        // again and calls postData again, which replaces the Constants listener.
        profileReference.addValueEventListener(profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Profile profile = snapshot.getValue(Profile.class);
                    Objects.requireNonNull(profile);
                    // If the profile records another device, the user's Cart node is removed. Once
                    // that finishes, with or without an error, SearchActivity opens as a fresh
                    // task with the old task cleared, the user is signed out and this screen
                    // closes.
                    if (!profile.getLoggedDevice().equals(ID)) {
                        FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid())
                                .removeValue(new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                        startActivity(new Intent(CreateBundleActivity.this, SearchActivity.class)
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                        new LogoutHelper().signOut(CreateBundleActivity.this);
                                        finish();
                                    }
                                });
                    }  else {
                        sellerName = profile.getUserName();
                        // Only a profile logged in on this device reaches pricing and the proceed
                        // button.
                        postData(profile);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void initializeUploads() {
        DatabaseReference uploadreference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        Query query = uploadreference.orderByChild("mediaUploadDate");

        // A one-time read, so the picker shows the uploads as they were when the screen was
        // created.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                uploadsArrayList.clear();
                if (snapshot.exists()) {
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        MediaSale mediaSale1 = dataSnapshot.getValue(MediaSale.class);
                        // Keeps the current user's uploads whose status is "Available"; a child
                        // that maps to null makes requireNonNull throw.
                        if (Objects.requireNonNull(mediaSale1).getSellerId().equals(firebaseUser.getUid())
                                &&  mediaSale1.getMediaStatus().equals("Available")) {
                            uploadsArrayList.add(mediaSale1);
                        }
                    }
                    Collections.reverse(uploadsArrayList);

                    // Adds one empty placeholder per kept upload; each stays unpicked until its
                    // bundleId is set.
                    for (int i = 0; i < uploadsArrayList.size(); i++) {
                        bundleMedia.getBundleMediaArrayList().add(new TemporaryBundle());
                    }
                    PickBundleItemAdapter pickBundleItemAdapter = new PickBundleItemAdapter(uploadsArrayList, CreateBundleActivity.this,
                            bundleId, bundleMedia, pickedRecyclerView);
                    recyclerView.setAdapter(pickBundleItemAdapter);
                    // switchOff starts only here, after the adapter exists. So when MediaList
                    // holds no data, the profile check, pricing and proceed button are never set
                    // up.
                    switchOff(firebaseUser);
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
        // profileListener is set only after switchOff ran, which read firebaseUser's uid, so
        // firebaseUser is not null here.
        if (profileListener != null) {
            FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid()).removeEventListener(profileListener);
        }
        if (constantsListener != null) {
            FirebaseDatabase.getInstance().getReference("Constants").removeEventListener(constantsListener);
        }
    }
}
