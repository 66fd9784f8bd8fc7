/*
 * Abstract base that gives aggregates nullable changed_at and updated_at timestamps, which
 * subclasses set.
 */
package com.ralrevik.android.wink.api.reading;

import com.ralrevik.android.wink.api.ApiElement;

public abstract class Aggregation extends ApiElement {
    protected Long changed_at;
    protected Long updated_at;
}
