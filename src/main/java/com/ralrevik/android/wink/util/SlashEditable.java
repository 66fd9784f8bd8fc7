/*
 * Editable text that keeps only the most recent insertion and falls back to the separator on any
 * deletion.
 */
package com.ralrevik.android.wink.util;

import android.text.SpannableStringBuilder;

public final class SlashEditable extends SpannableStringBuilder {

    public static CharSequence separator = "/";

    SlashEditable(final CharSequence source) {
        super(source);
    }

    @Override
    public final SpannableStringBuilder replace(final int start, final int end, final CharSequence tb, final int tbStart, final int tbEnd) {
        final SpannableStringBuilder stringbuild;
        // Example: with "/" present, typing 4 clears everything and leaves "4"; deleting that
        // leaves "/". Empty edits over an empty range pass through.
        if (tbEnd > tbStart) {
            super.replace(0, length(), "", 0, 0);
            stringbuild = super.replace(0, 0, tb, tbStart, tbEnd);
        } else if (end > start) {
            super.replace(0, length(), "", 0, 0);
            stringbuild = super.replace(0, 0, separator, 0, 1);
        } else {
            stringbuild = super.replace(start, end, tb, tbStart, tbEnd);
        }
        return stringbuild;
    }
}
