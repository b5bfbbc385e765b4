/*
 * Holds a whole-coin wallet balance as a plain int, which Firebase reads and writes through the
 * getter and setter.
 */
package com.dorlalin.bio.livematch.model;

/**
 * The coin balance under CoinWallet/<uid>.
 */
public class Wallet {

    private int coinAmount;

    public Wallet() {
    }

    public int getCoinAmount() {
        return coinAmount;
    }

    public void setCoinAmount(int coinAmount) {
        this.coinAmount = coinAmount;
    }
}
