/*
 * Streams a file as the JPEG body of a request, copying it in 2048-byte chunks. After each chunk
 * it posts the percentage sent so far to the main thread, where UploadCallBacks receives it.
 */
package com.dorlalin.bio.remote.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A JPEG file body that reports, on the main thread, the percentage sent so far.
 */
public class ProgressRequestBody extends RequestBody {
    private static final int BUFFER_SIZE = 2048;
    private final File mFile;
    private final UploadCallBacks mListener;

    public ProgressRequestBody(File file, UploadCallBacks listener) {
        mFile = file;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("image/jpeg");
    }

    @Override
    public long contentLength() {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // total is the file's length. For an empty file the loop never runs, so no division
        // happens and no progress is posted.
        long total = mFile.length();
        long uploaded = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        Handler handler = new Handler(Looper.getMainLooper());
        try (FileInputStream in = new FileInputStream(mFile)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                // The product is computed as a long before the cast, so large files do not
                // overflow. For a 5000-byte file the posts are 40, 81 and 100.
                int percentage = (int) (100 * uploaded / total);
                handler.post(() -> mListener.onProgressUpdate(percentage));
            }
        }
    }
}
