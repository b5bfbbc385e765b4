package com.dorlalin.bio.notification;

/**
 * A push message: the data payload and the receiver's device token.
 */
public class Sender {
    public Data data;
    public String to;

    public Sender(Data data, String to) {
        this.data = data;
        this.to = to;
    }
}
