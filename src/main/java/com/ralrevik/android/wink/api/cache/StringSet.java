package com.ralrevik.android.wink.api.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of strings.
 */
public final class StringSet {

    public Set<String> values = new HashSet<String>();
    private Set<String> extraValues = new HashSet<String>();

    /**
     * Constructs a StringSet with a single value.
     *
     * @param value value
     */
    public StringSet(final String value) {
        // A null value is stored as an ordinary entry.
        values.add(value);
    }

    /**
     * Constructs a StringSet with a collection of values.
     *
     * @param values values
     */
    public StringSet(final Collection<String> values) {
        // Duplicates collapse into one entry; a null collection throws.
        this.values.addAll(values);
    }

}
