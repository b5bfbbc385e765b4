/*
 * Lists the media entries of a bundle being edited, each showing name, preview, price and type,
 * with a remove button. Each bind reads the media record once from Media/MediaList and fills the
 * row from it. Remove deletes the entry under BundleItem by its item id.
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
import com.dorlalin.bio.model.BundleMedia;
import com.dorlalin.bio.model.MediaSale;

import java.util.List;
import java.util.Objects;

public class BundleItemsAdapter extends RecyclerView.Adapter<BundleItemsAdapter.ViewHolder> {

    /**
     * Read directly on every bind and count, so the list the caller passes in decides the rows.
     */
    List<BundleMedia> bundleMediaList;
    Activity context;
    FirebaseUser firebaseUser;
    public BundleItemsAdapter(List<BundleMedia> bundleMediaList, Activity context, FirebaseUser firebaseUser) {
        this.bundleMediaList =bundleMediaList;
        this.context = context;
        this.firebaseUser = firebaseUser;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bundle_media, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BundleMedia bundleMedia = bundleMediaList.get(position);
        // Rows are not recycled because each bind starts a read that writes into this holder
        // later. Recycling would let a late reply overwrite a row that has been reused.
        holder.setIsRecyclable(false);
        loadMedia(bundleMedia,holder);

    }
    private void removeFromCart(String key) {
        // Deletes Cart/<uid>/<key>; firebaseUser must not be null here.
        FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid())
                .child(key).removeValue();
    }

    private void loadMedia(BundleMedia bundleMedia, ViewHolder viewHolder) {
        // A single read; nothing in the row changes the media it shows.
        FirebaseDatabase.getInstance().getReference("Media").child("MediaList").child(bundleMedia.getMediaId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing media node leaves the row blank and without a remove action.
                if (snapshot.exists()) {
                    MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                    // Throws if the snapshot cannot be read as MediaSale, instead of showing an
                    // empty title.
                    viewHolder.docTitle.setText(Objects.requireNonNull(mediaSale).getMediaName());
                    try {
                        // A failed image load is swallowed so price, type and remove still get
                        // set.
                        Glide.with(context).load(mediaSale.getMediaPreview()).into(viewHolder.doc_icon);

                    } catch (Exception e) {

                    }
                    // The price is shown with a currency prefix, for example a price of 250 shows
                    // as "KES 250".
                    viewHolder.amount.setText("KES "+ mediaSale.getMediaPrice());
                    viewHolder.doc_type.setText(mediaSale.getMediaType());
                    // Remove deletes the item from BundleItem; the edit screen's listener then
                    // drops its row.
                    viewHolder.removeButton.setOnClickListener(view -> {
                        // Deletes by the bundle item's own id, not the media id, so only this
                        // entry goes even if the same media appears twice.
                        FirebaseDatabase.getInstance().getReference("BundleItem").child(bundleMedia.getItemId()).removeValue();
                    });
                }

            }

            // A failed read is ignored and the row stays blank.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    @Override
    public int getItemCount() {
        // One row per entry in the list passed in.
        return bundleMediaList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView amount;
        TextView docTitle;
        TextView doc_type;
        ImageView doc_icon;
        CardView removeButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            docTitle = itemView.findViewById(R.id.mediaTitle);
            doc_type = itemView.findViewById(R.id.media_type);
            doc_icon = itemView.findViewById(R.id.media_icon);
            amount = itemView.findViewById(R.id.amount);
            removeButton = itemView.findViewById(R.id.removeButton);
        }
    }
}
