package com.dorlalin.bio.mbia_nguru;

/**
 * The payment record of one product bought on one device; paid is "Yes" once paid.
 */
public class Buyer {

    private String paid;

    public Buyer() {
    }

    public String getPaid() {
        return paid;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }
}
