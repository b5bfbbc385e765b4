/*
 * Fills each row of a list of the signed-in user's downloads with details read once from the
 * Realtime Database, choosing the "BundlesList" node for bundles and "Media/MediaList" for other
 * items. Tapping a row opens a screen chosen by the item type, passing the media id. For single
 * media items, a live query on "MediaReviews" hides the rate button once the user's own review
 * appears, and the button opens a rating dialog. The dialog writes a review, adds the star count
 * to the item's "mediaRating" total in a transaction and, when a comment was typed, sends the
 * seller a push notification through the given APIService using the seller's stored token. Review
 * listeners are handed to a RowListeners instance and released through its removeAll when the
 * adapter leaves its RecyclerView.
 */
package com.dorlalin.bio.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.BundleItemsActivity;
import com.dorlalin.bio.PdfViewerActivity;
import com.dorlalin.bio.PhotoViewActivity;
import com.dorlalin.bio.R;
import com.dorlalin.bio.VideoViewActivity;
import com.dorlalin.bio.ViewOddActivity;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.model.Bundle;
import com.dorlalin.bio.model.MediaDownload;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Review;
import com.dorlalin.bio.notification.Data;
import com.dorlalin.bio.notification.MyResponse;
import com.dorlalin.bio.notification.Sender;
import com.dorlalin.bio.notification.Token;
import com.dorlalin.bio.utils.LogUtil;

import org.jetbrains.annotations.NotNull;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * RecyclerView adapter whose rows fill in asynchronously: each bind starts database reads whose
 * callbacks write straight into the holder captured at bind time.
 */
@SuppressWarnings("all")
public class Downloads_Adapter extends RecyclerView.Adapter<Downloads_Adapter.ViewHolder> {
    /**
     * Used to start activities, to inflate the review dialog and as the Glide context.
     */
    Activity context;
    /**
     * Backing list read by position; getItemCount reports its size, so changes to it need a notify
     * call from the owner.
     */
    List<MediaDownload> downloadsList;
    /**
     * Supplies the uid that marks a review as the user's own and that is stored as the reviewer
     * and notification sender.
     */
    FirebaseUser firebaseUser;
    /**
     * Retrofit service that posts the review notification.
     */
    APIService apiService;
    /**
     * Holds the live review listeners keyed by media id, so each can be removed later.
     */
    private final RowListeners rowListeners;

    /**
     * The list is kept as given, so the adapter reads the caller's list rather than a copy.
     */
    public Downloads_Adapter(List<MediaDownload> downloadsList, Activity context,FirebaseUser firebaseUser,APIService apiService) {
        this.downloadsList = downloadsList;
        this.context= context;
        this.firebaseUser = firebaseUser;
        this.apiService = apiService;
        // The rows' live listeners go when the screen is destroyed.
        this.rowListeners = new RowListeners(context);
    }

