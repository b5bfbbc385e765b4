// Stand-in for the M-Pesa Daraja SDK's AccessToken: the token a Daraja session signs its requests with.
package com.androidstudy.daraja.model;

public class AccessToken {
    private final String access_token;

    public AccessToken(String access_token) {
        this.access_token = access_token;
    }

    public String getAccess_token() {
        return access_token;
    }
}
