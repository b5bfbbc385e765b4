package com.dorlalin.bio.download;

/**
 * What DownloadUtil fetches: relativeUrl under baseUrl (which ends in "/"), saved to destFilePath.
 * With callbackOnUiThread the listener is called on the main thread.
 */
public final class InputParameter {
  final String baseUrl;
  final String relativeUrl;
  final String destFilePath;
  final boolean callbackOnUiThread;

  private InputParameter(Builder builder) {
    baseUrl = builder.baseUrl;
    relativeUrl = builder.relativeUrl;
    destFilePath = builder.destFilePath;
    callbackOnUiThread = builder.callbackOnUiThread;
  }

  public static class Builder {
    private final String baseUrl;
    private final String relativeUrl;
    private final String destFilePath;
    private boolean callbackOnUiThread;

    public Builder(String baseUrl, String relativeUrl, String destFilePath) {
      this.baseUrl = baseUrl;
      this.relativeUrl = relativeUrl;
      this.destFilePath = destFilePath;
    }

    public Builder setCallbackOnUiThread(boolean callbackOnUiThread) {
      this.callbackOnUiThread = callbackOnUiThread;
      return this;
    }

    public InputParameter build() {
      return new InputParameter(this);
    }
  }
}
