/*
 * Shows the reviews left on a seller's items and lets the seller reply to them or edit a reply.
 * Binding sets the relative age, comment and rating from each Review. It then either shows the
 * stored reply with an edit action or wires a reply action, and starts a chain of one-shot
 * database reads: the media entry first, then the seller's and the reviewer's profiles. Replying
 * or editing opens a dialog that writes the text to MediaReviews/<reviewId>/reviewReply. The
 * dialog closes only when that write succeeds. The Activity is used to inflate the dialogs, build
 * them and show toasts.
 */
package com.dorlalin.bio.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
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

public class SellerReviewsAdapter extends RecyclerView.Adapter<SellerReviewsAdapter.ViewHolder> {

    /**
     * The list is held by reference and read on every bind and count. Changes made by the caller
     * appear only after the adapter is notified.
     */
    List<Review> reviewList;
    /**
     * An Activity is required here because it is used to build AlertDialogs and inflate their
     * layouts, not only to show toasts.
     */
    Activity context;


    public SellerReviewsAdapter(List<Review> reviewList, Activity context) {

        this.reviewList = reviewList;
        this.context = context;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false applies seller_review_layout's layout
        // params while RecyclerView does the attaching.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.seller_review_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Binding follows the same pattern as ReviewsAdapter. Recycling is disabled because the
        // reads and click handlers stay attached to these particular views.
        Review currentReview = reviewList.get(position);
        holder.setIsRecyclable(false);

        Date date = new Date();
        // This is the time elapsed since the review's stored epoch-millisecond text. Non-numeric
        // text makes Long.parseLong throw NumberFormatException.
        long myDate = date.getTime() - Long.parseLong(currentReview.getReviewDate());

        // The counts are truncated, and the first fitting unit wins. Example: 7200000 ms is 120
        // minutes, past 60, but 2 hours is under 24, so the row reads "2 hours ago".
        if (TimeUnit.SECONDS.convert(myDate, TimeUnit.MILLISECONDS) < 60) {
            holder.reviewDate.setText(TimeUnit.SECONDS.convert(myDate, TimeUnit.MILLISECONDS) + " seconds ago");
        } else if(TimeUnit.MINUTES.convert(myDate, TimeUnit.MILLISECONDS) < 60){
            holder.reviewDate.setText(TimeUnit.MINUTES.convert(myDate, TimeUnit.MILLISECONDS) + " minutes ago");
        }
        else if(TimeUnit.HOURS.convert(myDate, TimeUnit.MILLISECONDS) < 24){
            holder.reviewDate.setText(TimeUnit.HOURS.convert(myDate, TimeUnit.MILLISECONDS) + " hours ago");
        }
        else if(TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) < 30){
            // Past 24 hours the day count is at least 1. Exactly 1 gives "1 Day ago", and
            // 172800000 ms, 48 hours, gives "2 Days ago". Unlike ReviewsAdapter, this list
            // capitalises Day.
            if(TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) > 1){
                holder.reviewDate.setText(TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) + " Days ago");
            }else {
                holder.reviewDate.setText(TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) + " Day ago");
            }

        }
        else if(TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) >= 30 && TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) <365){
            // Months are truncated 30-day blocks, so 90 days gives "3 months ago". Years below use
            // 365-day blocks, so 800 days gives "2 years ago".
            holder.reviewDate.setText(TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS)/30 + " months ago");
        }
        else if(TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS) >= 365 ){
            holder.reviewDate.setText(TimeUnit.DAYS.convert(myDate, TimeUnit.MILLISECONDS)/365 + " years ago");
        } else {
            holder.reviewDate.setText("Moments ago");
        }
        holder.reviewTextView.setText(currentReview.getReviewComment());
        // The rating is stored as text, and Float.parseFloat throws on a non-numeric value.
        holder.ratingBar.setRating(Float.parseFloat(currentReview.getRating()));

        // Each bind wires only one of the two actions. With a stored reply, the reply button is
        // hidden and the edit button opens a prefilled dialog. With the single-space marker, the
        // reply button opens an empty dialog. getReviewReply must not be null here.
        if(!currentReview.getReviewReply().equals(" ")){
            holder.replyButton.setVisibility(View.GONE);
            holder.hasReplyCard.setVisibility(View.VISIBLE);
            holder.replyTextView.setText(currentReview.getReviewReply());

            // The lambda captures currentReview, so the dialog always edits the review bound at
            // this position. Holders are not recycled, so the capture stays matched to its row.
            holder.editReplyBtn.setOnClickListener(v -> {
                showEditDialog(currentReview);
            });
        } else {
            holder.replyButton.setOnClickListener(v -> {
                showReplyDialog(currentReview);
            });
        }

        // The reads start after the direct fields and listeners are set, so the row is usable
        // while the reads are pending.
        loadDocument(currentReview, holder);


    }
    /**
     * Shows the dialog first and then hooks the submit card. The dialog's views stay reachable
     * through the captured locals after show.
     */
    public void showReplyDialog(Review review) {
        // Inflated without a parent, because the dialog supplies its own container.
        View itemView = LayoutInflater.from(context).inflate(R.layout.review_reply, null);

        EditText review_edit = itemView.findViewById(R.id.review_edit);

        CardView submit = itemView.findViewById(R.id.submit);
        ProgressBar progressBar = itemView.findViewById(R.id.progressBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(itemView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The reference is built once per dialog, so every submit from that dialog writes under
        // the same review id.
        DatabaseReference reviewRef = FirebaseDatabase.getInstance().getReference("MediaReviews").child(review.getReviewId());

        submit.setOnClickListener(v -> {

            // An empty field is ignored: nothing is written, no message appears and the dialog
            // stays open. Whitespace counts as text and is written as it is.
            if(!review_edit.getText().toString().isEmpty()){
                // The progress bar appears before the write and is hidden again only on failure.
                // On success it goes away with the dialog.
                progressBar.setVisibility(View.VISIBLE);
                // A failed write shows its error and leaves the dialog open with the text.
                reviewRef.child("reviewReply").setValue(review_edit.getText().toString(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                        if (error != null) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Success closes the dialog. Nothing here refreshes the list, so the row
                        // shows the new reply only after the adapter is bound again with updated
                        // data.
                        alertDialog.dismiss();
                        Toast.makeText(context, "Submitted Successfully", Toast.LENGTH_LONG).show();
                    }
                });
            }

        });


    }

    /**
     * This has the same flow as showReplyDialog but prefills the current reply. Saving
     * overwrites the whole reviewReply value.
     */
    public void showEditDialog(Review review) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.review_reply, null);

        EditText review_edit = itemView.findViewById(R.id.review_edit);
        // Because the field is prefilled with the stored reply, submitting it unchanged writes
        // back the same value.
        review_edit.setText(review.getReviewReply());

        CardView submit = itemView.findViewById(R.id.submit);
        ProgressBar progressBar = itemView.findViewById(R.id.progressBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(itemView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Like the reply dialog, this reference is fixed per dialog and keyed by the review id.
        DatabaseReference reviewRef = FirebaseDatabase.getInstance().getReference("MediaReviews").child(review.getReviewId());

        submit.setOnClickListener(v -> {

            // Clearing the field and submitting does nothing, so this dialog cannot write an empty
            // reply.
            if(!review_edit.getText().toString().isEmpty()){
                progressBar.setVisibility(View.VISIBLE);
                reviewRef.child("reviewReply").setValue(review_edit.getText().toString(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                        if (error != null) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        alertDialog.dismiss();
                        Toast.makeText(context, "Submitted Successfully", Toast.LENGTH_LONG).show();
                    }
                });
            }

        });


    }

    /**
     * Reads the media entry once, then the seller's and the buyer's profiles once; nothing in the
     * row changes them.
     */
    private void loadDocument(Review currentReview, ViewHolder viewHolder){
        DatabaseReference docRef = FirebaseDatabase.getInstance().getReference("Media");
        // Reads Media/MediaList/<mediaId> once, and the listener then removes itself.
        docRef.child("MediaList").child(currentReview.getMediaId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If the media entry is absent, neither profile is read, and the name views keep
                // what the layout gives them.
                if (snapshot.exists()) {

                    MediaSale document = snapshot.getValue(MediaSale.class);
                    // requireNonNull throws if the snapshot cannot be turned into a MediaSale.
                    viewHolder.itemName.setText(Objects.requireNonNull(document).getMediaName());
                    // The seller id is known only from the media entry, so both profile reads
                    // start here. They may finish in either order.
                    loadSellerProfile(document, viewHolder);
                    loadBuyerProfile(currentReview, viewHolder);

                }
            }

            // A failed read is ignored and leaves the row as bound.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
    private void loadSellerProfile(MediaSale document, ViewHolder viewHolder){
        // Reads profiles/<sellerId> once for the seller's name and photo.
        FirebaseDatabase.getInstance().getReference("profiles").child(document.getSellerId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    Profile profile = snapshot.getValue(Profile.class);
                    viewHolder.sellerName.setText(Objects.requireNonNull(profile).getUserName());

                    // Exceptions thrown while starting the image load are swallowed, so the name
                    // still shows without the photo.
                    try {
                        Glide.with(viewHolder.sellerPhoto).load(profile.getUserPhoto()).into(viewHolder.sellerPhoto);
                    }catch(Exception ignored){

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
    private void loadBuyerProfile(Review review, ViewHolder viewHolder){
        // This works like the seller read but is keyed by the reviewer's user id and fills the
        // reviewer's name and photo.
        FirebaseDatabase.getInstance().getReference("profiles").child(review.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    Profile profile = snapshot.getValue(Profile.class);
                    viewHolder.profileName.setText(Objects.requireNonNull(profile).getUserName());

                    try{
                        Glide.with(viewHolder.buyerPhoto).load(profile.getUserPhoto()).into(viewHolder.buyerPhoto);
                    }catch(Exception ignored){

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
         * The views are looked up once per holder. Binding, the click lambdas and the database
         * callbacks all write through these fields.
         */
        TextView itemName, profileName, reviewDate,  itemViews, reviewTextView;
        RatingBar ratingBar;
        TextView sellerName, replyDate, replyTextView;
        /**
         * In this layout hasReplyCard is a CardView, so seller_review_layout must give that id a
         * CardView, or the lookup throws ClassCastException.
         */
        CardView hasReplyCard;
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
            hasReplyCard = itemView.findViewById(R.id.hasReplyCard);
            buyerPhoto = itemView.findViewById(R.id.profile_image);
            sellerPhoto = itemView.findViewById(R.id.seller_image);
            replyButton = itemView.findViewById(R.id.replyBtn);
            editReplyBtn = itemView.findViewById(R.id.editReply);


        }
    }
}
