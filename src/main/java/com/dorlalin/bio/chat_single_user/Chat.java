/*
 * Holds one chat message: who sent it, who receives it and its text. The empty constructor and
 * setters give it the shape that Firebase data mapping needs to build it from a snapshot.
 */
package com.dorlalin.bio.chat_single_user;

/**
 * One message under ChatsSingle.
 */
public class Chat {

    private String sender, receiver, message;

    public Chat() {
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
