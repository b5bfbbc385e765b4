package com.dorlalin.bio.model;

/**
 * One item in Cart/<uid>/<itemId>. mediaAmount is the price as text; itemType is "Single" or "Bundle".
 */
public class Cart {

    private String mediaId, mediaAmount, itemType;

    public Cart() {
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getMediaAmount() {
        return mediaAmount;
    }

    public void setMediaAmount(String mediaAmount) {
        this.mediaAmount = mediaAmount;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
