// Stand-in for the M-Pesa Daraja SDK's DarajaListener: the answer to one Daraja request.
package com.androidstudy.daraja;

public interface DarajaListener<T> {

    void onResult(T result);

    void onError(String error);
}
