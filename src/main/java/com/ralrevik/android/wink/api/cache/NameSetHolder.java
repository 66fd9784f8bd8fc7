/*
 * Holds a private name set that the constructor creates empty; the class offers no accessor for
 * it.
 */
package com.ralrevik.android.wink.api.cache;

import java.util.HashSet;
import java.util.Set;

public final class NameSetHolder {

    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration, unused"})
    private Set<String> names;

    public NameSetHolder() {
        names = new HashSet<String>();
    }

}
