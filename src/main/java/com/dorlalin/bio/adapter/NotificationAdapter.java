/*
 * Shows the user's notifications with a read marker and a relative age, and can narrow the list by
 * title through Filterable. Two list fields start out as the same list. The notifications field
 * keeps the full set, and notificationList is what gets displayed; the filter replaces
 * notificationList. Tapping a row first writes the "Read" status to Firebase Realtime Database
 * under Notifications/receiver/id. It then opens a screen chosen by the notification's target
 * string.
 */
package com.dorlalin.bio.adapter;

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
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorlalin.bio.Marihi;
import com.dorlalin.bio.PreviewActivity;
import com.dorlalin.bio.R;
import com.dorlalin.bio.ReviewActivity;
import com.dorlalin.bio.chat_single_user.MessagesActivitySingleUser;
import com.dorlalin.bio.model.Notification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> implements Filterable {

    Context context;
    /**
     * This is the list currently displayed. publishResults replaces it, and getItemCount and
     * binding read from it.
     */
    List<Notification> notificationList;
    /**
     * Holds the unfiltered source. Filtering always searches this list, so clearing the query
     * restores every notification.
     */
    private List<Notification> notifications;
    private FirebaseUser firebaseUser;

    public NotificationAdapter(Context context, ArrayList<Notification> notificationList, FirebaseUser firebaseUser){

        this.notificationList = notificationList;
        this.context = context;
        this.notifications = notificationList;
        this.firebaseUser = firebaseUser;

    }

    @NonNull
    @Override
    public NotificationAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated without a parent, so the row's root layout params from XML are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.notification_layout, null);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationAdapter.ViewHolder viewHolder, int position) {

        // Holders are never reused, so a viewed icon hidden for a "Read" row is not carried over
        // to an unread row. For that reason there is no branch that makes the icon visible again.
        viewHolder.setIsRecyclable(false);

        Notification notification = notificationList.get(position);

        viewHolder.notificationTitle.setText(notification.getNotificationTitle());
        viewHolder.notificationDescription.setText(notification.getNotificationMessage());

        if (notification.getNotificationStatus().equals("Read")){

            viewHolder.viewedIcon.setVisibility(View.GONE);

        }

        Date date = new Date();
        // notificationDate is parsed as epoch milliseconds, and the age is the current time minus
        // that value.
        long milliseconds = date.getTime() - Long.parseLong(notification.getNotificationDate());

        // The first unit whose count stays below its limit is the one shown. For example, 90
        // minutes gives minutes = 90, which fails the minutes check, then hours = 1, giving "1
        // hours ago". Counts are truncated, not rounded.
        if (TimeUnit.SECONDS.convert(milliseconds, TimeUnit.MILLISECONDS) < 60){
            viewHolder.notificationDate.setText(TimeUnit.SECONDS.convert(milliseconds, TimeUnit.MILLISECONDS) + " seconds ago");
        }else if (TimeUnit.MINUTES.convert(milliseconds, TimeUnit.MILLISECONDS) < 60){
            viewHolder.notificationDate.setText(TimeUnit.MINUTES.convert(milliseconds, TimeUnit.MILLISECONDS) + " minutes ago");
        }else if (TimeUnit.HOURS.convert(milliseconds, TimeUnit.MILLISECONDS) < 24){
            viewHolder.notificationDate.setText(TimeUnit.HOURS.convert(milliseconds, TimeUnit.MILLISECONDS) + " hours ago");
        }else if (TimeUnit.DAYS.convert(milliseconds, TimeUnit.MILLISECONDS) < 30){

            // This branch is only reached at 24 hours or more, so the count here is at least 1. A
            // count of exactly 1 uses the singular "day ago".
            if (TimeUnit.DAYS.convert(milliseconds, TimeUnit.MILLISECONDS) > 1){
                viewHolder.notificationDate.setText(TimeUnit.DAYS.convert(milliseconds, TimeUnit.MILLISECONDS) + " days ago");
            }else {
                viewHolder.notificationDate.setText(TimeUnit.DAYS.convert(milliseconds, TimeUnit.MILLISECONDS) + " day ago");
            }

        }else if (TimeUnit.DAYS.convert(milliseconds, TimeUnit.MILLISECONDS) >= 30 && TimeUnit.DAYS.convert(milliseconds, TimeUnit.MILLISECONDS) < 365){
            // Months are approximated as 30 days and years as 365 days, with integer division. For
            // example, 45 days shows "1 months ago" and 800 days shows "2 years ago".
            viewHolder.notificationDate.setText(TimeUnit.DAYS.convert(milliseconds, TimeUnit.MILLISECONDS)/30 + " months ago");
        }else if (TimeUnit.DAYS.convert(milliseconds, TimeUnit.MILLISECONDS) >= 365){
            viewHolder.notificationDate.setText(TimeUnit.DAYS.convert(milliseconds, TimeUnit.MILLISECONDS)/365 + " years ago");
        }else {
            viewHolder.notificationDate.setText("Moments ago");
        }

        viewHolder.itemView.setOnClickListener(view -> {

            // The notification is marked read before navigating, so the status write starts even
            // when the target matches no case below.
            setRead(notification, viewHolder);

            switch (notification.getNotificationTarget()){

                case "messages" :

                    // For message notifications, the sender id opens a one-to-one chat with that
                    // user.
                    Intent messagesIntent = new Intent(context, MessagesActivitySingleUser.class);
                    messagesIntent.putExtra("userId", notification.getNotificationSender());
                    context.startActivity(messagesIntent);

                    break;

                case "media" :

                    Intent mediaIntent = new Intent(context, PreviewActivity.class);
                    // For media notifications, the message field is reused as the media id for the
                    // preview screen.
                    mediaIntent.putExtra("mediaId", notification.getNotificationMessage());
                    context.startActivity(mediaIntent);

                    break;

                case "sold" :

                    Intent soldIntent = new Intent(context, Marihi.class);
                    context.startActivity(soldIntent);

                    break;

                case "review" :

                    Intent reviewIntent = new Intent(context, ReviewActivity.class);
                    context.startActivity(reviewIntent);

                    break;

            }

        });

    }

    private void setRead(Notification notification, ViewHolder viewHolder) {

        // Writes only the status child, leaving the rest of the notification record unchanged. The
        // viewed icon is hidden when the write completes, whether or not an error is reported.
        FirebaseDatabase.getInstance().getReference("Notifications").child(notification.getNotificationReceiver()).child(notification.getNotificationId()).child("notificationStatus").setValue("Read", new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {

                viewHolder.viewedIcon.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public int getItemCount() {
        return notificationList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        TextView notificationTitle, notificationDescription, notificationDate;
        ImageView notificationIcon, viewedIcon;

        public ViewHolder(@NonNull View itemView) {

            super(itemView);

            notificationTitle = itemView.findViewById(R.id.notificationTitle);
            notificationDescription = itemView.findViewById(R.id.notificationDescription);
            notificationDate = itemView.findViewById(R.id.notificationDate);
            notificationIcon = itemView.findViewById(R.id.notificationIcon);
            viewedIcon = itemView.findViewById(R.id.viewedIcon);

        }

    }

    /**
     * The constraint must already be lower-case, because only the title is lower-cased here. A
     * match is a substring test, so "pay" matches "Payment received".
     */
    private List<Notification> getFilteredResults(String constraint){

        List<Notification> results = new ArrayList<>();

        for (Notification notification : notifications){

            if (notification.getNotificationTitle().toLowerCase().contains(constraint)){
                results.add(notification);
            }

        }

        return results;

    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                List<Notification> filteredResults;

                // An empty query returns the full source list itself rather than a copy.
                if (constraint.length() == 0){

                    filteredResults = notifications;

                }else {

                    filteredResults = getFilteredResults(constraint.toString().toLowerCase());

                }

                FilterResults results = new FilterResults();
                results.values = filteredResults;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Swapping the displayed list and calling notifyDataSetChanged redraws every row.
                notificationList = (List<Notification>) results.values;
                notifyDataSetChanged();

            }
        };
    }

}
