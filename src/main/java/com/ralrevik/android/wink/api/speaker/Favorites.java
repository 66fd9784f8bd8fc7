/*
 * Wraps a list of favorite entries whose element type is left as Object.
 */
package com.ralrevik.android.wink.api.speaker;

import com.ralrevik.android.wink.api.ApiElement;

import java.util.List;

public class Favorites extends ApiElement {
    public List<Object> items;
}
