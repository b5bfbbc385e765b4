/*
 * Shows one card per followed seller and fills each card from Firebase Realtime Database through a
 * chain of one-shot reads. The profile read sets the name and photo and starts the media count;
 * the media count starts the sales count, and the sales count starts the review count. Each step
 * runs only when the node it read exists, so a missing MediaList or MediaSales node stops the
 * chain and leaves the later labels as the layout set them. The counters are adapter fields shared
 * by every row, and each callback writes into the holder it was given. Tapping a card opens the
 * seller's profile page.
 */
package com.dorlalin.bio.adapter;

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

public class FollowingAdapter extends RecyclerView.Adapter<FollowingAdapter.ViewHolder>{

    List<Follow> profileArrayList;

    Context context;

    /**
     * These counters belong to the adapter, not to a row, so every card's callbacks reuse them.
     * Each callback resets its counter before counting and copies the total into its own row's
     * label right after the loop.
     */
    int allRaters= 0 ;
    int allDocs= 0 ;
    int sales= 0;
    int people;
    double sumRating;

    private FirebaseUser firebaseUser;

    public FollowingAdapter(Context context, ArrayList<Follow> profileArrayList, FirebaseUser firebaseUser) {
        this.profileArrayList = profileArrayList;
        this.context = context;
        this.firebaseUser = firebaseUser;
    }

    @NonNull
    @Override
    public FollowingAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated with no parent, so the layout_ attributes on the root of user_layout are not
        // applied to the card.
        View view = LayoutInflater.from(context).inflate(R.layout.user_layout,null);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FollowingAdapter.ViewHolder holder, int position) {

        // Keeps this holder out of the recycle pool, so the asynchronous database callbacks
        // started below write into the card for this position and not into a card reused for
        // another follow.
        holder.setIsRecyclable(false);

        Follow follow = profileArrayList.get(position);

       //seller is a friend you are following
        loadSellerProfile(follow.getFollowedId(),holder);


        // The lambda captures this row's follow, so the sellerId extra is the seller this card
        // shows.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, SellerProfileActivity.class);

            intent.putExtra("sellerId",follow.getFollowedId());

            context.startActivity(intent);

        });


    }

    /**
     * Reads the whole Payments/MediaSales node once and counts the children whose seller id equals
     * the given id and whose paid value is exactly "Yes". For example, three records for this
     * seller with paid values Yes, No and Yes give "2 sold". Called from loadUploads.
     */
    public void loadSales(String sellerIdForSalesAndReviews, ViewHolder holder) {

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference reference = firebaseDatabase.getReference("Payments").child("MediaSales");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                sales =0;
                if (snapshot.exists()) {
                    for (DataSnapshot ds : snapshot.getChildren()) {

                        MediaDownload mediaDownload = ds.getValue(MediaDownload.class);
                        if (mediaDownload.getSellerId().equals(sellerIdForSalesAndReviews) && mediaDownload.getPaid().equals("Yes")) {
                            sales++;
                        }



                    }

                    holder.sold.setText(sales + " sold");

                    // Reviews are counted only after the sales label is set, so a missing
                    // MediaSales node also leaves the review label untouched.
                    loadSellerReviews(sellerIdForSalesAndReviews,  holder);

                } else {
                    holder.sold.setText("0 sold");

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Reads profiles/{sellerId} once. When the profile exists, it fills the name, starts the media
     * count and loads the photo with Glide, all into the same holder.
     */
    private void loadSellerProfile(String sellerId, ViewHolder viewHolder) {

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference reference = firebaseDatabase.getReference("profiles").child(sellerId);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {


                   Profile profile = snapshot.getValue(Profile.class);

                   viewHolder.ProfileName.setText(profile.getUserName());

                    // The later counts match against the userId stored in the profile record, not
                    // the id that was used to look it up.
                    loadUploads(profile.getUserId(),viewHolder);

                    // Any exception while building the Glide request is caught, so a bad photo
                    // value leaves the image view as it was.
                    try{

                        Glide.with(viewHolder.profileImage).load(profile.getUserPhoto()).into(viewHolder.profileImage);

                    } catch (Exception e){

                        //image is blank, deleted or not added yet

                    }

           }


            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Reads all of Media/MediaList once and counts the entries whose seller id equals sellerId.
     * With two matching entries out of five, the label reads "2 media". The sales count starts
     * only from the exists branch.
     */
    public void loadUploads(String sellerId,ViewHolder holder) {

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference reference = firebaseDatabase.getReference("Media").child("MediaList");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                allDocs=0;

                if (snapshot.exists()) {
                    for (DataSnapshot ds : snapshot.getChildren()) {

                        MediaSale mediaSale = ds.getValue(MediaSale.class);

                        if(mediaSale.getSellerId().equals(sellerId)){

                            allDocs++;
                        }


                    }

                    holder.documents.setText(allDocs + " media");

                    loadSales(sellerId,holder);

                } else {

                    holder.documents.setText("0 media");

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Reads the whole MediaReviews node once and counts the reviews whose sellerId matches. The
     * label therefore shows a count of reviews, not distinct raters or an average.
     */
    private void loadSellerReviews(String userId, ViewHolder viewHolder) {

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference reference = firebaseDatabase.getReference("MediaReviews");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {

                    allRaters = 0;

                    for (DataSnapshot ds : snapshot.getChildren()) {

                        Review review = ds.getValue(Review.class);

                        if(review.getSellerId().equals(userId)){

                            allRaters++;

                        }
                    }

                    viewHolder.review.setText(allRaters + " Reviews");

                }else{

                    viewHolder.review.setText(  "0 Reviews");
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

    public static class ViewHolder extends RecyclerView.ViewHolder{

        TextView reputation, ProfileName, documents, sold, review;
        CardView followButton;
        ImageView profileImage;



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