    /**
     * Detaching removes every kept review listener; without this, live queries would keep writing
     * into views no longer on screen.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        rowListeners.removeAll();
    }

    @NonNull
    @Override
    public Downloads_Adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View  view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_layout, parent,false);
        return new Downloads_Adapter.ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull Downloads_Adapter.ViewHolder holder, int position) {
        // Turning recycling off gives every bound position its own holder, so a late database
        // callback cannot write into a holder that now shows another item.
        holder.setIsRecyclable(false);
        final MediaDownload downloads = downloadsList.get(position);
        loadMediaDetails(downloads,holder,firebaseUser);
    }

    /**
     * Picks the node by product type, reads it once and fills the row; only the normal-media
     * branch goes on to load reviews and enable rating.
     */
    public void loadMediaDetails(MediaDownload downloads, Downloads_Adapter.ViewHolder holder, FirebaseUser firebaseUser) {
        // Any product type other than exactly "Bundle" is treated as a single media item.
        if(downloads.getProductType().equals("Bundle")){
            //BUNDLE
            DatabaseReference bundleMedia = FirebaseDatabase.getInstance()
                    .getReference("BundlesList")
                    .child(downloads.getMediaId());
            // A single read: a later edit to the bundle does not refresh a row already shown.
            bundleMedia.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // A missing bundle node leaves the row with the layout's default texts and no
                    // click handler.
                    if(snapshot.exists()){
                        Bundle bundle = snapshot.getValue(Bundle.class);
                        assert bundle != null;
                        holder.itemFullName.setText(bundle.getBundleDescription());
                        holder.itemName.setText(bundle.getBundleName());
                        holder.itemType.setText("Bundle");

                        // Bundles always open the bundle item list, whatever their contents.
                        holder.itemView.setOnClickListener(view -> {
                            Intent intent = new Intent(context, BundleItemsActivity.class);
                            intent.putExtra("mediaId",downloads.getMediaId());
                            context.startActivity(intent);
                        });

                        try {
                            // Load failures that Glide throws synchronously are swallowed, leaving
                            // the default icon.
                            Glide.with(context).load(bundle.getBundlePreview()).into(holder.doc_icon);
                        }catch (Exception e){
                        }
                        // MULTIPLY with grey 123 scales each colour channel by 123/255, about
                        // 0.48, so a pure white pixel becomes mid grey.
                        holder.doc_icon.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
                        // Bundles cannot be rated, so their rate button is hidden at once.
                        holder.rateTextView.setVisibility(View.GONE);

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
        else{
            //NORMAL MEDIA
            DatabaseReference reference = FirebaseDatabase.getInstance()
                    .getReference("Media").child("MediaList")
                    .child(downloads.getMediaId());
            // Single read of the media node; the same reference is later passed on as the target
            // of the rating transaction.
            reference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if(snapshot.exists()){
                        MediaSale docSale = snapshot.getValue(MediaSale.class);
                        assert docSale != null;
                        holder.itemFullName.setText(docSale.getMediaDescription());
                        holder.itemName.setText(docSale.getMediaName());
                        holder.itemType.setText(docSale.getMediaType());

                        holder.itemView.setOnClickListener(view -> {
                            Intent intent = null;
                            // The default case sits in the middle but is still taken only when no
                            // label matches, so "Photo", "Document" and "Quiz" get their own
                            // screens and every other type opens the video viewer.
                            switch (docSale.getMediaType()) {
                                case "Photo":
                                    intent = new Intent(context, PhotoViewActivity.class);

                                    break;
                                default:
                                    intent = new Intent(context, VideoViewActivity.class);

                                    break;
                                case "Document":
                                    intent = new Intent(context, PdfViewerActivity.class);

                                    break;
                                case "Quiz":
                                    intent = new Intent(context, ViewOddActivity.class);
                                    break;
                            }
                            assert intent != null;
                            intent.putExtra("mediaId",downloads.getMediaId());
                            context.startActivity(intent);
                        });

                        try {
                            Glide.with(context).load(docSale.getMediaPreview()).into(holder.doc_icon);
                        }catch (Exception e){
                        }
                        holder.doc_icon.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);

                        // Passes the media reference so a submitted rating updates this item's
                        // total, and the name so the notification can quote it.
                        loadReviewed(downloads, holder, reference, docSale.getMediaName());
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }

    /**
     * Looks up the seller's token under "Tokens" and posts one notification per matching child,
     * carrying the reviewer's uid, the star text and the media name.
     */
    private void sendNotification(FirebaseUser firebaseUser, MediaDownload downloads, String star, String docName) {
        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference("Tokens");
        // Ordering by key and matching the seller id returns at most one child, since keys are
        // unique within a node; a seller with no token gets nothing.
        com.google.firebase.database.Query query = tokens.orderByKey().equalTo(downloads.getSellerId());
        // A single read, so a later change to that token entry does not send it again.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                    Token token = snapshot1.getValue(Token.class);
                    // The star text is spliced into the message, e.g. "New 4.0⭐ A buyer has
                    // written...".
                    Data data = new Data(
                            firebaseUser.getUid(),
                            R.mipmap.elimucup_launcher,
                            "You've received a new review! New "+star+" A buyer has written a review about something you are selling on ElimuCup",
                            "New review: " + docName,
                            downloads.getSellerId(),
                            "media"
                    );
                    //send Message

                    assert token != null;
                    String userToken = token.getToken();
                    Sender sender = new Sender(data, userToken);
                    // The POST runs asynchronously; the callback only reads the body on HTTP 200,
                    // and a failure is dropped.
                    apiService.sendNotification(sender)
                            .enqueue(new Callback<MyResponse>() {
                                @Override
                                public void onResponse(@NotNull Call<MyResponse> call, @NotNull Response<MyResponse> response) {
                                    if (response.code() == 200) {
                                        assert response.body() != null;
                                        int success = response.body().success;
                                    }
                                }
                                @Override
                                public void onFailure(@NotNull Call<MyResponse> call, @NotNull Throwable t) {

                                }
                            });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Attaches a live query for this item's reviews, hides the rate button when one belongs to the
     * current user, and wires the button to the rating dialog.
     */
    private void loadReviewed(MediaDownload downloads, Downloads_Adapter.ViewHolder holder, DatabaseReference reference, String docName) {
        // Hides the rate button once the current user has reviewed this media
        com.google.firebase.database.Query downloadsMedia = FirebaseDatabase.getInstance().getReference("MediaReviews")
                .orderByChild("mediaId").equalTo(downloads.getMediaId());
        // This loads this media's reviews and looks for the user's own. The listener stays
        // attached, so a review submitted later hides the button without rebinding the row. Rows
        // are not recycled, so a rebind gets a new holder; the adapter keeps one listener per
        // media and takes the previous off.
        rowListeners.keep(downloads.getMediaId(), downloadsMedia, downloadsMedia.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // With no reviews yet the button stays visible and only the click handler is set.
                if (snapshot.exists()) {
                    for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                        Review review = snapshot1.getValue(Review.class);
                        assert review != null;
                        // The query already filters on mediaId; this re-check keeps only exact
                        // matches.
                        if (review.getMediaId().equals(downloads.getMediaId())) {
                            if (review.getUserId().equals(firebaseUser.getUid())) {
                                // The button is only ever hidden here, never shown again, even if
                                // the review is later removed.
                                holder.rateTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                // The click handler is set again on every data change, replacing the previous one
                // with the same behaviour.
                holder.rateTextView.setOnClickListener(view -> {
                    showReviewDialog(reference, firebaseUser,downloads,docName);
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        }));
    }

    /**
     * Shows the rating dialog; the submit button appears only after the stars change, then writes
     * a review under a new id and adds the stars to downloadsDB's "mediaRating" once the write
     * succeeds.
     */
    public void showReviewDialog(DatabaseReference downloadsDB, FirebaseUser firebaseUser, MediaDownload downloads, String docName) {
        final androidx.appcompat.app.AlertDialog dialogS;
        View dialogView = LayoutInflater.from(context).inflate(R.layout.review_layout, null);
        @SuppressLint("UseCompatLoadingForDrawables")
        EditText reviewText  = dialogView.findViewById(R.id.review_edit);
        CardView submitButton  = dialogView.findViewById(R.id.submit);
        RatingBar ratingBar = dialogView.findViewById(R.id.rate);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setView(dialogView);
        dialogS = builder.create();
        // The dialog is shown before listeners are attached; the listeners just need to exist
        // before the user touches it.
        dialogS.show();

        DatabaseReference reviewMedia = FirebaseDatabase.getInstance().getReference("MediaReviews");
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                submitButton.setVisibility(View.VISIBLE);
                // Each star change swaps in a new handler whose rating is the value at that
                // change.
                submitButton.setOnClickListener(view -> {
                    // A submit still in progress shows the progress bar; a second tap waits for it.
                    if (progressBar.getVisibility() == View.VISIBLE) return;
                    progressBar.setVisibility(View.VISIBLE);
                    // A fresh UUID is drawn on every tap. It is used both as the child key and as
                    // "reviewId".
                    String id = UUID.randomUUID().toString();
                    // Zero stars blocks submission, shows the error on the comment field and
                    // clears the progress bar so the user can try again.
                    if (rating ==0){
                        reviewText.setError("Please set at least a star");
                        progressBar.setVisibility(View.GONE);
                    }
                    else if(!reviewText.getText().toString().isEmpty()){
                        final HashMap<String, String> reviewData = new HashMap<>();
                        reviewData.put("userId", firebaseUser.getUid());
                        // Ratings are stored as float text, e.g. 4 stars becomes "4.0".
                        reviewData.put("rating", String.valueOf(rating));
                        reviewData.put("reviewId", id);
                        reviewData.put("sellerId",downloads.getSellerId());
                        reviewData.put("reviewComment", reviewText.getText().toString());
                        // The reply field starts as a single space rather than being left out.
                        reviewData.put("reviewReply", " ");
                        // Review time is stored as epoch milliseconds in text form.
                        reviewData.put("reviewDate", String.valueOf(new Date().getTime()));
                        reviewData.put("mediaId", downloads.getMediaId());

                        reviewMedia.child(id).setValue(reviewData, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                // The transaction starts only when the review write succeeded. A
                                // transaction is used so that concurrent raters add to the total
                                // instead of overwriting it.
                                if (error != null) {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // "mediaRating" holds a running sum of stars, not an average.
                                downloadsDB.child("mediaRating").runTransaction(new Transaction.Handler() {
                                    @NonNull
                                    @Override
                                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                                        // The transaction function may run more than once if the
                                        // value changes underneath it, so it rebuilds the result
                                        // from the value it is given.
                                        Integer currentValue = mutableData.getValue(Integer.class);
                                        if (currentValue == null) {
                                            // The first rating starts the total; the cast drops
                                            // the fraction, so 3.5 stars counts as 3.
                                            mutableData.setValue((int) ratingBar.getRating());
                                        } else {
                                            // Example: an existing total of 12 and a new 4-star
                                            // rating give 16.
                                            mutableData.setValue(currentValue + (int) ratingBar.getRating());
                                        }
                                        return Transaction.success(mutableData);
                                    }

                                    @Override
                                    public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot currentData) {
                                        LogUtil.logInfo("CheckOut", "Updating downloads count transaction is completed.");
                                        sendNotification(firebaseUser,downloads,rating+"⭐",docName);
                                        progressBar.setVisibility(View.GONE);
                                        dialogS.dismiss();

                                    }
                                });
                            }
                        });

                    }else{
                        // Same write as the commented branch but with a single-space comment, and
                        // its completion closes the dialog without notifying the seller.
                        final HashMap<String, String> reviewData = new HashMap<>();
                        reviewData.put("userId", firebaseUser.getUid());
                        reviewData.put("rating", String.valueOf(rating));
                        reviewData.put("reviewComment", " ");
                        reviewData.put("reviewId", id);
                        reviewData.put("sellerId",downloads.getSellerId());
                        reviewData.put("reviewReply", " ");
                        reviewData.put("reviewDate", String.valueOf(new Date().getTime()));
                        reviewData.put("mediaId", downloads.getMediaId());

                        reviewMedia.child(id).setValue(reviewData, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                if (error != null) {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Same running-sum update as for reviews with a comment.
                                downloadsDB.child("mediaRating").runTransaction(new Transaction.Handler() {
                                    @NonNull
                                    @Override
                                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                                        Integer currentValue = mutableData.getValue(Integer.class);
                                        if (currentValue == null) {
                                            mutableData.setValue((int) ratingBar.getRating());
                                        } else {
                                            mutableData.setValue(currentValue + (int) ratingBar.getRating());
                                        }
                                        return Transaction.success(mutableData);
                                    }

                                    @Override
                                    public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot currentData) {
                                        LogUtil.logInfo("CheckOut", "Updating downloads count transaction is completed.");
                                        progressBar.setVisibility(View.GONE);
                                        dialogS.dismiss();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return downloadsList.size();
    }

    /**
     * Caches the row's views once per holder; binding reads them from the fields.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView itemName,itemType,itemFullName,rateTextView;
        RelativeLayout viewDoc;
        ImageView doc_icon;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemName = itemView.findViewById(R.id.mediaTitle);
            itemFullName = itemView.findViewById(R.id.media_fullTiitle);
            itemType= itemView.findViewById(R.id.media_type);
            doc_icon = itemView.findViewById(R.id.media_icon);
            viewDoc = itemView.findViewById(R.id.openDoc);
            rateTextView = itemView.findViewById(R.id.doc_rate);
        }
    }
}
