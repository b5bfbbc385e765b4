/*
 * Shows cart entries in a nested RecyclerView, and a one-shot database read fills each row from
 * the item its entry points to. Entries whose itemType is exactly "Bundle" are read from
 * BundlesList/<mediaId> as a Bundle; any other type is read from Media/MediaList/<mediaId> as a
 * MediaSale. Each row's remove button deletes Cart/<uid>/<id>, where id is the loaded item's own
 * id rather than the cart entry's key.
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.model.Bundle;
import com.dorlalin.bio.model.Cart;
import com.dorlalin.bio.model.MediaSale;

import java.util.List;
import java.util.Objects;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {

    /**
     * Entries are shown in list order. The list is used as given, and getItemCount reads its size.
     */
    List<Cart> cartList;
    Activity context;
    /**
     * Supplies the uid for the Cart path that removeFromCart deletes from.
     */
    FirebaseUser firebaseUser;

    public CartAdapter(List<Cart> cartList,Activity context,FirebaseUser firebaseUser){
        this.cartList = cartList;
        this.context = context;
        this.firebaseUser=firebaseUser;
    }

    @NonNull
    @Override
    public CartAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the row's layout attributes apply while
        // RecyclerView attaches the view itself.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.cart,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CartAdapter.ViewHolder holder, int position) {
        Cart item=cartList.get(position);
        // Keeps the holder from being rebound to another entry while its database read is pending.
        holder.setIsRecyclable(false);

        // Title, image, price and type keep their inflated state until the read returns, and they
        // stay that way if the item node is missing.
        loadMedia(item,holder);
    }

    /**
     * Deletes Cart/<uid>/<cartId>; firebaseUser must be non-null.
     */
    private void removeFromCart(String cartId) {
        DatabaseReference cartRef = FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).child(cartId);
        cartRef.removeValue();
    }

    private void loadMedia(Cart item,ViewHolder holder) {
        // The itemType string decides which node and model class are read. A null itemType throws
        // here.
        if(item.getItemType().equals("Bundle")){
            DatabaseReference mediaRef = FirebaseDatabase.getInstance().getReference("BundlesList").child(item.getMediaId());
            mediaRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if(snapshot.exists()){
                        Bundle bundle = snapshot.getValue(Bundle.class);
                        holder.docTitle.setText(Objects.requireNonNull(bundle).getBundleName());
                        try {
                            // Any exception from the image load is swallowed, leaving the icon as
                            // inflated.
                            Glide.with(context).load(bundle.getBundlePreview()).into(holder.doc_icon);
                        }catch (Exception d){

                        }
                        holder.amount.setText("KES " + (bundle.getBundlePrice()));
                        holder.doc_type.setText("Bundle");

                        // The click listener is set only after the item loads, so before then, or
                        // when the node is missing, tapping the button does nothing.
                        holder.removeButton.setOnClickListener(v -> {
                            removeFromCart(bundle.getBundleId());
                        });
                        
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }else{
            // Every itemType other than "Bundle" is read as media, and the row's type label then
            // comes from the media record.
            com.google.firebase.database.DatabaseReference mediaRef = FirebaseDatabase.getInstance().getReference("Media").child("MediaList").child(item.getMediaId());
            mediaRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if(snapshot.exists()){
                        MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                        holder.docTitle.setText(Objects.requireNonNull(mediaSale).getMediaName());
                        try {
                            Glide.with(context).load(mediaSale.getMediaPreview()).into(holder.doc_icon);
                        }catch (Exception d){

                        }
                        holder.amount.setText("KES " + (mediaSale.getMediaPrice()));
                        holder.doc_type.setText(mediaSale.getMediaType());
                        // Removes the entry by the media's own id, not by the cart entry's key.
                        holder.removeButton.setOnClickListener(v -> {
                            removeFromCart(mediaSale.getMediaId());
                        });

                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }
    }
    @Override
    public int getItemCount() {
        return cartList.size();
    }

    /**
     * Looks up the row's views once per inflated row; loadMedia fills them when its read returns.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView docTitle, doc_type,amount;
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
