/*
 * Realm model that wraps a single string so it can be stored as a Realm object, for example as an
 * element of a RealmList. getValue and setValue go through the realmGet$ and realmSet$ accessors
 * so a managed proxy can intercept them.
 */
package com.ralrevik.android.wink.api.winkmicroapi.taxonomer;

import android.support.annotation.Keep;

import io.realm.RealmObject;
import io.realm.RealmStringRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

@Keep
public class RealmString extends RealmObject implements RealmStringRealmProxyInterface {
    private String mString;

    public RealmString() {
        // managed proxies need their Realm context injected
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public RealmString(String string) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Goes through the setter rather than the field, so on a managed object the value reaches
        // the proxy.
        setValue(string);
    }

    public String getValue() {
        return realmGet$mString();
    }

    public void setValue(String value) {
        realmSet$mString(value);
    }

    @Override
    public String realmGet$mString() {
        return mString;
    }

    public void realmSet$mString(String mString) {
        this.mString = mString;
    }
}
