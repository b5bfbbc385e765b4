/*
 * Lists seller profiles with a name and a photo, opens a seller's profile screen on tap and
 * supports searching by name. Two list fields start as the same list. Profiles remains the full
 * set that every search scans. profileArrayList is what binding and the item count use, and each
 * filter result replaces it. A search goes through getFilter, and its result swaps the shown list
 * and redraws every row.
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
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseUser;
import com.dorlalin.bio.R;
import com.dorlalin.bio.SellerProfileActivity;
import com.dorlalin.bio.model.Profile;

import java.util.ArrayList;
import java.util.List;

public class SellersAdapter extends RecyclerView.Adapter<SellersAdapter.ViewHolder> implements Filterable {
    /**
     * This is the list currently shown. publishResults replaces it as a whole.
     */
    List<Profile> profileArrayList;
    private FirebaseUser firebaseUser;
    Context context;
    /**
     * This is the full list that searches scan. It is not reassigned after the constructor.
     */
    private List<Profile> Profiles;

    public SellersAdapter(Context context, ArrayList<Profile> list, FirebaseUser user) {
        this.profileArrayList = list;
        this.context = context;
        this.Profiles = list;
        this.firebaseUser = user;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.sellers_layout, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // This row's holder is not returned to the pool for reuse, so its image and click listener
        // are never carried into another row.
        holder.setIsRecyclable(false);

        Profile profileShelfModel = profileArrayList.get(position);

        // A check mark is appended to every displayed name.
        holder.categoryName.setText(profileShelfModel.getUserName() + "✔");

        try {
            Glide.with(context).load(profileShelfModel.getUserPhoto()).into(holder.profileImage);
        }catch (Exception ignored){

        }

        holder.itemView.setOnClickListener(v -> {
            Intent category = new Intent(context, SellerProfileActivity.class);
            // The user id goes under three keys, categoryName, userId and sellerId, and the
            // display name goes under userName.
            category.putExtra("categoryName", profileShelfModel.getUserId());
            category.putExtra("userId", profileShelfModel.getUserId());
            category.putExtra("sellerId", profileShelfModel.getUserId());
            category.putExtra("userName", profileShelfModel.getUserName());
            context.startActivity(category);

        });

    }

    @Override
    public int getItemCount() {
        return profileArrayList.size();
    }


    // Searches the full, unfiltered list so earlier filters don't narrow later searches
    private List<Profile> getFilteredResults(String constraint) {
        List<Profile> results = new ArrayList<>();

        for (Profile item: Profiles) {
            // This is a substring match against the lowercased name, and the caller lowercases the
            // constraint, so case is ignored. Example: "ann" matches "Joanna".
            if(item.getUserName().toLowerCase().contains(constraint)) {
                results.add(item);
            }
        }
        return results;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Profile> filteredResults = null;
                // An empty query returns the full list object itself, not a copy, so the shown
                // list and Profiles become the same list again.
                if (constraint.length() == 0) {
                    filteredResults = Profiles;
                } else {
                    filteredResults = getFilteredResults(constraint.toString().toLowerCase());
                }

                FilterResults results = new FilterResults();
                results.values = filteredResults;
                return results;
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // This unchecked cast holds because performFiltering only stores a List<Profile>
                // in values.
                profileArrayList = (List<Profile>) results.values;
                notifyDataSetChanged();
            }
        };
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView categoryName;
        ImageView profileImage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            categoryName = itemView.findViewById(R.id.categoryName);
            profileImage = itemView.findViewById(R.id.profileImage);

        }

    }
}
