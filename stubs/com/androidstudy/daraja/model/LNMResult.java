// Stand-in for the M-Pesa Daraja SDK's LNMResult: M-Pesa's answer to an accepted or refused STK push.
package com.androidstudy.daraja.model;

public class LNMResult {
    public final String MerchantRequestID;
    public final String CheckoutRequestID;
    public final String ResponseCode;
    public final String ResponseDescription;
    public final String CustomerMessage;

    public LNMResult(String merchantRequestID, String checkoutRequestID, String responseCode,
                     String responseDescription, String customerMessage) {
        MerchantRequestID = merchantRequestID;
        CheckoutRequestID = checkoutRequestID;
        ResponseCode = responseCode;
        ResponseDescription = responseDescription;
        CustomerMessage = customerMessage;
    }
}
