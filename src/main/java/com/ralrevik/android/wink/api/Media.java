/*
 * Holds a media item's url, MIME type and identifier.
 */
package com.ralrevik.android.wink.api;

public class Media extends ApiElement {
    public String url;
    public String mime_type;
    public String identifier;
}
