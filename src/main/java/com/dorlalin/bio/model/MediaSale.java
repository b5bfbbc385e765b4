/*
 * Holds one media item that Firebase fills through the no-argument constructor and the matching
 * setters. The four counter setters take Object, so a stored number, which the database hands back
 * as a Long or a Double, is accepted and turned into text by asText. The other fifteen setters
 * take String. Every getter returns String, so callers parse the counters before comparing or
 * adding them.
 */
package com.dorlalin.bio.model;

/**
 * One media item under Media/MediaList/<mediaId>, filled by Firebase from the snapshot.
 * Every property is held as text. The counters (mediaComplain, mediaViews, mediaRating and
 * mediaDownloads) are written as numbers; their setters take a number or text and keep the text.
 */
public class MediaSale {

    /**
     * All nineteen fields are String, including mediaPrice and mediaUploadDate, so ordering by
     * price or date needs parsing first.
     */
    private String mediaId, mediaName, mediaDescription, mediaCategory, mediaType, mediaStatus, sellerId,
            mediaSellerName, mediaPrice, mediaPreview, mediaUploadDate, mediaCountry, mediaUri, mediaBaseUri,
            mediaUriName, mediaComplain, mediaViews, mediaRating, mediaDownloads;

    public MediaSale() {
    }

    /**
     * Keeps null as null, so a missing counter stays null rather than becoming the text "null".
     * Any other value becomes its String.valueOf text, e.g. Long 12 becomes "12" and Double 4.5
     * becomes "4.5".
     */
    private static String asText(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    public String getMediaDescription() {
        return mediaDescription;
    }

    public void setMediaDescription(String mediaDescription) {
        this.mediaDescription = mediaDescription;
    }

    public String getMediaCategory() {
        return mediaCategory;
    }

    public void setMediaCategory(String mediaCategory) {
        this.mediaCategory = mediaCategory;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaStatus() {
        return mediaStatus;
    }

    public void setMediaStatus(String mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public String getMediaSellerName() {
        return mediaSellerName;
    }

    public void setMediaSellerName(String mediaSellerName) {
        this.mediaSellerName = mediaSellerName;
    }

    public String getMediaPrice() {
        return mediaPrice;
    }

    public void setMediaPrice(String mediaPrice) {
        this.mediaPrice = mediaPrice;
    }

    public String getMediaPreview() {
        return mediaPreview;
    }

    public void setMediaPreview(String mediaPreview) {
        this.mediaPreview = mediaPreview;
    }

    public String getMediaUploadDate() {
        return mediaUploadDate;
    }

    public void setMediaUploadDate(String mediaUploadDate) {
        this.mediaUploadDate = mediaUploadDate;
    }

    public String getMediaCountry() {
        return mediaCountry;
    }

    public void setMediaCountry(String mediaCountry) {
        this.mediaCountry = mediaCountry;
    }

    public String getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(String mediaUri) {
        this.mediaUri = mediaUri;
    }

    public String getMediaBaseUri() {
        return mediaBaseUri;
    }

    public void setMediaBaseUri(String mediaBaseUri) {
        this.mediaBaseUri = mediaBaseUri;
    }

    public String getMediaUriName() {
        return mediaUriName;
    }

    public void setMediaUriName(String mediaUriName) {
        this.mediaUriName = mediaUriName;
    }

    public String getMediaComplain() {
        return mediaComplain;
    }

    /**
     * Accepts the text "3" and the number 3 alike; both end up stored as "3".
     */
    public void setMediaComplain(Object mediaComplain) {
        this.mediaComplain = asText(mediaComplain);
    }

    public String getMediaViews() {
        return mediaViews;
    }

    public void setMediaViews(Object mediaViews) {
        this.mediaViews = asText(mediaViews);
    }

    public String getMediaRating() {
        return mediaRating;
    }

    /**
     * A rating stored as a decimal arrives as a Double, so its text can carry a decimal point,
     * e.g. "4.5". A whole rating such as 4 arrives as a Long and reads "4".
     */
    public void setMediaRating(Object mediaRating) {
        this.mediaRating = asText(mediaRating);
    }

    public String getMediaDownloads() {
        return mediaDownloads;
    }

    public void setMediaDownloads(Object mediaDownloads) {
        this.mediaDownloads = asText(mediaDownloads);
    }
}
