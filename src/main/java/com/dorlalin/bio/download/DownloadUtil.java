/*
 * Downloads one file per call on its own daemon thread and saves it to disk, reporting progress
 * and the result to a DownloadListener. downloadFile starts the thread. download builds a Retrofit
 * DownloadService for the base URL, fetches the relative URL, and streams the body through
 * ProgressStream into FileUtil.writeFile. Callbacks go through post, either onto the main looper
 * or straight on the download thread. Any failure deletes the destination file and calls onFailed
 * once with a message.
 */
package com.dorlalin.bio.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Downloads one file on a background thread through DownloadService and writes it with
 * FileUtil, reporting progress in percent, then the file or an error message. A failed download
 * leaves no file behind.
 */
public final class DownloadUtil {
  private static final DownloadUtil INSTANCE = new DownloadUtil();
  private final OkHttpClient client = new OkHttpClient();

  private DownloadUtil() {
  }

  public static DownloadUtil getInstance() {
    return INSTANCE;
  }

  public void downloadFile(InputParameter param, DownloadListener listener) {
    Handler mainHandler = param.callbackOnUiThread ? new Handler(Looper.getMainLooper()) : null;
    Thread thread = new Thread(() -> download(param, listener, mainHandler), "download");
    // A daemon thread, so a running download does not on its own keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }

  private void download(InputParameter param, DownloadListener listener, Handler mainHandler) {
    File file = new File(param.destFilePath);
    String error;
    try {
      DownloadService service = new Retrofit.Builder().baseUrl(param.baseUrl).client(client).build()
          .create(DownloadService.class);
      Response<ResponseBody> response = service.downloadWithDynamicUrl(param.relativeUrl).execute();
      if (!response.isSuccessful() || response.body() == null) {
        error = "Download failed: HTTP " + response.code();
      } else {
        try (ResponseBody body = response.body()) {
          ProgressStream in = new ProgressStream(body.byteStream(), body.contentLength(), listener, mainHandler);
          boolean written = FileUtil.writeFile(param.destFilePath, in) != null;
          // FileUtil answers null on an IO error; a read error, a short file or a missing file is a failure too.
          if (written && in.readError == null && file.exists() && (in.total < 0 || in.done == in.total)) {
            post(mainHandler, () -> listener.onFinish(file));
            return;
          }
          error = "Download failed: " + (in.readError != null ? in.readError.getMessage() : "incomplete file");
        }
      }
    } catch (IOException | RuntimeException e) {
      error = "Download failed: " + e.getMessage();
    }
    // Reached on every failure path, since a success returns before here.
    file.delete();
    String message = error;
    post(mainHandler, () -> listener.onFailed(message));
  }

  private static void post(Handler mainHandler, Runnable callback) {
    if (mainHandler != null) {
      mainHandler.post(callback);
    } else {
      callback.run();
    }
  }

  /**
   * Counts the bytes read and reports each new whole percent.
   */
  private static final class ProgressStream extends FilterInputStream {
    final long total;
    final DownloadListener listener;
    final Handler mainHandler;
    long done;
    int percent = -1;
    IOException readError;

    ProgressStream(InputStream in, long total, DownloadListener listener, Handler mainHandler) {
      super(in);
      this.total = total;
      this.listener = listener;
      this.mainHandler = mainHandler;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int n;
      try {
        n = super.read(b, off, len);
      } catch (IOException e) {
        readError = e;
        throw e;
      }
      if (n > 0) {
        done += n;
        // A whole percent by integer division: 512 of 2048 bytes gives 25. An unknown or zero
        // length always reports 0, so progress is then sent once, on the first bytes.
        int now = total > 0 ? (int) (done * 100 / total) : 0;
        if (now != percent) {
          percent = now;
          // Copied into effectively final locals for the lambda, because the callback may run
          // later on the main thread while done keeps counting.
          long bytes = done;
          post(mainHandler, () -> listener.onProgress(now, bytes, total));
        }
      }
      return n;
    }
  }
}
