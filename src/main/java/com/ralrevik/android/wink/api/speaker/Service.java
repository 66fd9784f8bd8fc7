/*
 * Names a service by id and name; both track items and containers in playback metadata refer to
 * it.
 */
package com.ralrevik.android.wink.api.speaker;

import com.ralrevik.android.wink.api.ApiElement;

public class Service extends ApiElement {
    public String id;
    public String name;
}
