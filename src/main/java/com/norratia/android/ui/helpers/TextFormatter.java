/*
 * Turns durations, timestamps, counts and server status codes into display strings. Durations and
 * counts are formatted in place with String.format, while relative times and status messages take
 * their text from MediaUtils string resources. formatRelativeTime and formatAgeShort bucket the
 * time elapsed since a millisecond timestamp in the same way. They differ only in how the chosen
 * resource is filled: one uses plural-aware quantity strings and the other a plain format string.
 */
package com.norratia.android.ui.helpers;

import android.annotation.SuppressLint;

import app.media.util.MediaUtils;

import com.norratia.android.server.model.sdk.StatusModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TextFormatter {
    /**
     * Messages are read once, when the class is first used. Statuses not listed here map to
     * nothing.
     */
    private static final Map<StatusModel, String> statusMessages = Collections.unmodifiableMap(new HashMap<StatusModel, String>() {
        {
            // Double-brace initialisation fills an anonymous HashMap, and the unmodifiable wrapper
            // makes any later put throw UnsupportedOperationException.
            put(StatusModel.INVALID_CODE_EMAIL_LONG, MediaUtils.getStringResource("norratiaEmailMaxCharacters"));
            put(StatusModel.INVALID_CODE_EMAIL_TAKEN, MediaUtils.getStringResource("norratiaEmailInUse"));
            put(StatusModel.INVALID_CODE_EMAIL_INVALID, MediaUtils.getStringResource("norratiaEmailInvalid"));
            put(StatusModel.INVALID_CODE_PASSWORD_SHORT, MediaUtils.getStringResource("norratiaPasswordMinCharacters"));
            put(StatusModel.INVALID_CODE_PASSWORD_LONG, MediaUtils.getStringResource("norratiaPasswordMaxCharacters"));
            put(StatusModel.INVALID_CODE_PASSWORD_INVALID, MediaUtils.getStringResource("norratiaInvalidPassword"));
            put(StatusModel.INVALID_CODE_USERNAME_SHORT, MediaUtils.getStringResource("norratiaUsernameMinCharacters"));
            put(StatusModel.INVALID_CODE_USERNAME_LONG, MediaUtils.getStringResource("norratiaUsernameMaxCharacters"));
            put(StatusModel.INVALID_CODE_USERNAME_INALID_CHARS, MediaUtils.getStringResource("norratiaUsernameIllegalCharacters"));
            put(StatusModel.INVALID_CODE_USERNAME_TAKEN, MediaUtils.getStringResource("norratiaUsernameInUse"));
            put(StatusModel.ERROR_CODE_INVALID_CREDENTIALS, MediaUtils.getStringResource("norratiaInvalidUsernameOrPassword"));
        }
    });

    @SuppressLint({"DefaultLocale"})
    public static String formatDuration(double seconds) {
        // The cast truncates any fractional part, so 59.9 seconds shows as 0:59.
        int s = (int) seconds;
        int m = s / 60;
        int h = m / 60;
        // Example: 3725 seconds gives h=1, m=62, s=3725, printed as 1:02:05. 125 seconds gives
        // 2:05, and 45 gives 0:45. Hours never wrap into days, so 90000 seconds gives 25:00:00.
        if (h > 0) {
            return String.format("%d:%02d:%02d", Integer.valueOf(h), Integer.valueOf(m % 60), Integer.valueOf(s % 60));
        } else if (m > 0) {
            // Here h is zero, so m % 60 equals m and the minutes carry no padding.
            return String.format("%d:%02d", Integer.valueOf(m % 60), Integer.valueOf(s % 60));
        } else {
            return String.format("0:%02d", Integer.valueOf(s % 60));
        }
    }

    /**
     * Picks the largest nonzero unit, with a month as 30 days and a year as 12 months (360 days).
     * Example: 90000 ms ago gives 1 minute. A time now or in the future gives "just now".
     */
    public static String formatRelativeTime(long time) {
        long amount;
        String resourceKey;
        String timeString = MediaUtils.getStringResource("norratiaJustNow");
        // The time is compared with System.currentTimeMillis, so it must be epoch milliseconds.
        long delta = System.currentTimeMillis() - time;
        // A delta of zero or less skips the block and returns the just-now text fetched above. A
        // positive delta under 1000 ms has every unit at zero and returns just-now from the final
        // else branch.
        if (delta > 0) {
            long seconds = delta / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            long months = days / 30;
            long years = months / 12;
            // Only the largest unit is used. Example: 40 days ago gives days=40, so months=1 and
            // years=0, and the result is 1 month with the spare 10 days dropped.
            if (years > 0) {
                amount = years;
                resourceKey = "norratiaUploadTimeYears";
            } else if (months > 0) {
                amount = months;
                resourceKey = "norratiaUploadTimeMonths";
            } else if (days > 0) {
                amount = days;
                resourceKey = "norratiaUploadTimeDays";
            } else if (hours > 0) {
                amount = hours;
                resourceKey = "norratiaUploadTimeHours";
            } else if (minutes > 0) {
                amount = minutes;
                resourceKey = "norratiaUploadTimeMinutes";
            } else if (seconds > 0) {
                amount = seconds;
                resourceKey = "norratiaUploadTimeSeconds";
            } else {
                return MediaUtils.getStringResource("norratiaJustNow");
            }
            // The amount selects the plural form and also fills the format argument.
            timeString = MediaUtils.getQuantityString(resourceKey, (int) amount, amount);
        }
        return timeString;
    }

    /**
     * Returns null for a status, or null model, that has no entry.
     */
    public static String getStatusMessage(StatusModel model) {
        return statusMessages.get(model);
    }

    /**
     * Same buckets as formatRelativeTime, but it uses a plain format string with no plural
     * handling.
     */
    public static String formatAgeShort(long time) {
        long amount;
        String resourceKey;
        String timeString = MediaUtils.getStringResource("norratiaJustNow");
        long delta = System.currentTimeMillis() - time;
        if (delta > 0) {
            long seconds = delta / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;
            long months = days / 30;
            long years = months / 12;
            if (years > 0) {
                amount = years;
                resourceKey = "norratiaAgeYearsShort";
            } else if (months > 0) {
                amount = months;
                resourceKey = "norratiaAgeMonthsShort";
            } else if (days > 0) {
                amount = days;
                resourceKey = "norratiaAgeDaysShort";
            } else if (hours > 0) {
                amount = hours;
                resourceKey = "norratiaAgeHoursShort";
            } else if (minutes > 0) {
                amount = minutes;
                resourceKey = "norratiaAgeMinutesShort";
            } else if (seconds > 0) {
                amount = seconds;
                resourceKey = "norratiaAgeSecondsShort";
            } else {
                return MediaUtils.getStringResource("norratiaJustNow");
            }
            // The amount is boxed as a Long, so each short resource must take an integral argument
            // such as %d. Singular and plural share one string.
            timeString = String.format(MediaUtils.getStringResource(resourceKey), new Object[]{Long.valueOf(amount)});
        }
        return timeString;
    }

    /**
     * String.format uses the default locale, so the decimal separator in "1.5K" can be a comma on
     * some devices.
     */
    @SuppressLint({"DefaultLocale"})
    public static String formatCount(long count) {
        String countString = Long.toString(count);
        // Both thresholds are strict. Exactly 1000 prints as "1000", and exactly 1000000 falls to
        // the K branch as "1000.0K". Examples: 1500 gives "1.5K", 2345678 gives "2.3M", and
        // negative counts print unchanged.
        if (count > 1000000) {
            return String.format("%.1fM", new Object[]{Double.valueOf(((double) count) / 1000000.0d)});
        } else if (count > 1000) {
            return String.format("%.1fK", new Object[]{Double.valueOf(((double) count) / 1000.0d)});
        } else {
            return countString;
        }
    }
}
