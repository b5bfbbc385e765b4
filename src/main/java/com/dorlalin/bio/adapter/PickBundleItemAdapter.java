/*
 * Lets a seller tick uploads into a bundle being built. Row i binds upload i to slot i of
 * bundleMedia's slot list, so that list must be at least as long as uploadsList. A tap fills or
 * clears the slot and adds it to or removes it from pickedList, which a TemporaryBundleAdapter
 * shows in the picked RecyclerView. That adapter's change notifications in turn redraw this list,
 * so the check boxes follow the slots.
 */
package com.dorlalin.bio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorlalin.bio.R;
import com.dorlalin.bio.model.BundleMedia;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.TemporaryBundle;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The seller's uploads while a bundle is built. Upload i owns slot i of the bundle's pick slots:
 * a tap fills the slot (bundleId, mediaId, itemId) or clears it, and the picked slots are listed
 * in the picked RecyclerView.
 */
public class PickBundleItemAdapter extends RecyclerView.Adapter<PickBundleItemAdapter.ViewHolder> {
    List<MediaSale> uploadsList;
    Activity context;
    String bundleId;
    BundleMedia bundleMedia;
    /**
     * Handed to pickedAdapter. It holds the very slot objects taken from bundleMedia's list, which
     * are added and removed by reference.
     */
    List<TemporaryBundle> pickedList = new ArrayList<>();
    TemporaryBundleAdapter pickedAdapter;

    public PickBundleItemAdapter(ArrayList<MediaSale> uploadsList, Activity context, String bundleId, BundleMedia bundleMedia, RecyclerView picked) {
        this.uploadsList = uploadsList;
        this.context = context;
        this.bundleId = bundleId;
        this.bundleMedia = bundleMedia;
        pickedAdapter = new TemporaryBundleAdapter(pickedList, context, FirebaseAuth.getInstance().getCurrentUser());
        // A removal in the picked list clears its slot, so the ticks are redrawn.
        pickedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        picked.setAdapter(pickedAdapter);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView docTitle;
        ImageView doc_icon;
        CheckBox pickBox;

        public ViewHolder(View itemView) {
            super(itemView);
            docTitle = itemView.findViewById(R.id.mediaTitle);
            doc_icon = itemView.findViewById(R.id.media_icon);
            pickBox = itemView.findViewById(R.id.pickBox);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pick_bundle_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaSale mediaSale = uploadsList.get(position);
        TemporaryBundle slot = bundleMedia.getBundleMediaArrayList().get(position);
        holder.docTitle.setText(mediaSale.getMediaName());
        // A failed image load is ignored and leaves the icon as it was.
        try {
            Glide.with(context).load(mediaSale.getMediaPreview()).into(holder.doc_icon);
        } catch (Exception e) {
        }
        // A slot counts as picked while its bundleId is set, so the tick is worked out from the
        // slot and is not stored in the check box.
        holder.pickBox.setChecked(slot.getBundleId() != null);
        holder.itemView.setOnClickListener(v -> {
            if (slot.getBundleId() == null) {
                slot.setBundleId(bundleId);
                slot.setMediaId(mediaSale.getMediaId());
                // Each pick gets a fresh random item id, so unticking and ticking again gives the
                // slot a new one.
                slot.setItemId(UUID.randomUUID().toString());
                pickedList.add(slot);
            } else {
                // Only bundleId is cleared. mediaId and itemId stay on the slot, but they no
                // longer count, because the pick test reads bundleId alone.
                slot.setBundleId(null);
                pickedList.remove(slot);
            }
            // Redraws the picked list, and through its observer these ticks.
            pickedAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return uploadsList.size();
    }
}
