/*
 * Shows each entry of a bundle as a row that lets the user open the media or rate it. On each bind
 * the row reads the record under Media/MediaList/<mediaId> for its title and preview, and sets a
 * click that opens a viewer chosen by media type. It also attaches a live MediaReviews query that
 * hides the rate control once the signed-in user has reviewed that media. Submitting the review
 * dialog runs in a fixed order: write the review, then add its rating to the media's mediaRating
 * in a transaction, then, for reviews with text, notify the seller through apiService using the
 * seller's entry under Tokens. The per-media review listeners are kept in rowListeners and handed
 * back when the adapter leaves its list.
 */
package com.dorlalin.bio.adapter;

import android.app.Activity;
import android.content.Intent;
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
import androidx.appcompat.app.AlertDialog;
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
import com.dorlalin.bio.PdfViewerActivity;
import com.dorlalin.bio.PhotoViewActivity;
import com.dorlalin.bio.R;
import com.dorlalin.bio.VideoViewActivity;
import com.dorlalin.bio.ViewOddActivity;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.model.BundleMedia;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Review;
import com.dorlalin.bio.notification.Data;
import com.dorlalin.bio.notification.MyResponse;
import com.dorlalin.bio.notification.Sender;
import com.dorlalin.bio.notification.Token;
import com.dorlalin.bio.utils.LogUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BundleBought extends RecyclerView.Adapter<BundleBought.ViewHolder> {

    /**
     * Read directly on every bind and count, so the rows follow whatever this list holds when the
     * adapter is asked.
     */
    List<BundleMedia> bundleMediaList;
    Activity context;
    FirebaseUser firebaseUser;
    /**
     * Retrofit service used only by sendNotification to push the new-review message to the seller.
     */
    APIService apiService;
    private final RowListeners rowListeners;
    public BundleBought(List<BundleMedia> bundleMediaList, Activity context,
                        FirebaseUser firebaseUser, APIService apiService) {
        this.bundleMediaList =bundleMediaList;
        this.context = context;
        this.firebaseUser = firebaseUser;
        this.apiService = apiService;
        // The rows' live listeners go when the screen is destroyed.
        this.rowListeners = new RowListeners(context);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // The review listeners kept per media in loadReviewed are released here too, so they go
        // when the list drops the adapter as well as when the screen is destroyed.
        rowListeners.removeAll();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BundleMedia bundleMedia = bundleMediaList.get(position);
        // The holder is captured by a live review listener and by one-shot reads, so it is kept
        // out of recycling; a reused holder would otherwise be written by another media's late
        // replies.
        holder.setIsRecyclable(false);
        loadMedia(bundleMedia,holder);

    }
    private void removeFromCart(String key) {
        // Deletes Cart/<uid>/<key> for the signed-in user; firebaseUser must not be null here.
        FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid())
                .child(key).removeValue();
    }

    /**
     * Reads the media node once for the row's title and preview. The same node reference is
     * handed on so a review can update the media's rating total.
     */
    private void loadMedia(BundleMedia bundleMedia, ViewHolder viewHolder) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList").child(bundleMedia.getMediaId());
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing media node leaves the row with the layout's defaults, no click action
                // and no review listener.
                if (snapshot.exists()) {
                    MediaSale mediaDownload = snapshot.getValue(MediaSale.class);
                    // Throws if the snapshot cannot be turned into a MediaSale, instead of showing
                    // an empty title.
                    viewHolder.itemName.setText(Objects.requireNonNull(mediaDownload).getMediaName());
                    try{
                        // A failed image load is swallowed so the title and click setup below
                        // still run.
                        Glide.with(context).load(mediaDownload.getMediaPreview()).into(viewHolder.doc_icon);

                    }catch (Exception e){

                    }
                    // Passes the media reference along so a later review can update this media's
                    // mediaRating child.
                    loadReviewed(mediaDownload,viewHolder,reference,mediaDownload.getMediaName());
                    viewHolder.itemView.setOnClickListener(view -> {
                        Intent intent;
                        // Picks the viewer by exact type string, for example "Document" opens
                        // PdfViewerActivity; any other type, including unknown ones, falls to
                        // VideoViewActivity. The type must not be null, since a switch on a null
                        // String throws.
                        switch(mediaDownload. getMediaType())
                        {
                            case "Quiz":
                                intent = new Intent(context, ViewOddActivity.class);
                                break;
                            case "Document":
                                intent = new Intent(context, PdfViewerActivity.class);
                                break;
                            case "Photo":
                                intent = new Intent(context, PhotoViewActivity.class);
                                break;
                            default:
                                intent = new Intent(context, VideoViewActivity.class);
                        }
                        // Only the media id travels in the Intent, under the key "mediaId".
                        intent.putExtra("mediaId",mediaDownload.getMediaId());
                        context.startActivity(intent);

                    });

                }


            }

            // A failed read is ignored and the row stays unfilled.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Looks up the seller's token by key and sends one push per matching child; keys are unique,
     * so at most one is sent. The star text comes in already formatted, such as "4.0⭐".
     */
    private void sendNotification(FirebaseUser firebaseUser, MediaSale mediaDownload,String star,String docName) {
        // A single read, so a later change to the seller's token does not re-send it.
        FirebaseDatabase.getInstance().getReference("Tokens")
                .orderByKey()
                .equalTo(mediaDownload.getSellerId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot dataSnapshot : snapshot.getChildren()){
                            Token token = dataSnapshot.getValue(Token.class);
                            Data data =  new Data(
                                    firebaseUser.getUid(), R.mipmap.elimucup_launcher,
                                    "You've received a new review! New " + star + " A buyer has written a review about" +
                                            " something you are selling on ElimuCup", "New review: "+docName,
                                    mediaDownload.getSellerId(), "media"
                            );
                            // A token node that cannot be read as Token throws here rather than
                            // sending to no one.
                            Objects.requireNonNull(token);
                            Sender sender = new Sender(data, token.getToken());
                            apiService.sendNotification(sender)
                                    .enqueue(new Callback<MyResponse>() {
                                        @Override
                                        public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                            // Only a 200 reply whose body reports success other
                                            // than 1 shows "Failed"; other status codes and
                                            // network failures pass silently.
                                            if (response.code() == 200) {
                                                if (response.body().success != 1) {
                                                    Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<MyResponse> call, Throwable t) {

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
     * Runs once per bind; the listener stays active, so the rate control reacts when the user's
     * own review appears later.
     */
    private void loadReviewed(MediaSale mediaDownload, ViewHolder holder,
                              DatabaseReference reference, String docName) {
        com.google.firebase.database.Query reference1 = FirebaseDatabase.getInstance().getReference("MediaReviews")
                .orderByChild("mediaId").equalTo(mediaDownload.getMediaId());
        // Reads this media's reviews on each change to them and looks for the user's own. Rows are
        // not recycled, so a rebind gets a new holder; the adapter keeps one listener per media and
        // takes the previous off.
        rowListeners.keep(mediaDownload.getMediaId(), reference1, reference1.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The rate control is only ever hidden here, never shown again, so once the user's
                // review is seen it stays hidden for this holder.
                if (snapshot.exists())
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()
                    ) {
                        Review review = dataSnapshot.getValue(Review.class);
                        // The mediaId test repeats the query's filter; the userId test is what
                        // limits the match to the current user.
                        if (Objects.requireNonNull(review).getMediaId().equals(mediaDownload.getMediaId()) &&
                                review.getUserId().equals(firebaseUser.getUid())) {
                            holder.rateTextView.setVisibility(View.GONE);
                        }

                    }

                // Set on every change, replacing the previous listener; the hidden control keeps
                // it but cannot be tapped.
                holder.rateTextView.setOnClickListener(v -> {
                    showReviewDialog(reference,firebaseUser,mediaDownload,docName);
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        }));
    }

    /**
     * The submit button appears only after the first rating change, so a review cannot be sent
     * without a rating.
     */
    public void showReviewDialog(DatabaseReference reference, FirebaseUser firebaseUser, MediaSale mediaDownload, String docName) {
        View view = LayoutInflater.from(context).inflate(R.layout.review_layout, null);
        EditText reviewText = view.findViewById(R.id.review_edit);

        CardView submitButton = view.findViewById(R.id.submit);;
        RatingBar rateBar = view.findViewById(R.id.rate);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(

                context
        );
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();

        DatabaseReference reference1 = FirebaseDatabase.getInstance().getReference("MediaReviews");
        rateBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                submitButton.setVisibility(View.VISIBLE);

                // Each rating change sets a new click listener that replaces the old one, so a
                // submit uses the rating last chosen.
                submitButton.setOnClickListener(view1 -> {
                    // A submit still in progress shows the progress bar; a second tap waits for it.
                    if (progressBar.getVisibility() == View.VISIBLE) return;
                    progressBar.setVisibility(View.VISIBLE);

                    // A fresh random id is made on each submit.
                    String reviewId = UUID.randomUUID().toString();
                    // The two branches write the same fields and differ in two ways: an empty
                    // comment is stored as a single space, and only a review with text notifies
                    // the seller.
                    if (!reviewText.getText().toString().isEmpty()) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("userId", firebaseUser.getUid());
                        // The rating is stored as text, for example 3.5 becomes "3.5".
                        map.put("rating", rating + "");
                        map.put("reviewId", reviewId);
                        map.put("sellerId", mediaDownload.getSellerId());
                        map.put("reviewComment", reviewText.getText().toString());
                        map.put("reviewReply", " ");
                        // The date is stored as epoch milliseconds in text form.
                        map.put("reviewDate", String.valueOf(new Date().getTime()));

                        map.put("mediaId", mediaDownload.getMediaId());
                        // The rating total is updated inside the write's completion callback, only
                        // when the review write succeeded.
                        reference1.child(reviewId).setValue(map, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                // On a failed write the dialog stays open with the progress bar
                                // hidden, so the user can submit again, this time with a new id.
                                if (error != null) {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Adds the new rating to the media's accumulated rating
                                reference.child("mediaRating").runTransaction(new Transaction.Handler() {
                                    @NonNull
                                    @Override
                                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                        // Firebase may first run this with no local value and
                                        // retry with the server value, so the null case only seeds
                                        // the first rating. The added amount is the whole part of
                                        // the bar's rating: a total of 10 plus a 3.5 rating
                                        // becomes 13, while the review itself keeps "3.5".
                                        Integer value = currentData.getValue(Integer.class);
                                        if (value == null) {
                                            currentData.setValue((int) ratingBar.getRating());
                                        } else {
                                            currentData.setValue(value + (int) ratingBar.getRating());

                                        }
                                        return Transaction.success(currentData);
                                    }

                                    @Override
                                    public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                                        LogUtil.logInfo("CheckOut", "Updating downloads count transaction is completed.");
                                        sendNotification(firebaseUser,mediaDownload,rating+"\u2B50",docName);
                                        progressBar.setVisibility(View.GONE);
                                        dialog.dismiss();

                                    }
                                });
                            }
                        });
                    } else {
                        // A review without text; the stored comment is a single space.
                        HashMap<String, String> map = new HashMap<>();
                        map.put("userId", firebaseUser.getUid());
                        map.put("rating", rating + "");
                        map.put("reviewComment", " ");
                        map.put("reviewId", reviewId);
                        map.put("sellerId", mediaDownload.getSellerId());
                        map.put("reviewReply", " ");
                        map.put("reviewDate", String.valueOf(new Date().getTime()));

                        map.put("mediaId", mediaDownload.getMediaId());

                        reference1.child(reviewId).setValue(map, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                // Same failure handling as the branch above: progress bar hidden,
                                // dialog left open.
                                if (error != null) {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                reference.child("mediaRating").runTransaction(new Transaction.Handler() {
                                    @NonNull
                                    @Override
                                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                        // Same update of the accumulated total as above, with the
                                        // rating truncated to an integer.
                                        Integer value = currentData.getValue(Integer.class);
                                        if (value == null) {
                                            currentData.setValue((int) ratingBar.getRating());
                                        } else {
                                            currentData.setValue(value + (int) ratingBar.getRating());

                                        }
                                        return Transaction.success(currentData);
                                    }

                                    @Override
                                    public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                                        LogUtil.logInfo("CheckOut", "Updating downloads count transaction is completed.");
                                        progressBar.setVisibility(View.GONE);
                                        dialog.dismiss();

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
        // One row per bundle entry, read live from the list.
        return bundleMediaList.size();
    }
    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView itemName,itemFullName,itemType;
        ImageView doc_icon;
        RelativeLayout viewDoc;
        /**
         * Hidden once the user has reviewed this media; otherwise tapping it opens the review
         * dialog.
         */
        TextView rateTextView;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemName = itemView.findViewById(R.id.mediaTitle);
            itemFullName = itemView.findViewById(R.id.media_fullTiitle);
            itemType = itemView.findViewById(R.id.media_type);
            doc_icon = itemView.findViewById(R.id.media_icon);
            viewDoc = itemView.findViewById(R.id.openDoc);
            rateTextView = itemView.findViewById(R.id.doc_rate);
        }
    }
}
