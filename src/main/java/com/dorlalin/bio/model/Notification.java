/*
 * Holds one notification for Firebase to fill through the setters, and writes new ones through
 * sendPrivateNotification. Sending builds a map whose keys match the property names, so a record
 * written there reads back into this class with each field set. The sending method uses none of
 * the object's own fields, so it can be called on a freshly made, empty instance.
 */
package com.dorlalin.bio.model;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;
import java.util.HashMap;

/**
 * One in-app notification under Notifications/<receiver>/<notificationId>. notificationStatus is
 * "Read" once opened and notificationDate is epoch milliseconds as text.
 */
public class Notification {

    private String notificationId, notificationTitle, notificationMessage, notificationStatus,
            notificationDate, notificationTarget, notificationSender, notificationReceiver;

    public Notification() {
    }

    /**
     * Records an unread notification from user to receiver. target tells NotificationAdapter where a
     * tap leads ("messages", "media", "sold" or "review").
     */
    public void sendPrivateNotification(FirebaseUser user, String title, String message, String target, String receiver) {
        // push() makes a new unique key under the receiver on the client, so two sends do not
        // overwrite each other. The same key is stored as notificationId so that a loaded
        // notification knows its own node.
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Notifications").child(receiver).push();
        HashMap<String, Object> map = new HashMap<>();
        map.put("notificationId", reference.getKey());
        map.put("notificationTitle", title);
        map.put("notificationMessage", message);
        // Every new notification starts as "Unread".
        map.put("notificationStatus", "Unread");
        // Current epoch milliseconds as decimal text. Ordering by date means parsing to long,
        // since string comparison matches numeric order only while the lengths are equal.
        map.put("notificationDate", String.valueOf(new Date().getTime()));
        map.put("notificationTarget", target);
        // user must be non-null here. Its uid marks the sender, while receiver is the key the
        // notification is filed under.
        map.put("notificationSender", user.getUid());
        map.put("notificationReceiver", receiver);
        // setValue writes the whole map in one call, so the node never appears with only some of
        // its fields.
        reference.setValue(map);
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public String getNotificationStatus() {
        return notificationStatus;
    }

    public void setNotificationStatus(String notificationStatus) {
        this.notificationStatus = notificationStatus;
    }

    public String getNotificationDate() {
        return notificationDate;
    }

    public void setNotificationDate(String notificationDate) {
        this.notificationDate = notificationDate;
    }

    public String getNotificationTarget() {
        return notificationTarget;
    }

    public void setNotificationTarget(String notificationTarget) {
        this.notificationTarget = notificationTarget;
    }

    public String getNotificationSender() {
        return notificationSender;
    }

    public void setNotificationSender(String notificationSender) {
        this.notificationSender = notificationSender;
    }

    public String getNotificationReceiver() {
        return notificationReceiver;
    }

    public void setNotificationReceiver(String notificationReceiver) {
        this.notificationReceiver = notificationReceiver;
    }
}
