/*
 * Takes a push message's payload only through its constructor and has no getters, so its private
 * fields leave the object only by reflection, as a Gson converter reads them.
 */
package com.dorlalin.bio.notification;

/**
 * The data payload of a push message.
 */
public class Data {
    private String user;
    private int icon;
    private String body;
    private String title;
    private String sent;
    private String type;

    public Data(String user, int icon, String body, String title, String sent, String type) {
        this.user = user;
        this.icon = icon;
        this.body = body;
        this.title = title;
        this.sent = sent;
        this.type = type;
    }
}
