/*
 * Lists the signed-in user's notifications from the realtime database, newest first. onCreate sets
 * up a vertical RecyclerView, captures the current user and calls loadNotifications. That method
 * attaches a listener on the user's node, ordered by notificationDate. Each time the data changes,
 * the list is rebuilt and a new NotificationAdapter is attached.
 */
package com.dorlalin.bio;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.NotificationAdapter;
import com.dorlalin.bio.model.Notification;

import java.util.ArrayList;
import java.util.Collections;

public class NotificationsActivity extends AppCompatActivity {

    RecyclerView notificationRecycler;
    ArrayList<Notification> notificationArrayList;
    NotificationAdapter notificationAdapter;
    FirebaseUser user;
    ValueEventListener notificationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        notificationRecycler=findViewById(R.id.recyclerNotification);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        notificationRecycler.setHasFixedSize(true);
        notificationRecycler.setLayoutManager(layoutManager);
        // Read once here; loadNotifications uses this user's uid as the child key under
        // Notifications.
        user= FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            startActivity(new Intent(this, ActivityLogin.class));
            finish();
            return;
        }
        loadNotifications();

        setTitle("ElimuCup Notifications");
    }

    private void loadNotifications() {

        notificationArrayList= new ArrayList<>();

        // addValueEventListener keeps firing on every later change until onDestroy removes it, not
        // just once, so the callback must rebuild the list from scratch each time.
        notificationListener = FirebaseDatabase.getInstance().getReference("Notifications")
                .child(user.getUid()).orderByChild("notificationDate")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // Cleared first because each snapshot holds the whole node; without this,
                        // every update would append duplicates.
                        notificationArrayList.clear();
                        // When the node is empty or absent, no adapter is set or notified.
                        if(snapshot.exists()){
                            // Children arrive in ascending notificationDate order, e.g. 100, 200,
                            // 300; the reverse below turns that into 300, 200, 100.
                            for(DataSnapshot notificationSnapshot : snapshot.getChildren()){
                                Notification notification = notificationSnapshot.getValue(Notification.class);

                                notificationArrayList.add(notification);
                            }
                            // Newest first
                            Collections.reverse(notificationArrayList);
                            notificationAdapter= new NotificationAdapter(NotificationsActivity.this, notificationArrayList, user);
                            notificationRecycler.setAdapter(notificationAdapter);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (notificationListener != null) {
            FirebaseDatabase.getInstance().getReference("Notifications").child(user.getUid())
                    .orderByChild("notificationDate").removeEventListener(notificationListener);
        }
    }
}
