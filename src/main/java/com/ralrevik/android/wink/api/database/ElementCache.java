package com.ralrevik.android.wink.api.database;

import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.WinkObjectReference;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;

/**
 * Allows access to stored elements from a database
 */
public final class ElementCache {
    /**
     * Created on the first getInstance call; the null check is not synchronized.
     */
    private static ElementCache instance;
    public ElementStore store;

    public ElementCache() {
        store = new ElementStore(ApiEnvironment.getContext());
    }

    /**
     * Get the singleton instance to the element cache
     *
     * @return the element cache
     */
    public static ElementCache getInstance() {
        if (instance == null) {
            instance = new ElementCache();
        }
        return instance;
    }

    /**
     * Try to grab a stored instance of this api element.
     *
     * @param objectToken the api element
     * @return the stored element, or null if it could not be retrieved
     */
    public final CacheableApiElement getElement(WinkObjectReference objectToken) {
        CacheableApiElement element = null;
        if (objectToken.isValid()) {
            try {
                element = store.get(objectToken);
            } catch (BackingStoreException e) {
                Logger.d("retrieve failed: " + e.getMessage());
            }
        }
        return element;
    }

    /**
     * A null list gives an empty list. Invalid tokens and missing rows are skipped, so the result
     * can be shorter than the input but keeps input order. Tokens inside the list must be
     * non-null.
     */
    public final List<CacheableApiElement> getElements(List<WinkObjectReference> objectTokens) {
        List<CacheableApiElement> elements;
        if (objectTokens == null) {
            elements = new ArrayList<CacheableApiElement>();
        } else {
            elements = new ArrayList<CacheableApiElement>(objectTokens.size());
            for (WinkObjectReference objectToken : objectTokens) {
                if (objectToken.isValid()) {
                    CacheableApiElement apiElement = null;
                    try {
                        apiElement = store.get(objectToken);
                    } catch (BackingStoreException e) {
                        Logger.log("BackingStoreException: " + objectToken);
                    }
                    if (apiElement != null) {
                        elements.add(apiElement);
                    }
                }
            }
        }
        return elements;
    }
}
