/*
 * Builds the home screen from independent one-time reads: MediaList for the category rows and the
 * search list, Testimonials, and Constants followed by Levels. For a signed-in user, switchOff
 * watches the profile. If the stored device matches this one, it starts the live cart count;
 * otherwise it clears the cart and signs the user out. While a query is typed, the search box
 * swaps the home rows for the filtered list. The options menu opens other screens and sends
 * visitors to sign in for those that need a user.
 */
package com.dorlalin.bio;

import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.ads.ChargeAdsActivity;
import com.dorlalin.bio.ads.SellAdsActivity;
import com.dorlalin.bio.betting_tips.SellBetActivity;
import com.dorlalin.bio.chat_single_user.ChatListActivity;
import com.dorlalin.bio.livematch.MatchActivity;
import com.dorlalin.bio.quiz.SubjectSelectionActivity;
import com.dorlalin.bio.quiz.contests.ContestsActivity;
import com.dorlalin.bio.verify.GetVerifiedActivity;
import com.dorlalin.bio.withdraw_coins.MarihiMangotore;
import com.dorlalin.bio.adapter.LevelAdapter;
import com.dorlalin.bio.adapter.OuterAdapter;
import com.dorlalin.bio.adapter.SuggestedAdapter;
import com.dorlalin.bio.adapter.TestimonialAdapter;
import com.dorlalin.bio.model.Category;
import com.dorlalin.bio.model.Level;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.model.Testimonials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * The home screen: every available item in one row per category, the top sellers, the video
 * lesson levels, a search over all media, the cart card, and a menu to the app's main screens.
 */
public class SearchActivity extends AppCompatActivity {

    RecyclerView outerRecycler, suggestedRecycler, testimonialRecycler, levelRecycler;
    /**
     * The container of the home rows; it is hidden while a search query is present.
     */
    View homeLists;
    SearchView searchView;
    CardView cartCard;
    TextView cartThing;
    /**
     * The available items, newest first, shared by OuterAdapter and SuggestedAdapter.
     */
    ArrayList<MediaSale> mediaSaleArrayList;
    ArrayList<Category> categoryArrayList;
    /**
     * Kept as a field so that the query listener can reach its filter.
     */
    SuggestedAdapter suggestedAdapter;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchView = findViewById(R.id.searchView);
        cartCard = findViewById(R.id.cartCard);
        cartThing = findViewById(R.id.cartThing);
        homeLists = findViewById(R.id.homeLists);
        outerRecycler = findViewById(R.id.outerRecycler);
        suggestedRecycler = findViewById(R.id.suggestedRecycler);
        testimonialRecycler = findViewById(R.id.testimonialRecycler);
        levelRecycler = findViewById(R.id.levelRecycler);

        outerRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The suggested list shows search results vertically, while the testimonial and level
        // lists scroll sideways.
        suggestedRecycler.setLayoutManager(new LinearLayoutManager(this));
        testimonialRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        levelRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        // The first entry is the "Select Category" placeholder, whose row OuterAdapter hides.
        categoryArrayList = new ArrayList<>();
        // The names come from the category string array in its declared order, so the rows keep
        // that order.
        for (String name : getResources().getStringArray(R.array.category)) {
            Category category = new Category();
            category.setCategoryName(name);
            categoryArrayList.add(category);
        }

        // The three reads run at the same time, and each sets its own adapter whenever it arrives,
        // in no fixed order.
        loadMedia();
        loadTestimonials();
        loadLevels();

