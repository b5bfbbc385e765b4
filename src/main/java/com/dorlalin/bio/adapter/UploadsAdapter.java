/*
 * Lists uploaded media with price, preview, views and sales, then sets each row's behaviour from
 * mediaStatus. Rows in the statuses Removed, Review, Hidden and Ended replace the type label with
 * a notice, hide the edit button and skip ratings. Any other status gets actions by category. For
 * "Questions and Answers" and "Ad", the button marks the media Ended through endBet. For other
 * categories, the button opens EditMediaActivity and the row opens a viewer chosen by media type.
 * Active rows then average their reviews from MediaReviews into the row's RatingBar, using two
 * adapter fields that each callback resets.
 */
package com.dorlalin.bio.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.EditMediaActivity;
import com.dorlalin.bio.PdfViewerActivity;
import com.dorlalin.bio.PhotoViewActivity;
import com.dorlalin.bio.R;
import com.dorlalin.bio.VideoViewActivity;
import com.dorlalin.bio.ViewOddActivity;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Review;

import java.util.List;
import java.util.Objects;

public class UploadsAdapter extends RecyclerView.Adapter<UploadsAdapter.ViewHolder> {

    /**
     * Shared by every row. loadReviewed zeroes both at the start of each callback and finishes
     * with them before the callback returns.
     */
    double sumRating;
    int people;
    List<MediaSale> uploadsList;
    /**
     * Must be an Activity, because onBindViewHolder reads its WindowManager for the screen
     * metrics.
     */
    Activity context;

    public UploadsAdapter(List<MediaSale> uploadsList, Activity context) {
        this.uploadsList = uploadsList;
        this.context = context;
    }

