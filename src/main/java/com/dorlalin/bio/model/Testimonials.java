package com.dorlalin.bio.model;

/**
 * One seller shown in the testimonials list.
 */
public class Testimonials {

    private String sellerId;

    public Testimonials() {
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }
}
