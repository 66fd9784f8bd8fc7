package com.ralrevik.android.wink.api.cache;

/**
 * A string pair.
 */
public final class StringPair {

    /**
     * Both fields are public and mutable; nothing checks either for null.
     */
    public String key;
    public String value;

    /**
     * Constructs a StringPair.
     *
     * @param key   key
     * @param value value
     */
    public StringPair(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

}
