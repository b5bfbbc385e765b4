/*
 * Shows a list of seller profiles in a RecyclerView and narrows it by a name search. Each row
 * shows the name, institution, photo and three counts read from Firebase Realtime Database.
 * Binding a row starts a chain of one-time reads: loadUploads counts the seller's media, then
 * calls loadSales, which counts paid sales and then calls loadSellerReviews to count reviews. Each
 * read fetches a whole node and matches sellerId on the device. The running counts are adapter
 * fields shared by every row, and getFilter swaps the displayed list while Profiles keeps the full
 * one.
 */
package com.dorlalin.bio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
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
import com.dorlalin.bio.SellerProfileActivity;
import com.dorlalin.bio.model.MediaDownload;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.model.Review;

import java.util.ArrayList;
import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> implements Filterable{

    /**
     * The list the rows are drawn from. It starts as the constructor's list and is replaced by
     * each filter result, so positions and getItemCount follow the current search.
     */
    List<Profile> profileArrayList;
    int people;
    double sumRating;
    /**
     * Counters written by the Firebase callbacks. They belong to the adapter, not to a row, and
     * each callback resets its own counter before counting.
     */
    int allRaters = 0;
    int allDocs = 0;
    int sales = 0;

    Context context;
    private FirebaseUser firebaseUser;

    /**
     * Both list fields start as the same list, so until a filter runs the displayed and full lists
     * are one object.
     */
    public UsersAdapter(Context context, ArrayList<Profile> profileArrayList, FirebaseUser firebaseUser) {
        this.profileArrayList = profileArrayList;
        this.context = context;
        Profiles = profileArrayList;
        this.firebaseUser = firebaseUser;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated without a parent, so the row's root layout params from XML are not applied
        // against the RecyclerView.
        View convertView = LayoutInflater.from(context).inflate(R.layout.user_layout,null);
        return new ViewHolder(convertView) ;
    }

    /**
     * The full, unfiltered profile list that every search is run against.
     */
    private List<Profile> Profiles;

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The holder is never reused for another position, so a Firebase callback that finishes
        // late writes only into the row it was started for.
        holder.setIsRecyclable(false);
        Profile profile = profileArrayList.get(position);

        holder.ProfileName.setText(profile.getUserName());
        holder.reputation.setText(profile.getUserInstitution());

        // A "Verified" account (userActive) adds a check mark after the name.
        if(profile.getUserActive().equals("Verified")){
            holder.ProfileName.setText(profile.getUserName()+" ✔");
        }else {
            holder.ProfileName.setText(profile.getUserName());
        }

        // A failed image load is ignored and the row is still bound.
        try {
            Glide.with(context).load(profile.getUserPhoto()).into(holder.profileImage);
        }catch (Exception e){}

        // Only the first read is started here; sales and reviews follow from its callback.
        loadUploads(profile.getUserId(), holder);

        // Opens the seller's profile, passing the seller's id under the key "sellerId".
        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(context,SellerProfileActivity.class);
            intent.putExtra("sellerId",profile.getUserId());
            context.startActivity(intent);
        });
    }

    /**
     * Counts the seller's sales in Payments/MediaSales, then starts the review count. If the node
     * is empty, the review count is not started.
     */
    public void loadSales(String sellerId, ViewHolder holder){

        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Payments").child("MediaSales");
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Reset before counting because the field keeps the previous row's total.
                sales = 0;
                if (snapshot.exists()) {
                    for (DataSnapshot dataSnapshot: snapshot.getChildren()){

                        MediaDownload uploads = dataSnapshot.getValue(MediaDownload.class);
                        assert uploads != null;
                        // A sale counts only if it belongs to this seller and paid is exactly
                        // "Yes". For example, three entries for this seller with paid "Yes", "No",
                        // "Yes" show "2 sold".
                        if (uploads.getSellerId().equals(sellerId) && uploads.getPaid().equals("Yes")) {
                            sales = sales+1;
                        }
                    }

                    holder.sold.setText(sales+" sold");
                    loadSellerReviews(sellerId, holder);
                } else {
                        holder.sold.setText("0");
                    }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * First step of the chain. It counts Media/MediaList entries whose sellerId matches, shows
     * them as "N media", then calls loadSales.
     */
    @SuppressLint("SetTextI18n")
    public void loadUploads(String sellerId, ViewHolder holder) {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Media").child("MediaList");
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                allDocs = 0;
                if (snapshot.exists()){
                    for (DataSnapshot dataSnapshot: snapshot.getChildren()){

                        MediaSale uploads = dataSnapshot.getValue(MediaSale.class);
                        assert uploads != null;
                        if (uploads.getSellerId().equals(sellerId)){
                            allDocs = allDocs+1;
                        }
                    }

                    holder.documents.setText(allDocs+" media");
                    // The sales and review counts load only when MediaList has data, so with an
                    // empty node this code leaves those two labels unset.
                    loadSales(sellerId, holder);
                }else {
                        holder.documents.setText("0 media");
                    }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Last step of the chain. It counts every entry under MediaReviews for this seller and shows
     * "N Reviews".
     */
    private void loadSellerReviews(String sellerId, ViewHolder holder){
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference("MediaReviews");
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){

                    // Reset only when the node exists; the empty case writes "0 Reviews" directly
                    // instead.
                    allRaters = 0;

                    for (DataSnapshot dataSnapshot:snapshot.getChildren()){
                        Review review = dataSnapshot.getValue(Review.class);

                        assert review != null;
                        if (!review.getSellerId().equals(sellerId)){
                            continue;
                        }

                        allRaters = allRaters +1;
                    }

                    holder.review.setText(allRaters +" Reviews");

                } else {
                    holder.review.setText("0 Reviews");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    @Override
    public int getItemCount() {
        return profileArrayList.size();
    }

    /**
     * Holds the row's views, found once per inflated layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView ProfileName, reputation, documents, sold, review;
        ImageView profileImage;
        CardView followButton;

        public ViewHolder(View itemView) {
            super(itemView);

            ProfileName = (TextView) itemView.findViewById(R.id.ProfileName);
            reputation = (TextView) itemView.findViewById(R.id.reputation);
            documents = (TextView) itemView.findViewById(R.id.media);
            sold = (TextView) itemView.findViewById(R.id.sold);
            review = (TextView) itemView.findViewById(R.id.review);
            profileImage = (ImageView)itemView.findViewById(R.id.profileImage);
            followButton = (CardView)itemView.findViewById(R.id.followButton);

        }
    }



    /**
     * Keeps the profiles whose lower-cased user name contains the constraint, keeping their order.
     * The constraint must already be lower-cased, as performFiltering does, so "ANN" matches
     * "Joanne".
     */
    private List<Profile> getFilteredResults(String constraint){

        List<Profile>filteredResults = new ArrayList<>();

        // Filter from the full list so that widening the query brings back earlier matches
        for (Profile item:Profiles){
            if (item.getUserName().toLowerCase().contains(constraint)){
                filteredResults.add(item);
            }
        }

        return filteredResults;
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                List<Profile> filteredResults = null;

                // An empty query returns the full list itself rather than a copy.
                if (charSequence.length() ==0) {
                    filteredResults = Profiles;
                }else {
                    filteredResults = getFilteredResults(charSequence.toString().toLowerCase());
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredResults;

                return filterResults;
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // Swaps the displayed list for the result and redraws every row, which starts new
                // Firebase reads for each bound row.
                profileArrayList = (List<Profile>) filterResults.values;

                notifyDataSetChanged();
            }
        };
    }
}
