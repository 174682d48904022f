/*
 * Sorts the URIs a web screen is asked to open by scheme (app, web, local file, tel) and turns
 * them into strings for display. Every extra name returns exactly what the method it calls
 * returns.
 */
package com.mivorio.dev805483.app912635;

import android.net.Uri;

/**
 * Tests and display forms for the links a web screen is asked to open.
 */
public class UriChecks {
    /**
     * The longest text formatForDisplay returns unchanged; a longer text is cut to this length,
     * ellipsis included.
     */
    private static final int MAX_DISPLAY_LENGTH = 60;

    /** True for the app's own links (mivorio:), which open a screen of the app. */
    public static boolean isAppLink(Uri uri) {
        // The null check makes a null URI false. The scheme match ignores case, so MIVORIO:x
        // counts too.
        return uri != null && "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isMivorioUri(Uri uri) {
        return isAppLink(uri);
    }

    public static boolean isAppUri(Uri uri) {
        return isAppLink(uri);
    }

    /** True for addresses on the web (http and https). */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** True for pages inside the app (file:, which includes file:///android_asset/). */
    public static boolean isLocal(Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * True only for file: URIs, so http and https addresses give false here.
     */
    public static boolean shouldLoadInWebView(Uri uri) {
        return isLocal(uri);
    }

    /** The URI as a person reads it: percent escapes decoded. */
    public static String describe(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String getDisplayUrl(Uri uri) {
        return describe(uri);
    }

    public static String toDisplayString(Uri uri) {
        return describe(uri);
    }

    public static String displayName(Uri uri) {
        return describe(uri);
    }

    /** Shortens a long address for a toast: its start and an ellipsis. */
    public static String formatForDisplay(String text) {
        // Null, and any text of 60 characters or fewer, comes back as it is.
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // Keeps 59 characters and adds one ellipsis, so a 100-character address becomes exactly 60
        // characters.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** tel://123 and tel:123 both become tel:123, the form a dialer takes. */
    public static Uri normalize(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.parse("tel:" + number);
    }

    public static Uri getTelUri(Uri uri) {
        return normalize(uri);
    }

    public static Uri normalizeTelUri(Uri uri) {
        return normalize(uri);
    }
}
