/*
 * Null-tolerant string checks: isEmpty covers null or "", and isBlank also covers whitespace-only
 * text after trim().
 */
package com.ralrevik.android.wink.util;

public final class StringUtils {

    public static boolean isEmpty(final String string) {
        return string == null || string.equals("");
    }

    public static boolean isBlank(final String string) {
        return (string == null || isEmpty(string.trim()));
    }

}
