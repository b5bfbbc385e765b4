/*
 * Checks the record that Notification.sendPrivateNotification writes for a signed-in sender.
 * Exactly one child appears under Notifications/<receiver>. Read back as a Notification, it
 * carries its own key as id, the receiver, the sender's uid, the target, a status other than Read
 * and a positive numeric date. Both the sign-in and the read complete by idling the main looper.
 */
package com.dorlalin.bio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.firebase.StubData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void privateNotificationIsAnUnreadRecordThatCanBeMarkedRead() {
        StubData.reset();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("brian@example.com", "brian123");
        // Idling lets the sign-in finish before getCurrentUser is read.
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseUser sender = FirebaseAuth.getInstance().getCurrentUser();

        // Arguments are the sender, a message prefix, the body, the target and the receiver's uid.
        new Notification().sendPrivateNotification(sender, "Message received from Brian: ", "Hello", "messages", "receiver-uid");
        List<DataSnapshot> records = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("Notifications").child("receiver-uid")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot child : snapshot.getChildren()) records.add(child);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, records.size());
        Notification notification = records.get(0).getValue(Notification.class);
        // NotificationAdapter marks it read at Notifications/<receiver>/<notificationId>.
        assertEquals(records.get(0).getKey(), notification.getNotificationId());
        assertEquals("receiver-uid", notification.getNotificationReceiver());
        assertEquals(sender.getUid(), notification.getNotificationSender());
        assertEquals("messages", notification.getNotificationTarget());
        assertNotEquals("Read", notification.getNotificationStatus());
        // The date is stored as text; parseLong throws if it is not a whole number.
        assertTrue(Long.parseLong(notification.getNotificationDate()) > 0);
    }
}
