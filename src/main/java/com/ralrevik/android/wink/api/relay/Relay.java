/*
 * Relay is a Hub subtype that adds a package-private Gang field starting as null.
 */
package com.ralrevik.android.wink.api.relay;

import com.ralrevik.android.wink.api.Gang;
import com.ralrevik.android.wink.api.Hub;

public class Relay extends Hub {
    Gang mGang = null;
}
