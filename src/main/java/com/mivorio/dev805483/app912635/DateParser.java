/*
 * Tries each pattern in turn with a fresh strict US-locale parser and takes the first one that
 * reads the whole trimmed text; if none matches, the result is null.
 */
package com.mivorio.dev805483.app912635;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication date of a feed item: RFC 822 dates as feeds write them
 * ("Tue, 10 Jun 2003 04:00:00 GMT", with or without the day name and seconds) and ISO 8601
 * dates ("2003-06-10T04:00:00Z"). Gives null for text it cannot read, so callers show the raw text.
 */
public class DateParser {
    /**
     * The order decides which pattern wins. Each RFC 822 form has a numeric-offset Z variant and a
     * zone-name zzz variant, and the zoneless ISO forms read in the device's default time zone.
     */
    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm Z",
            "EEE, dd MMM yyyy HH:mm zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(s, position);
            // The whole text must be consumed: "2003-06-10 04:00" stops at index 10 of 16 under
            // "yyyy-MM-dd", so it is rejected and the result is null.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
