/*
 * A Retrofit call that sends a GET to any URL given at call time and streams the body.
 */
package com.dorlalin.bio.download;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadService {
  /**
   * 下载文件
   */
  @Streaming
  @GET
  Call<ResponseBody> downloadWithDynamicUrl(@Url String path);
}
