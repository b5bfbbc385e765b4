/*
 * Shows a searchable list of available media sales, bundles, or items from followed sellers, read
 * from Firebase Realtime Database and chosen from the Intent extras and the local hour. onCreate
 * picks one loader. Each loader makes one read, then filters and orders the items, installs a new
 * adapter on the shared RecyclerView, and rewires the SearchView to filter that adapter. Every
 * media loader except the suggestion one also calls switchOff for a signed-in user. switchOff
 * keeps a live watch on the profile's device, and either sends the user away or starts loadCart,
 * which shows a live cart total on a checkout card. Both live listeners are kept in fields so
 * onDestroy can detach them.
 */
package com.dorlalin.bio;

import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.BundleAdapter;
import com.dorlalin.bio.adapter.SearchAdapter;
import com.dorlalin.bio.adapter.SuggestedAdapter;
import com.dorlalin.bio.model.Bundle;
import com.dorlalin.bio.model.Cart;
import com.dorlalin.bio.model.Follow;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Profile;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Objects;

public class SearchByCatActivity extends AppCompatActivity {

    Toolbar toolbar;
    RecyclerView recyclerView;
    /**
     * Static, so one list is shared by every instance of this activity. onCreate replaces it with
     * a new empty list, and each media loader clears and refills it before passing it to a
     * SearchAdapter.
     */
    static ArrayList<MediaSale> uploadsArrayList;
    SearchView searchView;
    CardView cartCard;
    /**
     * Running cart total in KES. It is recomputed from zero on each cart snapshot that exists, and
     * only read when building the checkout label.
     */
    double cartPrice = 0;
    TextView cartThing;
    /**
     * Filled only by loadSuggestionMedia. It is created once per call and then appended to by
     * every nested media read that call starts.
     */
    ArrayList<MediaSale> mediaSales;
    /**
     * Written only by loadSuggestionMedia: hasFollower becomes true once an available item from a
     * followed seller is added, and numFollowers counts follow records whose follower is the
     * current user.
     */
    boolean hasFollower = false;
    int numFollowers = 0;
    /**
     * Replaced on every loader callback. The query listeners read these fields when the text
     * changes, so they always filter the adapter shown most recently.
     */
    SearchAdapter searchAdapter;
    SuggestedAdapter suggestedAdapter;
    ArrayList<Bundle> bundleArrayList;
    /**
     * Hold the persistent listeners added by switchOff and loadCart, and the references they were
     * added to, so onDestroy can remove them. The single-value reads used elsewhere detach
     * themselves after one callback.
     */
    DatabaseReference cartRef, profileRef;
    ValueEventListener cartListener, profileListener;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_by_cat);

        cartCard = findViewById(R.id.cartCard);
        cartThing = findViewById(R.id.cartThing);
        searchView = findViewById(R.id.searchView);
        recyclerView = findViewById(R.id.myupload_recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip full
        // layout passes when items change.
        recyclerView.setHasFixedSize(true);
        toolbar = findViewById(R.id.myupload_toolbar);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        toolbar.setTitleTextColor(Color.WHITE);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Created before any loader runs, because the loader callbacks clear this list and add to
        // it.
        uploadsArrayList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        AdRequest adRequest = new AdRequest.Builder().build();
        // HOUR_OF_DAY is 0–23 on the local clock. Below 8 uses upload-date order, 8 to 17 uses a
        // shuffle, and 18 or later uses download-count order. The last two branches do the same
        // thing.
        int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        if (timeOfDay < 8){
            // A non-null userId extra takes priority over categoryName. The personal loaders
            // compare seller ids with the categoryName extra, so a caller passing userId must also
            // pass the seller id as categoryName.
            if (getIntent().getStringExtra("userId") != null){
                loadPersonalMediaMorning();
                toolbar.setTitle(getIntent().getStringExtra("userName"));
            }else {
                // With no userId extra, categoryName must be present, because it is dereferenced
                // directly. The values None, Suggested and Bundles select all media, followed
                // sellers and bundles; any other value is treated as a media category.
                if (getIntent().getStringExtra("categoryName").equals("None")){
                    toolbar.setTitle("All media");
                    loadMediaAllMorning();
                }else if (getIntent().getStringExtra("categoryName").equals("Suggested")){
                    toolbar.setTitle("Explore");
                    loadSuggestionMedia();
                }else{
                    if (getIntent().getStringExtra("categoryName").equals("Bundles")){
                        // Only this before-8 branch uses the longer bundle title; the other three
                        // branches show "Package Deals".
                        toolbar.setTitle("Bundles and Package Deals");
                        loadBundles();
                    }else{
                        toolbar.setTitle(getIntent().getStringExtra("categoryName"));
                        loadMediaMorning();
                    }
                }
            }
        }else if (timeOfDay < 18){
            if (getIntent().getStringExtra("userId") != null){
                loadPersonalMediaRandom();
                toolbar.setTitle(getIntent().getStringExtra("userName"));
            }else {
                if (getIntent().getStringExtra("categoryName").equals("None")){
                    toolbar.setTitle("All media");
                    loadMediaAllRandom();
                }else if (getIntent().getStringExtra("categoryName").equals("Suggested")){
                    toolbar.setTitle("Explore");
                    loadSuggestionMedia();
                }else{
                    if (getIntent().getStringExtra("categoryName").equals("Bundles")){
                        toolbar.setTitle("Package Deals");
                        loadBundles();
                    }else{
                        toolbar.setTitle(getIntent().getStringExtra("categoryName"));
                        loadMediaRandom();
                    }

                }
            }
        }else if (timeOfDay < 23){
            if (getIntent().getStringExtra("userId") != null){
                loadPersonalMedia();
                toolbar.setTitle(getIntent().getStringExtra("userName"));
            }else {
                if (getIntent().getStringExtra("categoryName").equals("None")){
                    toolbar.setTitle("All media");
                    loadMediaAll();
                }else if (getIntent().getStringExtra("categoryName").equals("Suggested")){
                    toolbar.setTitle("Explore");
                    loadSuggestionMedia();
                }else{
                    if (getIntent().getStringExtra("categoryName").equals("Bundles")){
                        toolbar.setTitle("Package Deals");
                        loadBundles();
                    }else{
                        toolbar.setTitle(getIntent().getStringExtra("categoryName"));
                        loadMedia();
                    }
                }
            }
        }else{
            if (getIntent().getStringExtra("userId") != null){
                loadPersonalMedia();
                toolbar.setTitle(getIntent().getStringExtra("userName"));
            }else {
                if (getIntent().getStringExtra("categoryName").equals("None")){
                    toolbar.setTitle("All media");
                    loadMediaAll();
                }else if (getIntent().getStringExtra("categoryName").equals("Suggested")){
                    toolbar.setTitle("Explore");
                    loadSuggestionMedia();
                }else{
                    if (getIntent().getStringExtra("categoryName").equals("Bundles")){
                        toolbar.setTitle("Package Deals");
                        loadBundles();
                    }else{
                        toolbar.setTitle(getIntent().getStringExtra("categoryName"));
                        loadMedia();
                    }

                }
            }
        }

        // The request built near the top is only sent here, after the chosen loader has started
        // its asynchronous read.
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);
    }

    /**
     * Reads MediaList once, ordered by mediaUploadDate, and keeps items whose status is Available
     * and whose category equals the categoryName extra. Firebase returns children in ascending
     * order of the ordering field, so the later reverse puts the newest uploads first.
     */
    private void loadMediaMorning() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        reference.orderByChild("mediaUploadDate").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Clears the list first so the shared static list holds only this read's items.
                uploadsArrayList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    assert mediaSale != null;
                    if (mediaSale.getMediaStatus().equals("Available")){
                        if (mediaSale.getMediaCategory().equals(getIntent().getStringExtra("categoryName"))){
                            uploadsArrayList.add(mediaSale);
                        }
                    }
                }
                // switchOff only registers a listener and returns, so the list is shown without
                // waiting for the device check.
                if (user != null){
                    switchOff(user);
                }
                // Turns ascending order into descending. For example, upload dates 1, 5 and 9
                // arrive in that order and are shown as 9, 5, 1.
                Collections.reverse(uploadsArrayList);

                // A new adapter and a new query listener are installed on each callback, so the
                // search box filters the list currently on screen.
                searchAdapter = new SearchAdapter(SearchByCatActivity.this, uploadsArrayList, user);
                recyclerView.setAdapter(searchAdapter);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (searchAdapter != null) {
                            // Filtering is delegated to SearchAdapter's Filter. Returning false
                            // leaves the SearchView's default handling in place.
                            searchAdapter.getFilter().filter(newText);
                        }
                        return false;
                    }
                });
            }

            // A failed read sets nothing, so the list stays empty.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
    /**
     * Uses the same category filter as loadMediaMorning but orders by mediaDownloads. For example,
     * download counts 3, 10 and 7 arrive as 3, 7, 10 and, after the reverse, are shown as 10, 7,
     * 3.
     */
    private void loadMedia() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        reference.orderByChild("mediaDownloads").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                uploadsArrayList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    assert mediaSale != null;
                    if (mediaSale.getMediaStatus().equals("Available")){
                        if (mediaSale.getMediaCategory().equals(getIntent().getStringExtra("categoryName"))){
                            uploadsArrayList.add(mediaSale);
                        }
                    }
                }
                if (user != null){
                    switchOff(user);
                }
                Collections.reverse(uploadsArrayList);

                searchAdapter = new SearchAdapter(SearchByCatActivity.this, uploadsArrayList, user);
                recyclerView.setAdapter(searchAdapter);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (searchAdapter != null) {
                            searchAdapter.getFilter().filter(newText);
                        }
                        return false;
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Builds the Explore list from sellers the current user follows. It reads every Community
     * record once. For each record whose followerId is the user, it starts a separate read of the
     * whole MediaList and keeps that followed seller's available items. A signed-out user gets no
     * read and no adapter, and switchOff is not called on this path.
     */
    private void loadSuggestionMedia() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference mediaRef = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        if (user != null){
            DatabaseReference followsRef = FirebaseDatabase.getInstance().getReference("Community");
            mediaSales = new ArrayList<>();
            // Ordering by followDate only sets the order in which the nested reads are started;
            // their results arrive in whatever order they complete.
            followsRef.orderByChild("followDate").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    for (DataSnapshot snapshot: dataSnapshot.getChildren()){
                        Follow follow = snapshot.getValue(Follow.class);
                        assert follow != null;
                        if (follow.getFollowerId().equals(user.getUid())){
                            numFollowers++;
                            // Starts one full MediaList read per matching follow record. With
                            // three follows, three reads run, and each callback adds its seller's
                            // items and redraws the list.
                            mediaRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    for (DataSnapshot snapshot: dataSnapshot.getChildren()){
                                        MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                                        assert mediaSale != null;
                                        if (mediaSale.getMediaStatus().equals("Available")){
                                            if (mediaSale.getSellerId().equals(follow.getFollowedId())){
                                                mediaSales.add(mediaSale);
                                                hasFollower = true;
                                            }
                                        }
                                    }
                                    // The whole accumulated list is reshuffled on each callback,
                                    // so items already shown can move when a later seller's read
                                    // arrives.
                                    Collections.shuffle(mediaSales);
                                    // Each nested callback replaces the adapter, so the visible
                                    // list grows as more followed sellers' reads complete.
                                    suggestedAdapter = new SuggestedAdapter(SearchByCatActivity.this, mediaSales, user);
                                    recyclerView.setAdapter(suggestedAdapter);
                                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                        @Override
                                        public boolean onQueryTextSubmit(String query) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onQueryTextChange(String newText) {
                                            if (suggestedAdapter != null) {
                                                suggestedAdapter.getFilter().filter(newText);
                                            }
                                            // Unlike the other loaders, this returns true, telling
                                            // the SearchView the change has been handled.
                                            return true;
                                        }
                                    });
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

    /**
     * Unordered read of MediaList with the same Available-and-category filter. The result is
     * shuffled, so each opening between 8:00 and 17:59 shows a new order.
     */
    private void loadMediaRandom() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                uploadsArrayList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    assert mediaSale != null;
                    if (mediaSale.getMediaStatus().equals("Available")){
                        if (mediaSale.getMediaCategory().equals(getIntent().getStringExtra("categoryName"))){
                            uploadsArrayList.add(mediaSale);
                        }
                    }
                }
                if (user != null){
                    switchOff(user);
                }
                Collections.shuffle(uploadsArrayList);
                searchAdapter = new SearchAdapter(SearchByCatActivity.this, uploadsArrayList, user);
                recyclerView.setAdapter(searchAdapter);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (searchAdapter != null) {
                            searchAdapter.getFilter().filter(newText);
                        }
                        return false;
                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Lists one seller's available items with the newest upload first. The seller is matched by
     * comparing sellerId with the categoryName extra, not the userId extra that made onCreate
     * choose this path.
     */
    private void loadPersonalMediaMorning() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        reference.orderByChild("mediaUploadDate").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                uploadsArrayList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    assert mediaSale != null;
                    if (mediaSale.getMediaStatus().equals("Available")){
                        if (mediaSale.getSellerId().equals(getIntent().getStringExtra("categoryName"))){
                            uploadsArrayList.add(mediaSale);
                        }
                    }
                }
                if (user != null){
                    switchOff(user);
                }
                Collections.reverse(uploadsArrayList);

                searchAdapter = new SearchAdapter(SearchByCatActivity.this, uploadsArrayList, user);
                recyclerView.setAdapter(searchAdapter);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (searchAdapter != null) {
                            searchAdapter.getFilter().filter(newText);
                        }
                        return false;
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Same seller filter as loadPersonalMediaMorning, ordered by mediaDownloads and reversed, so
     * that seller's most downloaded items come first.
     */
    private void loadPersonalMedia() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        reference.orderByChild("mediaDownloads").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                uploadsArrayList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    assert mediaSale != null;
                    if (mediaSale.getMediaStatus().equals("Available")){
                        if (mediaSale.getSellerId().equals(getIntent().getStringExtra("categoryName"))){
                            uploadsArrayList.add(mediaSale);
                        }
                    }
                }
                if (user != null){
                    switchOff(user);
                }
                Collections.reverse(uploadsArrayList);

                searchAdapter = new SearchAdapter(SearchByCatActivity.this, uploadsArrayList, user);
                recyclerView.setAdapter(searchAdapter);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (searchAdapter != null) {
                            searchAdapter.getFilter().filter(newText);
                        }
                        return false;
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Same seller filter with an unordered read; the result is shuffled on each opening.
     */
    private void loadPersonalMediaRandom() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                uploadsArrayList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    assert mediaSale != null;
                    if (mediaSale.getMediaStatus().equals("Available")){
                        if (mediaSale.getSellerId().equals(getIntent().getStringExtra("categoryName"))){
                            uploadsArrayList.add(mediaSale);
                        }
                    }
                }
                if (user != null){
                    switchOff(user);
                }
                Collections.shuffle(uploadsArrayList);

                searchAdapter = new SearchAdapter(SearchByCatActivity.this, uploadsArrayList, user);
                recyclerView.setAdapter(searchAdapter);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (searchAdapter != null) {
                            searchAdapter.getFilter().filter(newText);
                        }
                        return false;
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * No category or seller filter: every Available item in MediaList, shown with the most
     * downloaded first.
     */
    private void loadMediaAll() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        reference.orderByChild("mediaDownloads").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                uploadsArrayList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    assert mediaSale != null;
                    if (mediaSale.getMediaStatus().equals("Available")){
                            uploadsArrayList.add(mediaSale);
                    }
                }
                if (user != null){
                    switchOff(user);
                }
                Collections.reverse(uploadsArrayList);

                searchAdapter = new SearchAdapter(SearchByCatActivity.this, uploadsArrayList, user);
                recyclerView.setAdapter(searchAdapter);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (searchAdapter != null) {
                            searchAdapter.getFilter().filter(newText);
                        }
                        return false;
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Every Available item in MediaList, read without ordering and then shuffled.
     */
    private void loadMediaAllRandom() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                uploadsArrayList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    assert mediaSale != null;
                   if (mediaSale.getMediaStatus().equals("Available")){
                            uploadsArrayList.add(mediaSale);
                    }
                }
                if (user != null){
                    switchOff(user);
                }
                Collections.shuffle(uploadsArrayList);

                searchAdapter = new SearchAdapter(SearchByCatActivity.this, uploadsArrayList, user);
                recyclerView.setAdapter(searchAdapter);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (searchAdapter != null) {
                            searchAdapter.getFilter().filter(newText);
                        }
                        return false;
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Every Available item in MediaList, ordered by mediaUploadDate and reversed, so the newest
     * uploads come first.
     */
    private void loadMediaAllMorning() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        reference.orderByChild("mediaUploadDate").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                uploadsArrayList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    assert mediaSale != null;
                    if (mediaSale.getMediaStatus().equals("Available")){
                            uploadsArrayList.add(mediaSale);
                    }
                }
                if (user != null){
                    switchOff(user);
                }
                Collections.reverse(uploadsArrayList);

                searchAdapter = new SearchAdapter(SearchByCatActivity.this, uploadsArrayList, user);
                recyclerView.setAdapter(searchAdapter);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (searchAdapter != null) {
                            searchAdapter.getFilter().filter(newText);
                        }
                        return false;
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Keeps the checkout card in step with the user's cart. It uses a persistent listener, so the
     * total updates live while the activity runs; onDestroy removes it.
     */
    private void loadCart(String userId) {
        // Each switchOff callback that passes the device check calls this again, so the previous
        // listener is taken off before the new one is added.
        if (cartListener != null) cartRef.removeEventListener(cartListener);
        cartRef = FirebaseDatabase.getInstance().getReference("Cart").child(userId);
        cartListener = cartRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing Cart node means an empty cart, so the card is hidden and the label
                // reset.
                if(dataSnapshot.exists()){
                    // Resets the total before summing, because this listener fires again on every
                    // cart change and would otherwise keep adding to the old total.
                    cartPrice = 0;
                    for (DataSnapshot snapshot: dataSnapshot.getChildren()){
                        Cart cart = snapshot.getValue(Cart.class);
                        // Each cart entry stores its amount as a string, which is parsed here;
                        // entries 150 and 49.5 give 199.5. A null entry or a non-numeric amount
                        // throws inside the callback.
                        cartPrice = cartPrice + Double.parseDouble(Objects.requireNonNull(cart).getMediaAmount());
                    }
                    cartCard.setVisibility(View.VISIBLE);
                    // The pattern #.## prints at most two decimals and drops trailing zeros, so
                    // 199.5 shows as "Checkout KES 199.5" and 150.0 as "Checkout KES 150".
                    DecimalFormat df = new DecimalFormat("#.##");
                    cartThing.setText("Checkout KES "+(df.format(cartPrice)));
                    // The click handler is set again on each update and opens Riha.
                    cartCard.setOnClickListener(view -> {
                        Intent intent = new Intent(SearchByCatActivity.this, Riha.class);
                        startActivity(intent);
                    });
                }else{
                    cartCard.setVisibility(View.GONE);
                    cartThing.setText("KES 0.00");
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /**
     * Compares the profile's loggedDevice with this device's ANDROID_ID. On a match it starts
     * loadCart. On a mismatch it deletes the user's cart and moves to SearchActivity with a
     * cleared task. If the profile node does not exist, neither happens, so no cart card appears.
     */
    private void switchOff(FirebaseUser firebaseUser) {

        profileRef = FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid());
        // Read once per call, outside the listener, so every later profile update is compared with
        // the same value.
        String ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A persistent listener, so a later change to loggedDevice while the screen is open also
        // triggers the mismatch path. onDestroy removes it.
        profileListener = profileRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    Profile profile = dataSnapshot.getValue(Profile.class);
                    if (!Objects.requireNonNull(profile).getLoggedDevice().equals(ID)){
                        // The cart is removed first and the navigation runs in the completion
                        // callback, which fires whether or not the removal succeeded.
                        // SearchActivity is started before sign-out and finish, so the user lands
                        // there with the old task cleared.
                        FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid())
                                .removeValue((error, ref) -> {
                                    Intent back = new Intent(SearchByCatActivity.this, SearchActivity.class);
                                    back.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(back);
                                    new LogoutHelper().signOut(SearchByCatActivity.this);
                                    SearchByCatActivity.this.finish();
                                });
                    }else {
                        loadCart(firebaseUser.getUid());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (profileListener != null) {
            profileRef.removeEventListener(profileListener);
        }
        if (cartListener != null) {
            cartRef.removeEventListener(cartListener);
        }
    }

    /**
     * Reads BundlesList once, keeps bundles whose status is Available, shuffles them, and shows
     * them through BundleAdapter, whose filter the search box drives. It does not call switchOff,
     * so this path never shows the cart card.
     */
    private void loadBundles() {
        // A new list is made per call, and the clear in the callback keeps it limited to this
        // read's bundles.
        bundleArrayList = new ArrayList<>();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("BundlesList");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                bundleArrayList.clear();
                for (DataSnapshot dataSnapshot: snapshot.getChildren()){
                    Bundle bundle = dataSnapshot.getValue(Bundle.class);
                    // A child that cannot be mapped to a Bundle yields null, and this call then
                    // throws.
                    if (bundle.getBundleStatus().equals("Available")){
                        bundleArrayList.add(bundle);
                    }

                }
                Collections.shuffle(bundleArrayList);
                BundleAdapter bundleAdapter = new BundleAdapter(SearchByCatActivity.this,
                        bundleArrayList, user);
                recyclerView.setAdapter(bundleAdapter);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The listener captures the local bundleAdapter created just above, not a
                        // field, so it always filters the bundle list installed in this callback.
                        if (bundleAdapter != null) {
                            bundleAdapter.getFilter().filter(newText);
                        }
                        return false;
                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
