package com.dorlalin.bio.livematch.model;

/**
 * One spin logged under MatchPlayed; the amounts are whole coins as text.
 */
public class PlayedMatch {

    private String amountWon, amountLost;

    public PlayedMatch() {
    }

    public String getAmountWon() {
        return amountWon;
    }

    public void setAmountWon(String amountWon) {
        this.amountWon = amountWon;
    }

    public String getAmountLost() {
        return amountLost;
    }

    public void setAmountLost(String amountLost) {
        this.amountLost = amountLost;
    }
}
