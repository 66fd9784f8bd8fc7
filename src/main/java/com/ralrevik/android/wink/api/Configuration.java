/*
 * Holds one private orientation string as a serializable ApiElement.
 */
package com.ralrevik.android.wink.api;

public class Configuration extends ApiElement {
    private static final String TAG = Configuration.class.getSimpleName();

    private String orientation;
}
