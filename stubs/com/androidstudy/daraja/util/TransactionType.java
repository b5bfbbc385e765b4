// Stand-in for the M-Pesa Daraja SDK's TransactionType: the kind of an STK-push payment.
package com.androidstudy.daraja.util;

public enum TransactionType {
    CustomerPayBillOnline, CustomerBuyGoodsOnline
}
