package com.dorlalin.bio.notification;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for the push endpoint. The system property "push.url", when set, replaces the
 * given address.
 */
public class Client {

    public static Retrofit getClient(String url) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("push.url", url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
