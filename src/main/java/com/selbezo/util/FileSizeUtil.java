package com.selbezo.util;

import android.content.Context;
import android.text.format.Formatter;

/** Sizes for people to read ("1.5 MB") and rough queue positions. */
public class FileSizeUtil {

    /** A size in bytes, given as a number or its text ("2048" gives "2.00 KB"); "" when not a number. */
    public static String formatFileSize(Context context, Long bytes) {
        return bytes == null ? "" : Formatter.formatFileSize(context, bytes);
    }

    public static String formatFileSizeText(Context context, String bytes) {
        return formatFileSize(context, StringUtils.toLongSafe(bytes, null));
    }

    public static String formatSize(Context context, String bytes) {
        return formatFileSizeText(context, bytes);
    }

    /** A queue position rounded up to the next ten (1..10 give 10, 11 gives 20; 0 stays 0). */
    public static int roundUpBucket(int position) {
        return (position + 9) / 10 * 10;
    }
}
