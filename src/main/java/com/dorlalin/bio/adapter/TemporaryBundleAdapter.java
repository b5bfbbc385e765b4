/*
 * Each bind reads the media entry once, then fills in the title, preview, price and type and wires
 * up the remove button, all inside that one callback. A row whose entry is missing, or whose read
 * is cancelled, gets no remove action. Removal changes the list the caller passed in and redraws
 * every row, so the caller sees the shorter list through its own reference. A separate helper
 * deletes the media id from the signed-in user's Cart node.
 */
package com.dorlalin.bio.adapter;

import android.app.Activity;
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
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.TemporaryBundle;

import java.util.List;
import java.util.Objects;

/**
 * Shows the media chosen for a bundle, each row filled from its entry in Media/MediaList.
 */
public class TemporaryBundleAdapter extends RecyclerView.Adapter<TemporaryBundleAdapter.ViewHolder> {
    //creating variable for list of media and context
    List<TemporaryBundle> bundleMediaList;
    /**
     * Used as Glide's lifecycle owner for the preview images.
     */
    Activity context;
    /**
     * Supplies the uid path segment for removeFromCart. It must be non-null before that method
     * runs.
     */
    FirebaseUser firebaseUser;


    public TemporaryBundleAdapter(List<TemporaryBundle> bundleMediaList, Activity context,FirebaseUser firebaseUser) {
        this.bundleMediaList = bundleMediaList;
        this.context = context;
        this.firebaseUser = firebaseUser;

    }

    /**
     * Holds the title, type, icon and amount views of R.layout.bundle_media, plus the card that
     * acts as the remove button.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        //views
        TextView docTitle;
        TextView doc_type;
        ImageView doc_icon;
        TextView amount;
        CardView removeButton;

        public ViewHolder(View docItemView) {
            super(docItemView);
            //views initialization
            docTitle = docItemView.findViewById(R.id.mediaTitle);
            doc_type = docItemView.findViewById(R.id.media_type);
            doc_icon = docItemView.findViewById(R.id.media_icon);
            amount = docItemView.findViewById(R.id.amount);
            removeButton = docItemView.findViewById(R.id.removeButton);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //views inflation.
        View docItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bundle_media, parent, false);

        return new ViewHolder(docItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {


        TemporaryBundle bundle = bundleMediaList.get(position);
        // Rows are not recycled, so the read started in loadMedia fills only this holder.
        holder.setIsRecyclable(false);
        loadMedia(bundle,holder);
    }

    /**
     * Deletes Cart/<uid>/<mediaId>. getUid is called on firebaseUser, so a null user throws
     * NullPointerException.
     */
    private void removeFromCart(String mediaId)
    {
        FirebaseDatabase.getInstance().getReference().child("Cart")
                .child(firebaseUser.getUid())
                .child(mediaId).removeValue();
    }

    /**
     * mediaId must be non-null, because Firebase child paths reject null.
     */
    private void loadMedia(TemporaryBundle bundle, ViewHolder viewHolder) {
        // A single read on every bind; nothing in the row changes the media entry it shows.
        FirebaseDatabase.getInstance().getReference().child("Media").child("MediaList")
                .child(bundle.getMediaId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if (snapshot.exists()) {
                            MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                            viewHolder.docTitle.setText(Objects.requireNonNull(mediaSale).getMediaName());
                            // Any exception from starting the image load is dropped, so the price
                            // and type below are still set.
                            try {
                                Glide.with(context).load(mediaSale.getMediaPreview()).into(viewHolder.doc_icon);
                            }catch (Exception e){
                            }
                            // Prices show as "KES " followed by the stored value, with no
                            // formatting, for example "KES 250".
                            viewHolder.amount.setText("KES " + mediaSale.getMediaPrice());
                            viewHolder.doc_type.setText(mediaSale.getMediaType());

                            // Gets a fresh click listener on every bind, which replaces the earlier
                            // one. Remove clears the pick slot and drops it from the list.
                            viewHolder.removeButton.setOnClickListener(v -> {
                                bundle.setBundleId(null);
                                // remove(Object) drops the first element that equals this bundle.
                                // notifyDataSetChanged then rebinds every remaining row, and each
                                // bind starts a new read.
                                bundleMediaList.remove(bundle);
                                notifyDataSetChanged();
                            });

                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }






    @Override
    public int getItemCount() {

        // The count follows the live size of the shared list, so it drops at once after a remove.
        return bundleMediaList.size();
    }


}
