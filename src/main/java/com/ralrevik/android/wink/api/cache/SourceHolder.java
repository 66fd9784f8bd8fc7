package com.ralrevik.android.wink.api.cache;

import com.ralrevik.android.wink.api.APIService;

/**
 * Holds the source a result came from.
 */
public class SourceHolder {

    /**
     * Set once at construction; subclasses pass it through their own constructors and cannot
     * change it.
     */
    public final APIService.Source source;

    /**
     * Constructs a SourceHolder.
     *
     * @param source source
     */
    public SourceHolder(final APIService.Source source) {
        this.source = source;
    }

}
