// Stand-in for the M-Pesa Daraja SDK's LNMExpress: one Lipa Na M-Pesa (STK push) payment request.
package com.androidstudy.daraja.model;

import com.androidstudy.daraja.util.TransactionType;

public class LNMExpress {
    public final String BusinessShortCode;
    public final String PassKey;
    public final TransactionType TransactionType;
    public final String Amount;
    public final String PartyA;
    public final String PartyB;
    public final String PhoneNumber;
    public final String CallBackURL;
    public final String AccountReference;
    public final String TransactionDesc;

    public LNMExpress(String businessShortCode, String passKey, TransactionType transactionType, String amount,
                      String partyA, String partyB, String phoneNumber, String callBackURL,
                      String accountReference, String transactionDesc) {
        BusinessShortCode = businessShortCode;
        PassKey = passKey;
        TransactionType = transactionType;
        Amount = amount;
        PartyA = partyA;
        PartyB = partyB;
        PhoneNumber = phoneNumber;
        CallBackURL = callBackURL;
        AccountReference = accountReference;
        TransactionDesc = transactionDesc;
    }
}
