/*
 * Formats the current local time as a fourteen-digit text stamp. The English locale keeps the
 * digits ASCII whatever the device language.
 */
package com.dorlalin.bio.mbia;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * The M-Pesa timestamp of now, yyyyMMddHHmmss.
     */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
    }
}
