/*
 * Realm model holding one nullable string, required_feature_flag. getRequiredFeatureFlag reads it
 * through realmGet$ rather than the field, so a managed proxy subclass that overrides the accessor
 * can serve the stored value.
 */
package com.ralrevik.android.wink.api.winkmicroapi.taxonomer;

import android.support.annotation.Keep;

import io.realm.RealmObject;
import io.realm.CapabilitiesRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

@Keep
public class Capabilities extends RealmObject implements CapabilitiesRealmProxyInterface {
    String required_feature_flag;

    public Capabilities() {
        // managed proxies need their Realm context injected
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Goes through the accessor and not the field, because on a managed proxy the field itself may
     * not hold the stored value.
     */
    public String getRequiredFeatureFlag() {
        return realmGet$required_feature_flag();
    }

    @Override
    public String realmGet$required_feature_flag() {
        return this.required_feature_flag;
    }

    @Override
    public void realmSet$required_feature_flag(String str) {
        this.required_feature_flag = str;
    }
}
