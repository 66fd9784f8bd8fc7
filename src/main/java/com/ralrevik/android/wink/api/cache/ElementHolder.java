package com.ralrevik.android.wink.api.cache;

import com.ralrevik.android.wink.api.APIService;
import com.ralrevik.android.wink.api.CacheableApiElement;

/**
 * Element wrapper class
 */
public final class ElementHolder extends SourceHolder {

    /**
     * Public and reassignable, while the source stays fixed from construction.
     */
    public CacheableApiElement element;

    /**
     * Constructs an ElementHolder with the given element and source.
     *
     * @param element element
     * @param source  source
     */
    public ElementHolder(final CacheableApiElement element, final APIService.Source source) {
        super(source);
        this.element = element;
    }

}
