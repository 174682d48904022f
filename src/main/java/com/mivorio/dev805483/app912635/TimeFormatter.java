/*
 * Turns play positions, durations and byte counts into the strings and int values the player and
 * download screens show. Times go through format(), which clamps at zero and prints US digits.
 * Sizes go through Android's Formatter with a pattern the caller supplies, and progress bars get
 * bytes divided by 1024. All methods are static and stateless, and every alias ends in one of five
 * implementations.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts of the player and download controls: play positions ("m:ss", "h:mm:ss" from an hour on),
 * download progress with sizes ("1.2 MB"), and byte counts scaled to the int range of a
 * ProgressBar (in KiB). The screens call these under many names; each group has one
 * implementation and the other names delegate to it.
 */
public class TimeFormatter {

    /** A time in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        // Negative times count as 0, and integer division drops leftover milliseconds, so 1999 ms
        // shows as 0:01.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours are printed separately. For example, 3,725,000 ms is
        // 3725 s, which gives hours 1, minutes 62 % 60 = 2 and seconds 5, so the text is 1:02:05;
        // 65,000 ms gives 1:05.
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language, so the text is the same
            // on every device.
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** A time in seconds (a feed item's duration) as format() gives it. */
    public static String formatSeconds(int seconds) {
        // Converts to milliseconds so that durations share format()'s clamping and layout; 90 s
        // gives 1:30.
        return format(seconds * 1000);
    }

    /** A byte count in KiB, so that counts above 2 GiB still fit a ProgressBar's int range. */
    public static int toProgressValue(long bytes) {
        // Integer division truncates: 1023 bytes give 0, and 3 GiB (3,221,225,472 bytes) gives
        // 3,145,728. The bar's maximum must be scaled by the same method so that the ratio holds.
        return (int) (bytes / 1024);
    }

    /** The download progress text: a format with two %s (bytes so far, total), as sizes. */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        // The format needs at least two placeholders, or String.format throws
        // MissingFormatArgumentException; extra arguments are ignored. Each size text comes from
        // Formatter.formatFileSize, whose units follow the context's locale.
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
    }

    /** The download progress text when the total is unknown: a format with one %s. */
    public static String formatProgress(Context context, long bytes, String format) {
        // Only one argument is passed, so a format with a second %s throws here.
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    // Other names of the same formats.

    public static String formatTime(int millis) {
        // formatTime, formatMillis and formatPosition are format() under other names and take
        // milliseconds.
        return format(millis);
    }

    public static String formatMillis(int millis) {
        return format(millis);
    }

    public static String formatPosition(int millis) {
        return format(millis);
    }

    /** An episode's duration, in seconds as the feed gives it. */
    public static String formatDuration(int seconds) {
        // Goes through formatSeconds, which multiplies by 1000, so callers pass seconds, not
        // milliseconds.
        return formatSeconds(seconds);
    }
    /**
     * From here to formatBytes(long) every method is toProgressValue and returns KiB as an int,
     * not a size string.
     */
    public static int scaleBytes(long bytes) {
        return toProgressValue(bytes);
    }

    public static int scaleForProgress(long bytes) {
        return toProgressValue(bytes);
    }

    public static int toKb(long bytes) {
        return toProgressValue(bytes);
    }

    public static int toKilobytes(long bytes) {
        return toProgressValue(bytes);
    }

    public static int toProgress(long bytes) {
        return toProgressValue(bytes);
    }

    public static int toProgressUnits(long bytes) {
        return toProgressValue(bytes);
    }

    public static int toUnits(long bytes) {
        return toProgressValue(bytes);
    }

    /**
     * Shares its name with formatBytes(Context, long, String), which returns text, but this
     * overload returns the KiB int.
     */
    public static int formatBytes(long bytes) {
        return toProgressValue(bytes);
    }
    /**
     * From here to formatProgressBytes(Context, long, long, String) each method is the two-size
     * formatProgress and needs a format with two %s.
     */
    public static String formatDownloadProgress(Context context, long bytes, long total, String format) {
        return formatProgress(context, bytes, total, format);
    }

    public static String formatByteProgress(Context context, long bytes, long total, String format) {
        return formatProgress(context, bytes, total, format);
    }

    public static String formatBytesProgress(Context context, long bytes, long total, String format) {
        return formatProgress(context, bytes, total, format);
    }

    public static String formatProgressWithTotal(Context context, long bytes, long total, String format) {
        return formatProgress(context, bytes, total, format);
    }

    public static String formatProgressRatio(Context context, long bytes, long total, String format) {
        return formatProgress(context, bytes, total, format);
    }

    public static String formatProgressBytes(Context context, long bytes, long total, String format) {
        return formatProgress(context, bytes, total, format);
    }
    /**
     * From here to the end each method is the one-size formatProgress, so its format may hold only
     * one %s.
     */
    public static String formatSize(Context context, long bytes, String format) {
        return formatProgress(context, bytes, format);
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return formatProgress(context, bytes, format);
    }

    public static String formatDownloaded(Context context, long bytes, String format) {
        return formatProgress(context, bytes, format);
    }

    public static String formatByteSize(Context context, long bytes, String format) {
        return formatProgress(context, bytes, format);
    }

    public static String formatByteCount(Context context, long bytes, String format) {
        return formatProgress(context, bytes, format);
    }

    public static String formatDownloadedBytes(Context context, long bytes, String format) {
        return formatProgress(context, bytes, format);
    }

    public static String formatProgressBytes(Context context, long bytes, String format) {
        return formatProgress(context, bytes, format);
    }

    public static String formatProgressAmount(Context context, long bytes, String format) {
        return formatProgress(context, bytes, format);
    }

    public static String formatBytesWithLabel(Context context, long bytes, String format) {
        return formatProgress(context, bytes, format);
    }

    public static String formatBytesProgress(Context context, long bytes, String format) {
        return formatProgress(context, bytes, format);
    }

    public static String formatDownloadProgress(Context context, long bytes, String format) {
        return formatProgress(context, bytes, format);
    }
}
