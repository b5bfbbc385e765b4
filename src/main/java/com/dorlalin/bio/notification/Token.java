package com.dorlalin.bio.notification;

/**
 * A device's push token, stored under Tokens/&lt;uid&gt;.
 */
public class Token {
    private String token;

    public Token() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
