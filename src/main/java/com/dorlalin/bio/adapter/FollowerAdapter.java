/*
 * Shows a list of followers as cards, filling each with the follower's profile name, photo, media
 * count, paid sales and reviews received. The counts come from a chain of single reads over whole
 * database nodes, filtered on the client: profile, then media list, then sales, then reviews. Each
 * step starts the next only when its node exists, so an empty node stops the chain early. The
 * counters are fields shared by all rows and are reset at the start of their callbacks. Tapping a
 * card opens the seller profile screen for that follower's id.
 */
package com.dorlalin.bio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.SellerProfileActivity;
import com.dorlalin.bio.model.Follow;
import com.dorlalin.bio.model.MediaDownload;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.model.Review;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over follow records whose rows are filled by chained database callbacks.
 */
@SuppressWarnings("all")
public class FollowerAdapter extends RecyclerView.Adapter<FollowerAdapter.ViewHolder> {
    Context context;
    int people;
    List<Follow> profileArrayList;
    double sumRating;
    /**
     * Counters shared across rows; since each callback counts and writes its row before returning,
     * one row's total is complete before another callback reuses the field.
     */
    int allRaters = 0;
    int allDocs = 0;
    int sales =0;
    private FirebaseUser firebaseUser;


    public FollowerAdapter(Context context, ArrayList<Follow> followArrayList, FirebaseUser firebaseUser) {
        this.profileArrayList = followArrayList;
        this.context= context;
        this.firebaseUser = firebaseUser;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent, so the row is not attached here; RecyclerView adds it later.
        View view = LayoutInflater.from(context).inflate(R.layout.user_layout, null);
        return new ViewHolder(view);
    }

    @SuppressLint({"SetTextI18n", "ResourceAsColor"})
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // No recycling, so the holder captured by the callbacks keeps showing this follower.
        holder.setIsRecyclable(false);
        final Follow follow = profileArrayList.get(position);
        // Starts the chain profile, uploads, sales, reviews for this follower.
        loadSellerProfile(follow.getFollowerId(), holder);

        // The click uses the follow record's id, not the profile's userId used for the counts.
        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(context, SellerProfileActivity.class);
            intent.putExtra("sellerId",follow.getFollowerId());
            context.startActivity(intent);
        });

    }

    /**
     * Counts paid sales for the seller across every entry in "Payments/MediaSales", then moves on
     * to reviews.
     */
    public void loadSales(String uid, ViewHolder holder) {
        DatabaseReference salesRef = FirebaseDatabase.getInstance().getReference("Payments").child("MediaSales");
        salesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Reset before counting, since the field may still hold another row's total.
                sales =0;
                if (snapshot.exists()) {
                    for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                        MediaDownload downloads = snapshot1.getValue(MediaDownload.class);
                        assert downloads != null;
                        if (downloads.getSellerId().equals(uid)) {
                            // Only a paid value of exactly "Yes" counts as a sale.
                            if (downloads.getPaid().equals("Yes")) {
                                sales++;
                            }
                        }
                    }
                    holder.sold.setText(sales+" sold");
                    // Reviews load only when the sales node exists; with no sales node the review
                    // text keeps its layout default.
                    loadSellerReviews(uid,holder);
                }
                else {
                    // The empty case shows "0" without the " sold" suffix.
                    holder.sold.setText("0");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Reads the follower's profile once to set name and photo, and starts the media count with the
     * profile's stored userId.
     */
    private void loadSellerProfile(String uid, ViewHolder holder) {
        FirebaseDatabase.getInstance().getReference("profiles")
                .child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){
                    Profile user = snapshot.getValue(Profile.class);
                    holder.ProfileName.setText(user.getUserName());
                    loadUploads(user.getUserId(), holder);

                    try {
                        // Glide is bound to the image view, so its load follows that view's
                        // lifecycle; exceptions thrown here are swallowed.
                        Glide.with(holder.profileImage).load(user.getUserPhoto()).into(holder.profileImage);
                    }catch (Exception e){

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Counts the media items whose seller matches uid across the whole media list, then starts the
     * sales count.
     */
    public void loadUploads(String uid, ViewHolder holder) {
        DatabaseReference uploadMedia = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        uploadMedia.addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                allDocs =0;
                if (snapshot.exists()) {
                    for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                        MediaSale sellerDocs = snapshot1.getValue(MediaSale.class);
                        assert sellerDocs != null;
                        if (sellerDocs.getSellerId().equals(uid)) {
                            allDocs++;
                        }
                    }
                    holder.documents.setText(allDocs+" media");
                    // Sales and reviews load only when the media list exists at all.
                    loadSales(uid,holder);
                }
                else {
                    holder.documents.setText("0 media");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Counts reviews left for this seller across all of "MediaReviews" and shows the total.
     */
    private void loadSellerReviews( String uid, ViewHolder holder) {
        DatabaseReference reviewData = FirebaseDatabase.getInstance().getReference("MediaReviews");
        reviewData.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if(snapshot.exists()){
                    // The reset is inside the existence check, so the empty case writes fixed text
                    // and never touches the counter.
                    allRaters =0;
                    for (DataSnapshot ds: snapshot.getChildren()){
                        Review reviews = ds.getValue(Review.class);
                        assert reviews != null;
                        if(reviews.getSellerId().equals(uid)){
                            allRaters++;
                        }
                    }
                    holder.review.setText(allRaters+" Reviews");
                }
                else {
                    holder.review.setText("0 Reviews");
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    @Override
    public int getItemCount() {
        return profileArrayList.size();
    }

    /**
     * Holds the card's views, looked up once when the holder is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView ProfileName,reputation,documents,sold,review;
        ImageView profileImage;
        CardView followButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ProfileName = itemView.findViewById(R.id.ProfileName);
            reputation = itemView.findViewById(R.id.reputation);
            documents = itemView.findViewById(R.id.media);
            sold = itemView.findViewById(R.id.sold);
            review = itemView.findViewById(R.id.review);
            profileImage = itemView.findViewById(R.id.profileImage);
            followButton = itemView.findViewById(R.id.followButton);
        }
    }
}
