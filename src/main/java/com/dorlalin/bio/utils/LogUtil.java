package com.dorlalin.bio.utils;

import android.util.Log;

/**
 * Writes the app's informational log lines.
 */
public final class LogUtil {
    private LogUtil() {
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }
}
