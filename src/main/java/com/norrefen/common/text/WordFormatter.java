/*
 * Turns underscore-separated keys into capitalised words, for example "GARAGE_DOOR" to "Garage
 * Door". It keeps a space for each empty segment, so "a__b" gives "A  B", returns null for null
 * input, and drops trailing underscores because split removes empty trailing parts.
 */
package com.norrefen.common.text;

public final class WordFormatter {
    public static String formatWords(String input) {
        if (input != null) {
            input = input.toLowerCase();
            String[] segments = input.split("_");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < segments.length; i++) {
                if (i != 0) {
                    sb.append(" ");
                }
                String seg = segments[i];
                if (seg.length() == 0) {
                    // ignore
                }
                else {
                    seg = seg.substring(0, 1).toUpperCase() + seg.substring(1);

                }
                sb.append(seg);
            }
            input = sb.toString();
        }

        return input;
    }
}
