/*
 * Receives upload progress as a whole percentage; ProgressRequestBody calls it on the main thread.
 */
package com.dorlalin.bio.remote.utils;

public interface UploadCallBacks {

    void onProgressUpdate(int percentage);
}
