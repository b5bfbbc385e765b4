/*
 * Plain data holder that Firebase fills through the no-argument constructor and the setters,
 * matching each snapshot key to the property of the same name. Text fields come back as stored.
 * The three counters are int, so their stored values must be whole numbers that Firebase can
 * convert.
 */
package com.dorlalin.bio.model;

/**
 * One bundle of media under BundlesList/<bundleId>, filled by Firebase from the snapshot.
 * Price and upload date are text (the date in epoch milliseconds); the counters are numbers.
 */
public class Bundle {

    /**
     * bundlePrice and bundleUploadDate are kept as text, so a caller that compares or adds them
     * must parse them first, e.g. "250" to 250.
     */
    private String bundleId, bundleName, bundleDescription, sellerId, bundleSellerName, bundlePreview,
            bundleStatus, bundleType, bundlePrice, bundleUploadDate;
    /**
     * These int counters read as 0 when the snapshot lacks the key, unlike the text fields, which
     * stay null.
     */
    private int bundleComplain, bundleViews, bundleDownloads;

    /**
     * Firebase needs this public no-argument constructor to create the object before it calls the
     * setters.
     */
    public Bundle() {
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getBundleName() {
        return bundleName;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getBundleDescription() {
        return bundleDescription;
    }

    public void setBundleDescription(String bundleDescription) {
        this.bundleDescription = bundleDescription;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public String getBundleSellerName() {
        return bundleSellerName;
    }

    public void setBundleSellerName(String bundleSellerName) {
        this.bundleSellerName = bundleSellerName;
    }

    public String getBundlePreview() {
        return bundlePreview;
    }

    public void setBundlePreview(String bundlePreview) {
        this.bundlePreview = bundlePreview;
    }

    public String getBundleStatus() {
        return bundleStatus;
    }

    public void setBundleStatus(String bundleStatus) {
        this.bundleStatus = bundleStatus;
    }

    public String getBundleType() {
        return bundleType;
    }

    public void setBundleType(String bundleType) {
        this.bundleType = bundleType;
    }

    public String getBundlePrice() {
        return bundlePrice;
    }

    public void setBundlePrice(String bundlePrice) {
        this.bundlePrice = bundlePrice;
    }

    public String getBundleUploadDate() {
        return bundleUploadDate;
    }

    public void setBundleUploadDate(String bundleUploadDate) {
        this.bundleUploadDate = bundleUploadDate;
    }

    public int getBundleComplain() {
        return bundleComplain;
    }

    public void setBundleComplain(int bundleComplain) {
        this.bundleComplain = bundleComplain;
    }

    public int getBundleViews() {
        return bundleViews;
    }

    public void setBundleViews(int bundleViews) {
        this.bundleViews = bundleViews;
    }

    public int getBundleDownloads() {
        return bundleDownloads;
    }

    public void setBundleDownloads(int bundleDownloads) {
        this.bundleDownloads = bundleDownloads;
    }
}
