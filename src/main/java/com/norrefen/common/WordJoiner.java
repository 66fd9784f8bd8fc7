/*
 * Formats short lists of words into readable English. pickString selects one of two string
 * resources by a flag, and joinWords drops null or empty entries, then joins the rest with "and"
 * or with commas plus a final ", and".
 */
package com.norrefen.common;

import android.content.Context;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.util.List;

public final class WordJoiner {
    /**
     * Resolves only the chosen resource id through the context; the other id is never looked up.
     */
    public static String pickString(Context context, boolean condition, int valueIfTrue, int valueIfFalse) {
        if (condition) {
            return context.getString(valueIfTrue);
        }

        return context.getString(valueIfFalse);
    }

    private static Joiner commaJoiner = Joiner.on(", ");
    private static Joiner andJoiner = Joiner.on(" and ");
    private static Joiner commaAndJoiner = Joiner.on(", and ");

    /**
     * For example, ["a", "", "b", "c"] filters to [a, b, c]. The first two join as "a, b", and
     * then "c" is added after ", and", giving "a, b, and c". Two words give "a and b", and an
     * all-empty list gives null.
     */
    public static String joinWords(List<String> words) {
        // Drop null and empty entries before joining
        List<String> list = new ImmutableList.Builder<String>().addAll(Iterables.filter(words, new Predicate<String>() {
            @Override
            public final boolean apply(String s) {
                return !Strings.isNullOrEmpty(s);
            }
        })).build();
        String result;
        if (list.size() == 0) {
            result = null;
        } else if (list.size() == 1) {

            result = Iterators.getOnlyElement(list.iterator());
        } else if (list.size() == 2) {
            return andJoiner.join(list);
        } else {
            // Every word but the last is comma-joined first, so the serial comma comes only from
            // commaAndJoiner.
            List<String> shortList = list.subList(0, list.size() - 1);
            String lastWord = list.get(list.size() - 1);
            return commaAndJoiner.join(commaJoiner.join(shortList), lastWord);
        }

        return result;
    }
}
