/*
 * Holds one icon's image URLs, one per density bucket, chosen by Icon.getIconUrl.
 */
package com.ralrevik.android.wink.api.icon;

import com.ralrevik.android.wink.api.ApiElement;

public class AndroidIcon extends ApiElement {

    public String mdpi_url;

    public String hdpi_url;

    public String xhdpi_url;

    public String xxhdpi_url;
}
