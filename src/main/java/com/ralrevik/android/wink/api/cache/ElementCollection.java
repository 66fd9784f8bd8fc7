package com.ralrevik.android.wink.api.cache;

import com.ralrevik.android.wink.api.APIService;
import com.ralrevik.android.wink.api.CacheableApiElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A collection of elements.
 */
public final class ElementCollection extends SourceHolder {

    public List<? extends CacheableApiElement> elements;
    public Set<String> types;

    /**
     * Constructs an ElementCollection.
     *
     * @param elements elements
     * @param types    types
     * @param source   source
     */
    public ElementCollection(final List<? extends CacheableApiElement> elements,
                             final Iterable<String> types,
                             final APIService.Source source) {
        super(source);
        this.elements = elements;
        // Types come from the given iterable when it is not null, even if they disagree with the
        // elements. Otherwise each element's getType() is collected. A null or empty elements list
        // then leaves the set empty.
        this.types = new HashSet();
        if (types != null) {
            for (String t : types) {
                this.types.add(t);
            }
        } else if (elements != null && elements.size() > 0) {
            for (CacheableApiElement element : elements) {
                this.types.add(element.getType());
            }
        }
    }

    /**
     * Returns whether there are elements of the given type.
     *
     * @param type type of element
     * @return yes or no
     */
    public final boolean containsType(final String type) {
        return types.contains(type);
    }

    /**
     * Gets all the elements in this holder of the specified class.
     *
     * @param clazz class
     * @param <T>   type
     * @return the elements
     */
    public final <T> List<T> getElementsOfClass(final Class<T> clazz) {
        List<T> list = new ArrayList();
        // Null entries are skipped and subclasses of clazz also match, but a null elements list
        // throws here.
        for (CacheableApiElement element : elements) {
            if (element != null && clazz.isAssignableFrom(element.getClass())) {
                list.add((T) element);
            }
        }
        return list;
    }

}
