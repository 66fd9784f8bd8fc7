/*
 * Cached API element for a UPC record. Its id serves as the deprecated id under type "upc".
 */
package com.ralrevik.android.wink.api;

import android.support.annotation.Keep;

public class Upc extends CacheableApiElement {
    private String upc_id;

    private String code;

    private SupportedDevice supported_device;

    @Override
    public String getPluralType() {
        return "upcs";
    }

    @Override
    protected final String getDeprecatedId() {
        return upc_id;
    }

    @Override
    protected final String getDeprecatedType() {
        return "upc";
    }

    @Keep
    public class SupportedDevice {

        private String[] upc_codes;

        public String[] getUpcCodes() {
            return upc_codes;
        }
    }
}