        // Visitors get neither the device check nor the cart card.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            switchOff(user);
        }
    }

    /**
     * Reads every available item, newest upload first, into the category rows and the search
     * list.
     */
    private void loadMedia() {
        mediaSaleArrayList = new ArrayList<>();
        // This is null for a visitor and is passed to SuggestedAdapter unchanged.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseDatabase.getInstance().getReference("Media").child("MediaList")
                .orderByChild("mediaUploadDate").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mediaSaleArrayList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    // Only the status "Available" is kept, and the comparison needs both the
                    // record and its status to be non-null.
                    if (Objects.requireNonNull(mediaSale).getMediaStatus().equals("Available")) {
                        mediaSaleArrayList.add(mediaSale);
                    }
                }
                Collections.reverse(mediaSaleArrayList);

                // OuterAdapter receives the same list and every category, including the
                // placeholder.
                outerRecycler.setAdapter(new OuterAdapter(SearchActivity.this, categoryArrayList,
                        mediaSaleArrayList, outerRecycler));
                suggestedAdapter = new SuggestedAdapter(SearchActivity.this, mediaSaleArrayList, user);
                suggestedRecycler.setAdapter(suggestedAdapter);
                // The query listener is attached only after the media arrive, so typing before
                // then neither filters nor hides the home rows.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submission to SearchView's default handling,
                        // since filtering already happens on each change.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // An empty query brings the home rows back.
                        suggestedRecycler.setVisibility(newText.isEmpty() ? View.GONE : View.VISIBLE);
                        homeLists.setVisibility(newText.isEmpty() ? View.VISIBLE : View.GONE);
                        // Filtering runs asynchronously, and the adapter updates its list when the
                        // filter publishes its results.
                        suggestedAdapter.getFilter().filter(newText);
                        return false;
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadTestimonials() {
        // Local and filled only once, since this read runs a single time per screen.
        ArrayList<Testimonials> testimonialsArrayList = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("Testimonials").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Testimonials appear in the database's key order.
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    testimonialsArrayList.add(dataSnapshot.getValue(Testimonials.class));
                }
                testimonialRecycler.setAdapter(new TestimonialAdapter(SearchActivity.this, testimonialsArrayList));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * The lesson levels, with the image and video base addresses that Constants holds.
     */
    private void loadLevels() {
        ArrayList<Level> levelArrayList = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("Constants").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot constants) {
                // Read first because LevelAdapter needs both base addresses; a missing key becomes
                // the text "null".
                String baseUriImg = String.valueOf(constants.child("baseUriImg").getValue());
                String baseUriVideo = String.valueOf(constants.child("baseUriVideo").getValue());
                // Nested in the Constants callback so that the levels are shown only once the base
                // addresses are known.
                FirebaseDatabase.getInstance().getReference("Levels").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                            levelArrayList.add(dataSnapshot.getValue(Level.class));
                        }
                        levelRecycler.setAdapter(new LevelAdapter(SearchActivity.this, levelArrayList,
                                baseUriImg, baseUriVideo));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * The cart card: the number of items in the cart, opening the checkout. An empty cart hides
     * it.
     */
    private void loadCart(String userId) {
        // A live listener, so the count follows items added or removed elsewhere while this screen
        // is open.
        FirebaseDatabase.getInstance().getReference("Cart").child(userId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A cart with no children does not exist in the database, so emptying the cart
                // hides the card.
                if (dataSnapshot.exists()) {
                    cartCard.setVisibility(View.VISIBLE);
                    cartThing.setText("Checkout (" + dataSnapshot.getChildrenCount() + " items)");
                    // The click listener is set again on each change, and it always opens the same
                    // checkout.
                    cartCard.setOnClickListener(view -> startActivity(new Intent(SearchActivity.this, Riha.class)));
                } else {
                    cartCard.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * The single-device check of the other screens: another device's sign-in clears the cart and
     * signs this one out.
     */
    private void switchOff(FirebaseUser firebaseUser) {
        // ANDROID_ID identifies this device, and it is compared with the device that the profile
        // records as signed in.
        String ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        FirebaseDatabase.getInstance().getReference("profiles").child(firebaseUser.getUid())
                .addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Without a profile record, neither branch runs: there is no cart card and no
                // sign-out.
                if (dataSnapshot.exists()) {
                    Profile profile = dataSnapshot.getValue(Profile.class);
                    if (!Objects.requireNonNull(profile).getLoggedDevice().equals(ID)) {
                        DatabaseReference cart = FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid());
                        // The restart and sign-out wait for the removal callback, which runs with
                        // an error argument whether or not the removal succeeded.
                        cart.removeValue((error, ref) -> {
                            // NEW_TASK with CLEAR_TASK drops the whole back stack, so no screen
                            // from the signed-out session stays reachable.
                            startActivity(new Intent(SearchActivity.this, SearchActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            new LogoutHelper().signOut(SearchActivity.this);
                            finish();
                        });
                    } else {
                        // The cart card is shown only after the device check has passed.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the home menu; returning true lets it be shown.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Three entries browse reserved lists, and the rest open a screen, where true marks the
        // screens that need a signed-in user.
        switch (item.getItemId()) {
            case R.id.menu_all_media: return browse("None");
            case R.id.menu_explore: return browse("Suggested");
            case R.id.menu_bundles: return browse("Bundles");
            case R.id.menu_profile: return open(ProfileActivity.class, true);
            case R.id.menu_notifications: return open(NotificationsActivity.class, true);
            case R.id.menu_chats: return open(ChatListActivity.class, true);
            case R.id.menu_downloads: return open(Ngure.class, true);
            case R.id.menu_upload: return open(Igirira.class, true);
            case R.id.menu_uploads: return open(Ciakwa.class, true);
            case R.id.menu_my_bundles: return open(BundlesActivity.class, true);
            case R.id.menu_create_bundle: return open(CreateBundleActivity.class, true);
            case R.id.menu_sell_tip: return open(SellBetActivity.class, true);
            case R.id.menu_sell_ad: return open(SellAdsActivity.class, true);
            case R.id.menu_verify: return open(GetVerifiedActivity.class, true);
            case R.id.menu_earnings: return open(Marihi.class, true);
            case R.id.menu_coin_cash_out: return open(MarihiMangotore.class, true);
            case R.id.menu_lucky_wheel: return open(MatchActivity.class, true);
            case R.id.menu_notes: return open(FormActivity.class, false);
            case R.id.menu_quizzes: return open(SubjectSelectionActivity.class, true);
            case R.id.menu_contests: return open(ContestsActivity.class, false);
            case R.id.menu_checkers: return open(com.dorlalin.bio.checkers.MainActivity.class, false);
            case R.id.menu_disputes: return open(DisputesActivity.class, false);
            case R.id.menu_earning_info: return open(EarningActivity.class, false);
            case R.id.menu_finished: return open(Kwisha.class, false);
            case R.id.menu_notice: return open(NoticeActivity.class, false);
            case R.id.menu_tip_preview: return open(OddPreviewActivity.class, false);
            case R.id.menu_pick_media: return open(PickMediaActivity.class, false);
            case R.id.menu_ad_charges: return open(ChargeAdsActivity.class, false);
            // Any other item goes to the default handling, which returns false unless the
            // superclass handles it.
            default: return super.onOptionsItemSelected(item);
        }
    }

    /** One of the lists that SearchByCatActivity reserves a category name for. */
    private boolean browse(String categoryName) {
        // Returning true marks the menu item as handled.
        startActivity(new Intent(this, SearchByCatActivity.class).putExtra("categoryName", categoryName));
        return true;
    }

    /** Opens the screen; one that reads the signed-in user sends a visitor to sign in instead, as a card's cart box does. */
    private boolean open(Class<?> screen, boolean readsUser) {
        // The user is checked at click time, so a sign-out after the menu was built still sends
        // the visitor to sign in.
        if (readsUser && FirebaseAuth.getInstance().getCurrentUser() == null) {
            // Clearing the task makes the login screen replace the home screen instead of stacking
            // on top of it.
            startActivity(new Intent(this, ActivityLogin.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            startActivity(new Intent(this, screen));
        }
        return true;
    }
}
