package com.dorlalin.bio.model;

/**
 * One pick slot while a bundle is built: bundleId stays null until its media is picked. itemId
 * keys the item under BundleItem.
 */
public class TemporaryBundle {

    private String bundleId, mediaId, itemId;

    public TemporaryBundle() {
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
