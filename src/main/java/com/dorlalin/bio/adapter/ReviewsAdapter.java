/*
 * Shows a list of reviews as rows, one per Review in the given list. Binding first fills the parts
 * that come straight from the Review: a relative age from its stored timestamp, the comment, the
 * star rating and the seller's reply when there is one. It then starts a chain of one-shot
 * Realtime Database reads. The media entry named by the review gives the item name and the seller
 * id, and only when it arrives are the seller's and the reviewer's profiles read for their names
 * and photos. Each callback writes into the holder passed down the chain.
 */
package com.dorlalin.bio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.model.Review;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ViewHolder> {

    /**
     * The list is held by reference; binding and the item count read it directly, so a caller that
     * changes it must notify the adapter.
     */
    List<Review> reviewList;

    /**
     * This context is handed to the loaders with the holder. The photo loads themselves start from
     * the target views.
     */
    private final Context context;

    public ReviewsAdapter(List<Review> reviewList, Context context) {

        this.reviewList = reviewList;
        this.context = context;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false applies review_open's layout params and
        // leaves attaching the row to RecyclerView.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_open, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Review currentReview = reviewList.get(position);
        // Each bound holder gets database reads that write into its views later, so recycling
        // is turned off to stop a reused holder from showing another review's item and profiles.
        holder.setIsRecyclable(false);

        Date date = new Date();
        // getReviewDate holds epoch milliseconds as text. A non-numeric value makes Long.parseLong
        // throw NumberFormatException and the bind fails.
        long myDate = date.getTime() - Long.parseLong(currentReview.getReviewDate());
        // Each convert truncates, and the first unit whose count stays under its limit wins.
        // Example: 150000 ms is 150 s, not under 60, but 2 min is, so the row reads "2 minutes
        // ago".
        if (TimeUnit.SECONDS.convert(myDate, TimeUnit.MILLISECONDS) < 60) {
            holder.reviewDate.setText(TimeUnit.SECONDS.convert(myDate, TimeUnit.MILLISECONDS) + " seconds ago");
        } else if (TimeUnit.MINUTES.convert(myDate, TimeUnit.MILLISECONDS) < 60) {
            holder.reviewDate.setText(TimeUnit.MINUTES.convert(myDate, TimeUnit.MILLISECONDS) + " minutes ago");
        }
        else if (TimeUnit.HOURS.convert(myDate, TimeUnit.MILLISECONDS) < 24) {
            holder.reviewDate.setText(TimeUnit.HOURS.convert(myDate, TimeUnit.MILLISECONDS) + " hours ago");
        }
        else if (TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) < 30) {
            // Reaching this branch means at least 24 hours, so the day count is at least 1, and
            // only exactly 1 takes the singular. Example: 90000000 ms is 25 h, which is 1 day, so
            // the row reads "1 day ago".
            if (TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) > 1) {
                holder.reviewDate.setText(TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) + " days ago");
            } else {
                holder.reviewDate.setText(TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) + " day ago");
            }

        }
        else if (TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) >= 30 && TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) < 365) {
            // Months are truncated 30-day blocks, so 75 days gives "2 months ago".
            holder.reviewDate.setText(TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) / 30 + " months ago");
        }
        else if (TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) >= 365) {
            // Years are truncated 365-day blocks, so 800 days gives "2 years ago".
            holder.reviewDate.setText(TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS)/ 365 + " years ago");
        } else {
            holder.reviewDate.setText("Moments ago");
        }
        holder.reviewTextView.setText(currentReview.getReviewComment());
        // The item name view is shown now and is filled once the media read in loadDocument
        // returns.
        holder.itemName.setVisibility(View.VISIBLE);
        // The rating is stored as text, and Float.parseFloat throws on a non-numeric value.
        holder.ratingBar.setRating(Float.parseFloat(currentReview.getRating()));

        // A reply of exactly one space marks a review with no reply. Any other value is shown in
        // the reply card. getReviewReply must not return null here, or equals throws.
        if (!currentReview.getReviewReply().equals(" ")){
            holder.replyTextView.setText(currentReview.getReviewReply());
            holder.hasReplyCard.setVisibility(View.VISIBLE);
        }

        // The reads start after the direct fields are set, so the row already shows its text while
        // they are pending.
        loadDocument(currentReview, holder, context);


    }

    /**
     * This and the two profile loads are one-shot reads, as nothing in the row changes what they
     * show.
     */
    private void loadDocument(Review currentReview, ViewHolder viewHolder, Context context){
        DatabaseReference docRef = FirebaseDatabase.getInstance().getReference("Media");
        // Reads Media/MediaList/<mediaId>. A single-value listener fires once and then removes
        // itself.
        docRef.child("MediaList").child(currentReview.getMediaId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If the media entry is absent, neither profile is read, so the seller and
                // reviewer views keep what the layout gives them.
                if (snapshot.exists()) {

                    // requireNonNull throws if the snapshot cannot be turned into a MediaSale.
                    MediaSale document = snapshot.getValue(MediaSale.class);
                    viewHolder.itemName.setText(Objects.requireNonNull(document).getMediaName());
                    // The profile reads start here because the seller id comes from the media
                    // entry. The two reads run independently and may finish in either order.
                    loadSellerProfile(document, viewHolder, context);
                    loadBuyerProfile(currentReview, viewHolder, context);

                }
            }

            // A failed or refused read is ignored and leaves the row as bound.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
    private void loadSellerProfile(MediaSale mediaSale, ViewHolder viewHolder, Context context){
        // Reads profiles/<sellerId> once for the seller's name and photo.
        FirebaseDatabase.getInstance().getReference("profiles").child(mediaSale.getSellerId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    Profile profile = snapshot.getValue(Profile.class);
                    viewHolder.sellerName.setText(Objects.requireNonNull(profile).getUserName());

                    // Any exception thrown while starting the photo load is swallowed, so the name
                    // stays set even when the image cannot load.
                    try {
                        Glide.with(viewHolder.sellerPhoto).load(profile.getUserPhoto()).into(viewHolder.sellerPhoto);
                    }catch(Exception e){

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadBuyerProfile(Review review, ViewHolder viewHolder, Context context){
        // This works like the seller read but is keyed by the reviewer's user id and writes the
        // reviewer's name and photo.
        FirebaseDatabase.getInstance().getReference("profiles").child(review.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    Profile profile = snapshot.getValue(Profile.class);
                    viewHolder.profileName.setText(Objects.requireNonNull(profile).getUserName());

                    try{
                        Glide.with(viewHolder.buyerPhoto).load(profile.getUserPhoto()).into(viewHolder.buyerPhoto);
                    }catch(Exception e){

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    @Override
    public int getItemCount() {
        return reviewList.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The views are looked up once per holder, so binding and the database callbacks can write
         * to them directly.
         */
        TextView itemName, profileName, reviewDate,  itemViews, reviewTextView;
        RatingBar ratingBar;
        TextView sellerName, replyDate, replyTextView;
        RelativeLayout hasReplyCard;
        ImageView buyerPhoto, sellerPhoto, replyButton, editReplyBtn;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            itemName = itemView.findViewById(R.id.docName);
            profileName = itemView.findViewById(R.id.profileName);
            reviewDate = itemView.findViewById(R.id.reviewDate);
            itemViews = itemView.findViewById(R.id.views_number);
            reviewTextView = itemView.findViewById(R.id.reviewTextView);
            ratingBar = itemView.findViewById(R.id.rating_bar);
            sellerName = itemView.findViewById(R.id.sellerName);
            replyDate = itemView.findViewById(R.id.replyDate);
            replyTextView = itemView.findViewById(R.id.replyTextView);
            // The id must be a RelativeLayout in review_open, or this assignment throws
            // ClassCastException.
            hasReplyCard = itemView.findViewById(R.id.hasReplyCard);
            buyerPhoto = itemView.findViewById(R.id.profile_image);
            sellerPhoto = itemView.findViewById(R.id.seller_image);
            replyButton = itemView.findViewById(R.id.replyBtn);
            editReplyBtn = itemView.findViewById(R.id.editReply);

        }
    }
}
