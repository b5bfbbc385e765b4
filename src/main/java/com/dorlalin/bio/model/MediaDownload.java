/*
 * Holds one purchase row that Firebase maps property by property onto the getters and setters.
 * Every field is text, including price and date, so callers compare paid with "Yes" and parse
 * downloadDate and productPrice before any arithmetic.
 */
package com.dorlalin.bio.model;

/**
 * One purchase under Payments/MediaSales. paid is "Yes" once paid, downloadDate is epoch
 * milliseconds and productPrice the price, both as text; productType is "Bundle" for a bundle.
 */
public class MediaDownload {

    /**
     * A key missing from the snapshot leaves its field null, so a check written as
     * "Yes".equals(getPaid()) avoids a null dereference.
     */
    private String mediaId, buyerId, sellerId, paid, downloadDate, productPrice, productType;

    public MediaDownload() {
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public String getPaid() {
        return paid;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }

    public String getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(String downloadDate) {
        this.downloadDate = downloadDate;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }
}
