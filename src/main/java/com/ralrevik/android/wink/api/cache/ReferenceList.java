/*
 * Holds a public list of object references, which starts out null.
 */
package com.ralrevik.android.wink.api.cache;

import com.ralrevik.android.wink.api.WinkObjectReference;

import java.util.List;

public final class ReferenceList {

    public List<WinkObjectReference> references;

}