    /**
     * Holds the views of R.layout.uploads_layout. editButton and edit_media_text are the action
     * control, whose label and click change with category.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        //views
        TextView itemName;
        TextView itemType;
        TextView itemAmount;
        ImageView doc_icon;
        TextView itemViews;
        TextView itemDownloads;
        RatingBar ratingBar;
        TextView docRating;
        CardView editButton;
        TextView edit_media_text;


        public ViewHolder(View itemView) {
            super(itemView);
            // views initialization


            itemName          =  itemView.findViewById(R.id.mediaTitle);
            itemType         =  itemView.findViewById(R.id.media_type);
            itemAmount       =  itemView.findViewById(R.id.amount);
            doc_icon         =  itemView.findViewById(R.id.media_icon);
            itemViews        =  itemView.findViewById(R.id.views_number);
            itemDownloads    =  itemView.findViewById(R.id.sales_number);
            ratingBar        =  itemView.findViewById(R.id.rating_bar);
            docRating        =  itemView.findViewById(R.id.mediaRating);
            editButton       =  itemView.findViewById(R.id.editButton);
            edit_media_text  =  itemView.findViewById(R.id.edit_media_text);

        }
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //views inflation.
        View uploadItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uploads_layout,parent,false);
        return new ViewHolder(uploadItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Keeps the holder tied to its position, since loadReviewed fills the rating bar later
        // from a callback.
        holder.setIsRecyclable(false);
        MediaSale downloads = uploadsList.get(position);

        // Built before the status checks, so every row shows its sale count, including removed
        // ones.
        String sales = downloads.getMediaDownloads()+" sold";

        //getting screen size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Metrics are read again on every bind. For example, heightPixels 2400 and widthPixels
        // 1080 give a 400-pixel icon and 540-pixel name and type labels.
        Objects.requireNonNull(context).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);

        //getting screen height
        int screenHeight = displayMetrics.heightPixels;

        //getting screen width
        int screenWidth = displayMetrics.widthPixels;

        //setting icon height
        holder.doc_icon.setMaxHeight(screenHeight / 6);
        // Setting the max and min height together fixes the icon at one sixth of the screen
        // height.
        holder.doc_icon.setMinimumHeight(screenHeight / 6);

        holder.itemName.setMaxWidth(screenWidth / 2);
        // Equal min and max widths pin the name label to half the screen width, and the type label
        // below gets the same.
        holder.itemName.setMinWidth(screenWidth / 2);

        holder.itemType.setMaxWidth(screenWidth / 2);
        holder.itemType.setMinWidth(screenWidth / 2);

        //setting document title
        holder.itemName.setText(downloads.getMediaName());

        //setting amount
        holder.itemAmount.setText("KES " + downloads.getMediaPrice());


        //setting preview image
        try {
            // Any exception from starting the preview load is dropped, so the counts and status
            // handling below still run.
            Glide.with(context).load(downloads.getMediaPreview()).into(holder.doc_icon);
        }catch (Exception e){
        }


        //setting views
        holder.itemViews.setText(downloads.getMediaViews()+" views");
        // The sale count is shown unconditionally, before the status decides the rest of the row.
        holder.itemDownloads.setText(sales);

        // Statuses are compared exactly and case-sensitively, and a null mediaStatus would throw
        // here. Each non-active branch hides the edit button, overwrites the type text with a
        // notice and never calls loadReviewed, so the rating bar keeps its layout default.
        if(downloads.getMediaStatus().equals("Removed"))
        {
            holder.editButton.setVisibility(View.GONE);
            holder.itemType.setBackgroundColor(Color.parseColor("#E8D4C3"));
            holder.itemType.setTextColor(Color.BLACK);
            holder.itemType.setText("This media has been removed based on our Notice & Take down procedure.");

        }
        else if(downloads.getMediaStatus().equals("Review"))
        {
            holder.itemType.setTextColor(Color.BLACK);
            holder.editButton.setVisibility(View.GONE);
            holder.itemType.setBackgroundColor(Color.parseColor("#B2F18D"));
            holder.itemType.setText("This media is under review. It will be available after the process. The process takes at most 2hrs. ");

        }
        else if(downloads.getMediaStatus().equals("Hidden"))
        {
            holder.editButton.setVisibility(View.GONE);
            holder.itemType.setTextColor(Color.BLACK);
            holder.itemType.setBackgroundColor(Color.parseColor("#B2F18D"));
            holder.itemType.setText("This media has been removed by you");

        }
        else if(downloads.getMediaStatus().equals("Ended"))
        {
            holder.editButton.setVisibility(View.GONE);
            holder.itemType.setTextColor(Color.BLACK);
            holder.itemType.setBackgroundColor(Color.parseColor("#B2F18D"));
            holder.itemType.setText("This bet has been removed by you");

        }
        else{

            // Only rows with an active status reach here, and the category decides what the button
            // does. The two endBet categories keep the type text from the layout and get no row
            // click.
            if(downloads.getMediaCategory().equals("Questions and Answers"))
            {
                holder.edit_media_text.setText("Remove");
                // The listener captures this row's MediaSale, so a tap ends exactly the media that
                // was bound.
                holder.editButton.setOnClickListener(v -> endBet(downloads));
            }
            else if(downloads.getMediaCategory().equals("Ad"))
            {
                holder.edit_media_text.setText("END");
                holder.editButton.setOnClickListener(v -> endBet(downloads));
            }
            else{
                // Other categories open EditMediaActivity, which receives the media through the
                // "mediaId" extra.
                holder.editButton.setOnClickListener(v -> {
                    Intent intent = new Intent(context, EditMediaActivity.class);
                    intent.putExtra("mediaId",downloads.getMediaId());
                    context.startActivity(intent);
                });
                //setting type
                holder.itemType.setText(downloads.getMediaType());

                holder.itemView.setOnClickListener(v -> {
                    Intent intent;
                    // Any type other than Document, Photo or Quiz opens VideoViewActivity,
                    // including unexpected values. A null type throws when the switch runs.
                    switch (downloads.getMediaType()) {
                        case "Document":
                            intent = new Intent(context, PdfViewerActivity.class);
                            break;
                        case "Photo":
                            intent = new Intent(context, PhotoViewActivity.class);
                            break;
                        case "Quiz":
                            intent = new Intent(context, ViewOddActivity.class);
                            break;
                        default:
                            intent = new Intent(context, VideoViewActivity.class);
                            break;
                    }
                    intent.putExtra("mediaId", downloads.getMediaId());
                    context.startActivity(intent);
                });
            }

            // Runs for every active row, whatever its category.
            loadReviewed(downloads,holder);
        }

    }

    /**
     * Sets mediaStatus to "Ended"; the toast shows "Sent", or the error when the write failed.
     */
    private void endBet(MediaSale downloads) {
        // Writes only the mediaStatus child and leaves the rest of the entry alone. The list is
        // not changed and no notify is called, so the row keeps its active look until it is bound
        // again with new data.
        FirebaseDatabase.getInstance().getReference().child("Media")
                .child("MediaList")
                .child(downloads.getMediaId())
                .child("mediaStatus")
                .setValue("Ended", new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                        Toast.makeText(context, error != null ? error.getMessage() : "Sent", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Averages the ratings of reviews whose mediaId matches. For example, ratings "4", "5" and "3"
     * give 12 / 3 = 4.0 stars, with "(3)" shown beside the bar.
     */
    private void loadReviewed(MediaSale downloads, ViewHolder viewHolder)
    {
        // Reads the whole MediaReviews node once and filters by mediaId on the device.
        FirebaseDatabase.getInstance().getReference().child("MediaReviews")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        sumRating = 0;
                        people = 0;


                        if(snapshot.exists())
                        {
                            for (DataSnapshot snapshot1 : snapshot.getChildren())
                            {
                                Review review = snapshot1.getValue(Review.class);
                                // Every review must have a non-null mediaId, and each matching
                                // rating must parse as a double, or the callback throws.
                                if(Objects.requireNonNull(review).getMediaId().equals(downloads.getMediaId()))
                                {


                                    double rating = Double.parseDouble(review.getRating());
                                    sumRating += rating;
                                    people++;
                                }
                            }
                            // With no matching reviews, the bar and count keep their layout
                            // defaults, and 0 / 0 never turns into NaN.
                            if(people > 0) {
                                double avRate = sumRating / people;

                                // Indicator mode makes the bar display-only, so touching it cannot
                                // change the average shown.
                                viewHolder.ratingBar.setIsIndicator(true);
                                viewHolder.ratingBar.setRating((float) avRate);
                                viewHolder.docRating.setText("(" + people + ")");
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
        // The count follows the live size of the caller's list.
        return uploadsList.size();
    }
}
