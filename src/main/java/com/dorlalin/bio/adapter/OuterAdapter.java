/*
 * Builds the home feed as a vertical list of category rows, each holding a horizontal list of up
 * to ten media items drawn from the shared media list. Two fixed row positions add a second
 * horizontal list. Position 2 holds sellers, which are loaded once from the "profiles" node in
 * Firebase Realtime Database and shuffled. Position 6 holds up to ten audio items. Every binding
 * builds fresh layout managers and child adapters. Because getItemViewType returns the position
 * and holders are marked non-recyclable, no row's views are reused for another position.
 */
package com.dorlalin.bio.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.SearchByCatActivity;
import com.dorlalin.bio.model.Category;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.utils.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class OuterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These fields are overwritten on every bind, so they only ever refer to the managers of the
     * most recently bound row.
     */
    LinearLayoutManager layoutManager, layoutManager1;
    ArrayList<MediaSale> mediaSaleArrayList;
    ArrayList<Category> categoryArrayList;
    ArrayList<Profile> profileArrayList;
    Activity mActivity;
    SearchAdapter searchAdapter;
    SellersAdapter sellersAdapter;
    AudioAdapter audioAdapter;
    RecyclerView recyclerView;
    int size;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    public static final int SHOW_USERS_REC = 0;
    public static final int SHOW_MEDIA_REC = 1;
    private static final String TAG = "Native Ad";
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * The load-more flag; setLoaded clears it.
     */
    private boolean isLoading;
    /**
     * Items counted per delay step in FromRightToLeft; 500 ms per step.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private boolean on_attach = true;
    /**
     * Base animation time in milliseconds used by FromRightToLeft.
     */
    long DURATION = 500;

    public OuterAdapter(Activity mActivity, ArrayList<Category> categoryArrayList,
                        ArrayList<MediaSale> mediaSaleArrayList, RecyclerView recyclerView) {

        this.mActivity = mActivity;
        this.categoryArrayList = categoryArrayList;
        this.mediaSaleArrayList = mediaSaleArrayList;
        this.recyclerView = recyclerView;
    }

    public void setLoaded() {
        isLoading = false;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.outer_layout, parent, false);

        return new ViewHolder(view);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        holder.setIsRecyclable(false);
        ViewHolder viewHolder = (ViewHolder) holder;

        layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        viewHolder.recyclerView.setLayoutManager(layoutManager);
        viewHolder.recyclerView.setHasFixedSize(true);

        layoutManager1 = new LinearLayoutManager(mActivity);
        layoutManager1.setOrientation(RecyclerView.HORIZONTAL);
        viewHolder.rec_sellers.setLayoutManager(layoutManager1);
        viewHolder.rec_sellers.setHasFixedSize(true);

        // The category at this position drives both the row title and the filter applied to the
        // media list.
        Category category = categoryArrayList.get(position);

        viewHolder.view_all.setOnClickListener(view -> {

            Intent intent = new Intent(mActivity, SearchByCatActivity.class);
            intent.putExtra("categoryName", category.getCategoryName());
            mActivity.startActivity(intent);

        });

        // The sellers row is tied to adapter position 2, not to any category. At that position the
        // "Sellers" label is set but then hidden, while the sellers list is shown.
        if (position == 2) {

            viewHolder.sellers.setText("Sellers");
            viewHolder.rec_sellers.setVisibility(View.VISIBLE);
            viewHolder.sellers.setVisibility(View.GONE);
            loadProfiles(viewHolder);
        } else if (position == 6) {

            viewHolder.sellers.setText("Audio");
            viewHolder.rec_sellers.setVisibility(View.VISIBLE);
            viewHolder.sellers.setVisibility(View.VISIBLE);
            populateAudio(viewHolder);

        } else {
            viewHolder.rec_sellers.setVisibility(View.GONE);
            viewHolder.sellers.setVisibility(View.GONE);
        }

        // The "Select Category" placeholder hides the title, the "view all" link and the media
        // list, but a seller or audio list at that position still shows.
        if (!category.getCategoryName().equals("Select Category")) {

            viewHolder.textView.setText(category.getCategoryName());
            populateRecycler(category.getCategoryName(), viewHolder);

        } else {

            viewHolder.view_all.setVisibility(View.GONE);
            viewHolder.textView.setVisibility(View.GONE);
            viewHolder.recyclerView.setVisibility(View.GONE);

        }

    }

    @Override
    public int getItemCount() {
        return categoryArrayList.size();
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        private final RecyclerView recyclerView;
        private final RecyclerView rec_sellers;
        TextView textView, sellers, view_all;

        ViewHolder(View itemView) {
            super(itemView);

            recyclerView = itemView.findViewById(R.id.rv_outer);
            rec_sellers = itemView.findViewById(R.id.rv_seller);
            textView = itemView.findViewById(R.id.outer_category);
            sellers = itemView.findViewById(R.id.sellers);
            view_all = itemView.findViewById(R.id.view_all);

        }
    }

    private void loadProfiles(ViewHolder viewHolder) {

        // A new list and a new one-shot query are created on each bind of position 2. The result
        // is applied to whichever holder was passed in.
        profileArrayList = new ArrayList<>();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseDatabase.getInstance().getReference("profiles")
                .orderByChild("regDate")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        profileArrayList.clear();
                        for (DataSnapshot dataSnapshot : snapshot.getChildren()) {

                            Profile p = dataSnapshot.getValue(Profile.class);

                            // A null profile or null status throws here and is caught, so that
                            // entry is skipped. Only profiles whose status is exactly "Verified"
                            // are kept.
                            try {
                                Objects.requireNonNull(p);
                                if (p.getUserActive().equals("Cancelled")) {
                                    continue;
                                }
                                Objects.requireNonNull(p);
                                if (p.getUserActive().equals("Verified")) {
                                    profileArrayList.add(p);
                                }
                            } catch (Exception ignore) {

                            }

                        }

                        // Shuffling discards the regDate ordering from the query, so sellers
                        // appear in random order each time.
                        Collections.shuffle(profileArrayList);

                        sellersAdapter = new SellersAdapter(mActivity, profileArrayList, user);
                        viewHolder.rec_sellers.setAdapter(sellersAdapter);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    private void populateAudio(ViewHolder viewHolder) {

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        try {
            ArrayList<MediaSale> audioList = new ArrayList<>();

            // Only items whose media type is exactly "Audio" are kept. A null type throws, and the
            // catch below then leaves the row without a new adapter.
            for (int i = 0; i < mediaSaleArrayList.size(); i++) {
                if (mediaSaleArrayList.get(i).getMediaType().equals("Audio")) {

                    audioList.add(mediaSaleArrayList.get(i));

                }
            }

            if (audioList.size() == 0) {
                viewHolder.rec_sellers.setVisibility(View.GONE);
                viewHolder.sellers.setVisibility(View.GONE);
            }
            // Lists under ten are used as they are. Otherwise the first ten audio items, in the
            // shared list's order, are copied. For example, 25 audio items give items 0 to 9.
            if (audioList.size() < 10) {
                audioAdapter = new AudioAdapter(mActivity, audioList, currentUser);
            } else {
                ArrayList<MediaSale> limitList = new ArrayList<>();
                for (int j = 0; j < 10; j++) {
                    limitList.add(audioList.get(j));
                }
                audioAdapter = new AudioAdapter(mActivity, limitList, currentUser);
            }
            viewHolder.rec_sellers.setAdapter(audioAdapter);

        } catch (Exception e) {
        }
    }

    private void populateRecycler(String category, ViewHolder viewHolder) {

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        try {
            ArrayList<MediaSale> categoryList = new ArrayList<>();

            for (int i = 0; i < mediaSaleArrayList.size(); i++) {
                if (mediaSaleArrayList.get(i).getMediaCategory().equals(category)) {

                    categoryList.add(mediaSaleArrayList.get(i));

                }
            }

            // An empty category hides its title, link and list, but the adapter is still set below
            // with the empty list.
            if (categoryList.size() == 0) {
                viewHolder.textView.setVisibility(View.GONE);
                viewHolder.view_all.setVisibility(View.GONE);
                viewHolder.recyclerView.setVisibility(View.GONE);
            }
            // The same ten-item cap as the audio row applies here, taken from the front of the
            // matching items.
            if (categoryList.size() < 10) {
                searchAdapter = new SearchAdapter(mActivity, categoryList, currentUser);
            } else {
                ArrayList<MediaSale> limitList = new ArrayList<>();
                for (int j = 0; j < 10; j++) {
                    limitList.add(categoryList.get(j));
                }
                searchAdapter = new SearchAdapter(mActivity, limitList, currentUser);
            }
            viewHolder.recyclerView.setAdapter(searchAdapter);

        } catch (Exception e) {
        }
    }

    /**
     * Slides a view in from 400 px right of its x position while it fades in. When on_attach is
     * false, i becomes -1, so every view waits 500 ms and then moves for 1000 ms. Otherwise the
     * delay grows with i: for i = 2, the delay is (2 + 1) × 500 = 1500 ms and the move lasts 500
     * ms.
     */
    private void FromRightToLeft(View itemView, int i) {

        if (!on_attach) {
            i = -1;
        }

        boolean not_first_item = i == -1;
        i = i + 1;
        itemView.setTranslationX(itemView.getX() + 400);
        itemView.setAlpha(0);
        // animate
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animatorTranslateX = ObjectAnimator.ofFloat(itemView, "translationX", itemView.getX() + 400, 0);
        ObjectAnimator animatorFadeIn = ObjectAnimator.ofFloat(itemView, "alpha", 1f);
        ObjectAnimator animatorFadeOut = ObjectAnimator.ofFloat(itemView, "alpha", 0f);
        animatorFadeOut.start();
        animatorTranslateX.setStartDelay(not_first_item ? DURATION : (i * DURATION));
        animatorTranslateX.setDuration((not_first_item ? 2 : 1) * DURATION);
        animatorSet.playTogether(animatorTranslateX, animatorFadeIn);
        animatorSet.start();

    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

}
