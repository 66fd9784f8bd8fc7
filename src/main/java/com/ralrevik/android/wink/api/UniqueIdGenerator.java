/*
 * Produces random decimal-string IDs. Each ID is recorded in a static set shared by every caller,
 * so nextId never returns the same string twice in a process, and isIssued checks membership in
 * that set.
 */
package com.ralrevik.android.wink.api;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Creates random IDs and remembers which ones were issued
 */

public final class UniqueIdGenerator {

    private static UniqueIdGenerator instance = null;
    private static Set<String> issuedIds = new HashSet<String>();

    Random random = new Random();

    public static UniqueIdGenerator getInstance() {
        if (instance == null) {
            instance = new UniqueIdGenerator();
        }
        return instance;
    }

    public final String nextId() {
        String nextId;
        do {
            nextId = Integer.toString(Math.abs(random.nextInt()));
        } while (!issuedIds.add(nextId));
        return nextId;
    }

    public static boolean isIssued(String id) {
        return issuedIds.contains(id);
    }

}
