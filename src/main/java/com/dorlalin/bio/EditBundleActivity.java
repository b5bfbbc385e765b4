/*
 * Loads one existing bundle record, named by the "bundleId" intent extra, into an edit screen and
 * then either writes the edited record back or hides it. onCreate wires the views and calls
 * readBundle, whose one-time read fills the title and description and hands the loaded bundle to
 * postData and loadPicked. postData keeps a live listener on Constants that sets the price
 * picker's limits and the earnings text, and it installs the proceed handler that validates the
 * fields and rewrites the record. loadPicked keeps a live listener that lists the bundle's items.
 * Both live listeners are stored in fields so that onDestroy can detach them.
 */
package com.dorlalin.bio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.BundleItemsAdapter;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.model.BundleMedia;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.TemporaryBundle;
import com.dorlalin.bio.notification.Client;
import com.dorlalin.bio.utils.DecimalPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class EditBundleActivity extends AppCompatActivity {
    RecyclerView pickedRecyclerView;
    Toolbar toolbar;
    TextView  earningPrice;
    TextView priceTextView;
    TextView earningPerDownloadTextView;
    BundleMedia bundleMedia;
    ArrayList<BundleMedia> bundleMediaArrayList;
    ArrayList<TemporaryBundle> temporaryBundleArrayList;

    String bundleId;
    ProgressDialog progressDialog;

    double ratePercent;
    APIService apiService;
    String baseUrl;
    String sellerName;
    RelativeLayout holdDetailsPart;
EditText Etitle;
DecimalPicker decimalPicker;
EditText Edescription;
Button proceedButton;
/**
 * Upper price bound read from Constants/MaxPrice; it stays 0 until that read arrives.
 */
int mxPrice;
    TextView pick_text;
    Button cancelButton;
    ArrayList<MediaSale> uploadsArrayList;
    /**
     * Price as text, later written as bundlePrice. It stays empty until the Constants callback
     * copies the stored price, and the picker listener then overwrites it with each new value.
     */
    String selectedPrice="";
    FirebaseUser firebaseUser;
    /**
     * Kept in fields only so that onDestroy can remove the same listener instances it added.
     */
    ValueEventListener constantsListener, itemsListener;

    @SuppressLint("WrongThread")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_bundle);
        bundleId = UUID.randomUUID().toString();
        apiService = Client.getClient("https://fcm.googleapis.com/").create(APIService.class);

        pickedRecyclerView = findViewById(R.id.picked_recyclerview);
        pickedRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        toolbar = findViewById(R.id.upload_toolbar);
        toolbar.setTitle("Edit Bundle");
        toolbar.setTitleTextColor(Color.WHITE);
        holdDetailsPart = findViewById(R.id.holdDetailsPart);

        pick_text = findViewById(R.id.pick_text);
        setSupportActionBar(toolbar);
        progressDialog = new ProgressDialog(EditBundleActivity.this);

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
        bundleMedia = new BundleMedia();
        uploadsArrayList = new ArrayList<>();
        // The record is looked up by the intent extra, not by the bundleId field set above, so
        // every later read and write targets the existing record.
        readBundle(getIntent().getStringExtra("bundleId"));

        // The cancel button does not just close the screen; it hides the bundle through
        // removeBundle.
        cancelButton.setOnClickListener((view -> {
            removeBundle();
        }));
    }


    private void removeBundle() {
        // Removal only sets bundleStatus to "Hidden"; the record and its items stay in the
        // database, and the screen closes once the write succeeds.
        FirebaseDatabase.getInstance().getReference("BundlesList").child(getIntent().getStringExtra("bundleId")).child("bundleStatus").setValue("Hidden", new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable  DatabaseError error, @NonNull  DatabaseReference ref) {
                // On a failed write the error message is shown and the screen stays open, so the
                // user can try again.
                if (error != null) {
                    Toast.makeText(EditBundleActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(EditBundleActivity.this, "Deleted successfully", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void readBundle(String bundleId) {

        // This is a one-time read, so later edits to the record elsewhere are not reflected while
        // the screen is open.
        FirebaseDatabase.getInstance().getReference("BundlesList").child(bundleId).addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressLint("WrongThread")
            @Override
            public void onDataChange(@NonNull  DataSnapshot snapshot) {
                // When no record exists under the id, nothing is filled in and no listeners or
                // proceed handler are installed, so the proceed button does nothing.
                if (snapshot.exists()) {
                  com.dorlalin.bio.model.Bundle bundle = snapshot.getValue(com.dorlalin.bio.model.Bundle.class);
                    // requireNonNull throws here if the snapshot cannot be mapped to a Bundle.
                    Etitle.setText(Objects.requireNonNull(bundle).getBundleName());
                    Edescription.setText(bundle.getBundleDescription());
                    postData(bundle);
                    loadPicked(bundle);

                }
            }
            @Override
            public void onCancelled(@NonNull  DatabaseError error) {

            }
        });
    }


    private void postData(com.dorlalin.bio.model.Bundle bundle) {
        // This listener stays attached until onDestroy, so every change under Constants reruns the
        // block and replaces the picker's change listener with a new one built from the latest
        // rate and maximum.
        FirebaseDatabase.getInstance().getReference("Constants").addValueEventListener(constantsListener = new ValueEventListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onDataChange(@NonNull  DataSnapshot snapshot) {

                if (snapshot.exists()) {
                    // A missing BASEURL child throws here. A missing ratesPercent or MaxPrice
                    // turns into the text "null" through String.valueOf and fails to parse, so
                    // requireNonNull never fires on those two.
                    baseUrl = Objects.requireNonNull(snapshot.child("BASEURL").getValue()).toString();
                    // The rate is multiplied straight into the price with no division by 100, so
                    // it acts as a fraction: with 0.8, a price of 100 shows earnings of 80.
                    ratePercent = Double.parseDouble(Objects.requireNonNull(String.valueOf(snapshot.child("ratesPercent").getValue())));
                    mxPrice = Integer.parseInt(Objects.requireNonNull(String.valueOf(snapshot.child("MaxPrice").getValue())));
                    // Each Constants change resets the picker to the stored price, discarding any
                    // value the user picked but has not saved yet.
                    selectedPrice = bundle.getBundlePrice();
                    int range = Integer.parseInt(decimalPicker.getNumber());
                    double amountToPay = range * ratePercent;
                    decimalPicker.setNumber(selectedPrice, true);
                    // The product is cast to int, which truncates: a price of 150 at a rate of
                    // 0.75 gives 112.5 and is shown as "KES 112".
                    earningPrice.setText("KES " + (int) (Integer.parseInt(decimalPicker.getNumber())* ratePercent));
                    // The picker is bounded from 10 up to the server's MaxPrice.
                    decimalPicker.setRange(10, mxPrice);
                    decimalPicker.setOnValueChangeListener(new DecimalPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(DecimalPicker picker, int oldVal, int newVal) {
                            // Earnings and selectedPrice are updated first, and the block below
                            // corrects them when the value is out of range.
                            double amountTopay = newVal * ratePercent;
                            earningPrice.setText("KES " + (int) amountTopay);
                            selectedPrice = newVal + "";
                            if (newVal > mxPrice || newVal < 10) {
                                // Out-of-range values snap to the nearest bound. With MaxPrice
                                // 5000, a value of 6000 becomes 5000 and shows 5000 times the
                                // rate, while a value of 4 becomes 10.
                                if (newVal < 10) {
                                    double amountTopay2 = 10 * ratePercent;

                                    earningPrice.setText("KES " + (int) amountTopay2);
                                    decimalPicker.setNumber("10", true);
                                    selectedPrice = 10 + "";
                                } else {

                                    double amountTopay2 = mxPrice * ratePercent;

                                    earningPrice.setText("KES " + (int) amountTopay2);
                                    decimalPicker.setNumber(mxPrice + "", true);

                                    selectedPrice = mxPrice + "";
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

        // The handler is set once per loaded bundle, outside the Constants listener, but it reads
        // mxPrice and selectedPrice at click time, so it always checks against the latest values.
        proceedButton.setOnClickListener((view -> {
            DatabaseReference uploadsReference = FirebaseDatabase.getInstance().getReference("BundlesList");

            // The title is checked before the description, so only the first empty field gets an
            // error each time.
            if (!Etitle.getText().toString().equals("")) {
                if (!Edescription.getText().toString().equals("")) {


                    // Until Constants has arrived, selectedPrice is empty and the snackbar is
                    // shown. Integer.parseInt would throw on non-numeric text, but the only values
                    // assigned here are the stored price and picker numbers.
                    if (selectedPrice.equals("") || Integer.parseInt(selectedPrice) > mxPrice) {
                        Snackbar.make(proceedButton, "Please set a valid price. Maximum price is KES " + mxPrice, Snackbar.LENGTH_SHORT).show();
                    }
                    else  {
                        progressDialog.show();
                        // setValue replaces the whole node, so each unedited field is copied from
                        // the loaded bundle. A child left out of this map would be deleted from
                        // the record.
                        HashMap<String, Object> uploadHashmap = new HashMap<>();
                        uploadHashmap.put("bundleId", bundle.getBundleId());
                        uploadHashmap.put("bundleName", Etitle.getText().toString());
                        uploadHashmap.put("sellerId", bundle.getSellerId());
                        uploadHashmap.put("bundleComplain", bundle.getBundleComplain());
                        uploadHashmap.put("bundleViews", bundle.getBundleViews());
                        uploadHashmap.put("bundleSellerName", bundle.getBundleSellerName());
                        uploadHashmap.put("bundlePreview", bundle.getBundlePreview());
                        uploadHashmap.put("bundleStatus", bundle.getBundleStatus());
                        uploadHashmap.put("bundleType", bundle.getBundleType());
                        uploadHashmap.put("bundleDownloads", bundle.getBundleDownloads());
                        uploadHashmap.put("bundleUploadDate", bundle.getBundleUploadDate());
                        // The price comes from selectedPrice, not from the picker, so it carries
                        // any clamping done by the change listener.
                        uploadHashmap.put("bundlePrice", selectedPrice);
                        uploadHashmap.put("bundleDescription", Edescription.getText().toString());
                        uploadsReference.child(bundle.getBundleId()).setValue(uploadHashmap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull  Task<Void> task) {
                                // The dialog is dismissed when the task finishes; the screen
                                // closes only when it succeeded.
                                progressDialog.dismiss();
                                if (!task.isSuccessful()) {
                                    Toast.makeText(EditBundleActivity.this, Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                Toast.makeText(EditBundleActivity.this, "Updated successfully", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                    }
                } else {
                    Edescription.setError("Fill this field");
                }
            } else {
                Etitle.setError("Fill this field");
            }
        }));
    }


    public void  loadPicked(com.dorlalin.bio.model.Bundle bundle) {
        bundleMediaArrayList = new ArrayList<>();
        // This fetches every BundleItem and filters on the client by bundleId, and it stays
        // attached until onDestroy, so it reruns on any change to any item.
        FirebaseDatabase.getInstance().getReference("BundleItem").addValueEventListener(itemsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull  DataSnapshot snapshot) {
                // The listener fires on every change, so rebuild the list from scratch
                bundleMediaArrayList.clear();
                // A child that cannot be mapped, or an item with no bundleId, throws at the
                // requireNonNull or equals call below.
                for(DataSnapshot ds:snapshot.getChildren()){
                    BundleMedia bman=ds.getValue(BundleMedia.class);
                    if(Objects.requireNonNull(bman).getBundleId().equals(bundle.getBundleId())){
                        bundleMediaArrayList.add(bman);


                    }

                }
                // A fresh adapter is built on each change instead of updating the old one. It
                // shares the list object, which is cleared and refilled above.
                BundleItemsAdapter adapter =
                        new BundleItemsAdapter(bundleMediaArrayList, EditBundleActivity.this, firebaseUser);
                pickedRecyclerView.setAdapter(adapter);
            }
            @Override
            public void onCancelled(@NonNull  DatabaseError error) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener fields are set only after readBundle's callback reaches postData and
        // loadPicked, so they are still null if the screen closes first or the record was missing.
        if (constantsListener != null) {
            FirebaseDatabase.getInstance().getReference("Constants").removeEventListener(constantsListener);
        }
        if (itemsListener != null) {
            FirebaseDatabase.getInstance().getReference("BundleItem").removeEventListener(itemsListener);
        }
    }
}
