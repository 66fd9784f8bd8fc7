/*
 * Holds a gateway's type, base URL and uuid as final fields, set once in the constructor.
 */
package com.ralrevik.android.wink.api.local;

import com.ralrevik.android.wink.api.ApiElement;

public class LocalGateway extends ApiElement {

    public final String mType;
    public final String mUrl;
    public final String mUuid;

    public LocalGateway(String type, String baseUrl, String uuid) {
        super();

        mType = type;
        mUrl = baseUrl;
        mUuid = uuid;
    }
}
