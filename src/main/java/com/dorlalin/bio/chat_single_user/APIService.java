/*
 * Retrofit call that posts a Sender as a JSON body to fcm/send, relative to the building
 * Retrofit's base URL, and answers with MyResponse.
 */
package com.dorlalin.bio.chat_single_user;

import com.dorlalin.bio.notification.MyResponse;
import com.dorlalin.bio.notification.Sender;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface APIService {

    @Headers({"Content-Type:application/json"})
    @POST("fcm/send")
    Call<MyResponse> sendNotification(@Body Sender body);
}
