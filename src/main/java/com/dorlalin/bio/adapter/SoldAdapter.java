/*
 * Lists sold items, one row per MediaDownload. Each bind writes the price and a formatted sale
 * date straight from the download, then starts a one-time Firebase read to fill in the item name.
 * Downloads of type "Bundle" are looked up under BundlesList, which also changes the row label;
 * every other type is looked up under Media/MediaList. The name arrives later, inside the
 * callback, so each holder is made non-recyclable and the callback can only write into the row
 * that started it.
 */
package com.dorlalin.bio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.model.Bundle;
import com.dorlalin.bio.model.MediaDownload;
import com.dorlalin.bio.model.MediaSale;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class SoldAdapter extends RecyclerView.Adapter<SoldAdapter.ViewHolder> {
    /**
     * The caller's list is kept as-is, not copied, and rows are read from it by position.
     */
    List<MediaDownload> downloadsList;
    Activity context;
    FirebaseUser firebaseUser;


    public SoldAdapter(List<MediaDownload> downloadsList, Activity context, FirebaseUser firebaseUser) {
        this.downloadsList = downloadsList;
        this.context =  context;
        this.firebaseUser = firebaseUser;
    }

    /**
     * Holds the four text views of R.layout.sold. itemName and soldLabel are filled later by the
     * callbacks in loadMediaDetails.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView   itemName;
        TextView   soldDateTextView;
        TextView    priceTextView;
        TextView   soldLabel;

        public ViewHolder(View soldItemView) {
            super(soldItemView);
            itemName          =  soldItemView.findViewById(R.id.mediaNameTextView);
            soldDateTextView =  soldItemView.findViewById(R.id.soldDateTextView);
            priceTextView=  soldItemView.findViewById(R.id.priceTextView);
            soldLabel  =  soldItemView.findViewById(R.id.soldLabel);
        }
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //views inflation
        View soldItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sold,parent,false);
        return new ViewHolder(soldItemView);
    }
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Keeps this holder from being reused for another position, since loadMediaDetails writes
        // into it after this method returns.
        holder.setIsRecyclable(false);
        MediaDownload download = downloadsList.get(position);
        Calendar calendar = Calendar.getInstance();
        // The download date is stored as epoch milliseconds in a string and is read in the
        // device's default time zone. A non-numeric value throws NumberFormatException and stops
        // the bind.
        calendar.setTimeInMillis(Long.parseLong(download.getDownloadDate()));
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, with 0 for January, which is why it indexes the months
        // array directly.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        holder.priceTextView.setText("KES " + download.getProductPrice());
        String[] months = {"January","February","March","April","May","June","July",
                "August","September","October","November","December"};
        // Minutes under 10 get a leading zero, so hour 9 and minute 5 show as "9:05" and not
        // "9:5". Hours are never padded.
        if(minutes >= 10){
            holder.soldDateTextView.setText("Sold on " +months[month] +" " +day +", " +year +" at "+hours +":" +minutes);
        } else {
            holder.soldDateTextView.setText("Sold on " +months[month] +" " +day +", " +year +" at "+hours +":0" +minutes);
        }
        loadMediaDetails(download,holder,firebaseUser);
    }

    /**
     * Only the exact, case-sensitive string "Bundle" takes the BundlesList path. A null product
     * type would throw at the equals call.
     */
    public void loadMediaDetails(MediaDownload download, ViewHolder holder,FirebaseUser firebaseUser){
        if(download.getProductType().equals("Bundle"))
        {
            // A single-value listener reads the node once and detaches, so later changes to the
            // bundle do not update the row.
            FirebaseDatabase.getInstance().getReference().child("BundlesList")
                    .child(download.getMediaId())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {

                            // If the node is missing, the name and label keep the text from the
                            // layout.
                            if(snapshot.exists())
                            {
                                Bundle bundle = snapshot.getValue(Bundle.class);
                                holder.itemName.setText(Objects.requireNonNull(bundle).getBundleName());
                                // Only bundle rows change the label; media rows keep the layout's
                                // default label text.
                                holder.soldLabel.setText("Bundle sold");
                            }

                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
        } else{
            FirebaseDatabase.getInstance().getReference().child("Media").child("MediaList")
                    .child(download.getMediaId())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {

                            if(snapshot.exists())
                            {
                                // Only the media name is used from this entry. The price and date
                                // come from the download itself.
                                MediaSale mediaSale = snapshot.getValue(MediaSale.class);
                                holder.itemName.setText(Objects.requireNonNull(mediaSale).getMediaName());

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
        // The count follows the live size of the shared list.
        return downloadsList.size();
    }


}
