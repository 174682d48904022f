/*
 * Rewrites a link for an outside app according to the kind of address that app takes. convert
 * rebuilds the scheme plus the scheme-specific part in one of three ways, or returns the URI
 * untouched. toViewUri only checks for a scheme and lowercases it. The remaining static methods
 * pass straight through to these two.
 */
package com.mivorio.dev805483.app912635;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a link taken from a web page into the URI handed to another app.
 */
public class UriConverter {

    /**
     * The second argument tells what kind of address the receiving app takes; the web screens pass
     * 5432 for tel, sms/smsto and market, 5418 for mailto and geo, 5383 for vnd.youtube. Any other
     * value leaves the URI as it is. For the three kinds the fragment is dropped.
     */
    public static Uri convert(Uri uri, int kind) {
        String scheme = uri.getScheme();
        switch (kind) {
            // The escapes are kept because a decoded '#' would start a fragment when the string is
            // parsed again, which would cut the number short.
            case 5432: {
                // A number or an id: passed on decoded, but an escaped '#' or '&' stays escaped
                // (tel:+1%20555 -> tel:+1 555).
                return Uri.parse(scheme + ":" + decodeKeepingHashAndAmpersand(uri.getEncodedSchemeSpecificPart()));
            }
            case 5418: {
                // An address with a query (subject=, q=): the query keeps its escapes so an
                // encoded '&' or '=' inside a value stays part of that value.
                return Uri.parse(scheme + ":" + uri.getEncodedSchemeSpecificPart());
            }
            case 5383: {
                // A video: its id alone (vnd.youtube://ID?x=y -> vnd.youtube:ID).
                String id = uri.getSchemeSpecificPart();
                while (id.startsWith("/")) {
                    id = id.substring(1);
                }
                int query = id.indexOf('?');
                if (query >= 0) {
                    id = id.substring(0, query);
                }
                return Uri.parse(scheme + ":" + id);
            }
            default:
                // Returns the same instance, with its fragment still in place.
                return uri;
        }
    }

    private static final Pattern ESCAPED_HASH_OR_AMPERSAND = Pattern.compile("%(23|26)", Pattern.CASE_INSENSITIVE);

    /**
     * Decodes the text between the escapes and appends each matched %23 or %26 as it is. Trace:
     * a%20b%23c decodes a%20b to "a b", copies %23, then decodes c, giving "a b%23c". The text is
     * cut only at these single-byte escapes, so a multi-byte sequence is never split. An empty
     * input gives an empty string.
     */
    private static String decodeKeepingHashAndAmpersand(String encoded) {
        Matcher m = ESCAPED_HASH_OR_AMPERSAND.matcher(encoded);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            out.append(Uri.decode(encoded.substring(last, m.start()))).append(m.group());
            last = m.end();
        }
        out.append(Uri.decode(encoded.substring(last)));
        return out.toString();
    }

    /**
     * Gives the same result as convert for every kind.
     */
    public static Uri encode(Uri uri, int kind) {
        return convert(uri, kind);
    }

    public static Uri rewrite(Uri uri, int kind) {
        return convert(uri, kind);
    }

    /**
     * The URI an outside app (a browser) is asked to view: the scheme in lower case. A URI without
     * a scheme cannot be opened outside and throws IllegalArgumentException.
     */
    public static Uri toViewUri(Uri uri) {
        // The check runs before normalizeScheme, which only lowercases the scheme.
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri.normalizeScheme();
    }

    public static Uri toExternalUri(Uri uri) {
        return toViewUri(uri);
    }

    public static Uri fixUri(Uri uri) {
        return toViewUri(uri);
    }

    public static Uri convertForExternal(Uri uri) {
        return toViewUri(uri);
    }
}
