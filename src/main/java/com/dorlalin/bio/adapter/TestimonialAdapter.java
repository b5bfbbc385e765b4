/*
 * Shows one row per testimonial, naming its seller. Each bind reads the seller's profile for the
 * name and photo. Only when that profile exists does it start a second read, which counts the
 * seller's paid sales across all of Payments/MediaSales. Tapping a row opens SellerProfileActivity
 * with the seller id. The sales counter is a field shared by all rows: each callback resets it and
 * writes it to its own row before returning.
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
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.SellerProfileActivity;
import com.dorlalin.bio.model.MediaDownload;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.model.Testimonials;

import java.util.List;
import java.util.Objects;

public class TestimonialAdapter extends RecyclerView.Adapter<TestimonialAdapter.ViewHolder> {

    int allRaters = 0;
    int allDocs = 0;
    /**
     * Shared by every row. Each loadSales callback resets it to zero and finishes using it before
     * returning, so rows do not add to each other's totals.
     */
    int sales = 0;
    double sumRating;
    int people;
    private List<Testimonials> testimonialsList;
    /**
     * Used both to inflate rows and to start SellerProfileActivity, so it must be able to launch
     * activities.
     */
    Context context;

    public TestimonialAdapter(Context context, List<Testimonials> testimonialsList) {
        this.testimonialsList = testimonialsList;
        this.context = context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView testimonialSellerId;
        TextView testimonialDocSold;
        ImageView testimonialProfilePhoto;

        public ViewHolder(View itemView) {
            super(itemView);
            testimonialSellerId = itemView.findViewById(R.id.testimonialSellerId);
            testimonialDocSold = itemView.findViewById(R.id.testimonialDocSold);
            testimonialProfilePhoto = itemView.findViewById(R.id.testimonialProfilePhoto);
        }
    }

    @Override
    public TestimonialAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the XML layout params of the row's root view are not applied, and
        // RecyclerView gives the row default params.
        View mView = LayoutInflater.from(context).inflate(R.layout.testimonials, null);
        return new TestimonialAdapter.ViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(final TestimonialAdapter.ViewHolder holder, final int position) {

        // Keeps this holder tied to its position, since the profile and sales callbacks fill it
        // later.
        holder.setIsRecyclable(false);
        final Testimonials testimonials = testimonialsList.get(position);

        // The name, photo and sale count all come from this chain of reads. Nothing is set on the
        // holder here.
        loadSellerProfile(testimonials.getSellerId(),holder);

        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(context, SellerProfileActivity.class);
            intent.putExtra("sellerId",testimonials.getSellerId());
            context.startActivity(intent);
        });
    }

    /**
     * Reads every child of Payments/MediaSales and counts, on the device, those whose sellerId
     * matches and whose paid value is exactly "Yes". For example, three sales for this seller with
     * paid values Yes, Yes and No show "2 sold". Each child needs a sellerId and a paid value, or
     * the comparison throws.
     */
    public void loadSales(String sellerId, ViewHolder viewHolder)
    {
        FirebaseDatabase.getInstance().getReference().child("Payments")
                .child("MediaSales")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        sales = 0;
                        if(snapshot.exists())
                        {
                            for (DataSnapshot dataSnapshot: snapshot.getChildren())
                            {
                                MediaDownload download = dataSnapshot.getValue(MediaDownload.class);

                                if(download.getSellerId().equals(sellerId)&&download.getPaid().equals("Yes"))
                                {
                                    sales++;
                                }
                            }
                            viewHolder.testimonialDocSold.setText(sales+" sold");
                        }else{
                            // An absent sales node shows a bare "0", without the " sold" suffix
                            // used above.
                            viewHolder.testimonialDocSold.setText("0");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }
    /**
     * Reads the profile once for the name and photo, then counts the sales.
     */
    private void loadSellerProfile(String sellerId, ViewHolder viewHolder) {

        // sellerId must be non-null, because it becomes a child path.
        FirebaseDatabase.getInstance().getReference().child("profiles")
                .child(sellerId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if(snapshot.exists())
                        {
                            Profile profile = snapshot.getValue(Profile.class);
                            viewHolder.testimonialSellerId.setText(Objects.requireNonNull(profile).getUserName());
                            // The sales read starts only once a profile is found, so a seller with
                            // no profile shows neither a name nor a count.
                            loadSales(sellerId, viewHolder);
                            try {
                                // Glide.with(view) ties the request to the view's host, not to the
                                // adapter's Context, and any load error is dropped.
                                Glide.with(viewHolder.testimonialProfilePhoto).load(profile.getUserPhoto()).into(viewHolder.testimonialProfilePhoto);
                            }catch (Exception e)
                            {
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
        // The count is the size of the caller's list at the moment it is asked.
        return testimonialsList.size();
    }
}
