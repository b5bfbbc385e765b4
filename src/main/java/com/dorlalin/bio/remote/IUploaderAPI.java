package com.dorlalin.bio.remote;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Uploads one file to the client's base address; the server answers the stored file name.
 */
public interface IUploaderAPI {

    @Multipart
    @POST(".")
    Call<String> uploadedFile(@Part MultipartBody.Part file);
}
