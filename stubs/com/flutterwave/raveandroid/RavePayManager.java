// Stand-in for Flutterwave's RavePayManager: collects the payment's details and opens the pay screen for a result.
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;

/**
 * This stub's pay screen reads only the txRef extra, so every other setter here changes nothing in
 * the result.
 */
public class RavePayManager {
    private final Activity activity;
    private final Intent intent;

    public RavePayManager(Activity activity) {
        this.activity = activity;
        intent = new Intent(activity, RavePayActivity.class);
    }

    public RavePayManager setAmount(double amount) {
        intent.putExtra("amount", amount);
        return this;
    }

    public RavePayManager setEmail(String email) {
        intent.putExtra("email", email);
        return this;
    }

    public RavePayManager setfName(String fName) {
        intent.putExtra("fName", fName);
        return this;
    }

    public RavePayManager setlName(String lName) {
        intent.putExtra("lName", lName);
        return this;
    }

    public RavePayManager setCountry(String country) {
        intent.putExtra("country", country);
        return this;
    }

    public RavePayManager setCurrency(String currency) {
        intent.putExtra("currency", currency);
        return this;
    }

    public RavePayManager setNarration(String narration) {
        intent.putExtra("narration", narration);
        return this;
    }

    public RavePayManager setPublicKey(String publicKey) {
        intent.putExtra("publicKey", publicKey);
        return this;
    }

    public RavePayManager setEncryptionKey(String encryptionKey) {
        intent.putExtra("encryptionKey", encryptionKey);
        return this;
    }

    public RavePayManager setTxRef(String txRef) {
        intent.putExtra("txRef", txRef);
        return this;
    }

    public RavePayManager acceptMpesaPayments(boolean accept) {
        intent.putExtra("acceptMpesaPayments", accept);
        return this;
    }

    public RavePayManager acceptCardPayments(boolean accept) {
        intent.putExtra("acceptCardPayments", accept);
        return this;
    }

    public RavePayManager acceptUkPayments(boolean accept) {
        intent.putExtra("acceptUkPayments", accept);
        return this;
    }

    public RavePayManager acceptAccountPayments(boolean accept) {
        intent.putExtra("acceptAccountPayments", accept);
        return this;
    }

    public RavePayManager onStagingEnv(boolean staging) {
        intent.putExtra("staging", staging);
        return this;
    }

    public RavePayManager showStagingLabel(boolean show) {
        intent.putExtra("showStagingLabel", show);
        return this;
    }

    public RavePayManager withTheme(int theme) {
        intent.putExtra("theme", theme);
        return this;
    }

    /** Opens the pay screen; its result comes back under RaveConstants.RAVE_REQUEST_CODE. */
    public void initialize() {
        activity.startActivityForResult(intent, RaveConstants.RAVE_REQUEST_CODE);
    }
}
