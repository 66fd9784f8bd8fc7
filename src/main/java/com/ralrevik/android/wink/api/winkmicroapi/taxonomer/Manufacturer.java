/*
 * Realm model for a device manufacturer, stored by Taxonomer.loadManufacturers. It links to its
 * devices only by name: getDevices queries SupportedDevice rows whose manufacturer_name equals
 * this name, and isHidden is built on that query. The two icon getters build asset paths from the
 * logo fields and the current screen density.
 */
package com.ralrevik.android.wink.api.winkmicroapi.taxonomer;

import android.support.annotation.Keep;

import com.ralrevik.android.wink.api.ScreenDensity;
import com.ralrevik.android.wink.api.SupportedDevice;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.internal.RealmObjectProxy;
import io.realm.ManufacturerRealmProxyInterface;

@Keep
public class Manufacturer extends RealmObject implements ManufacturerRealmProxyInterface {

    /**
     * The first %s is the logo path and the second is the density folder, which becomes the file
     * name before .png.
     */
    private static final String ICON_URL_FORMAT = "https://mobile-assets.company.example/%s/%s.png";

    String code;
    String color_logo_url;
    int id;
    String mono_logo_url;
    String name;
    Integer order_id;

    public Manufacturer() {
        // managed proxies need their Realm context injected
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getName() {
        return realmGet$name();
    }

    /**
     * The colour and mono getters share one format and differ only in which logo field fills the
     * first slot.
     */
    public String getColorIconUrl() {
        return String.format(ICON_URL_FORMAT, realmGet$color_logo_url(), ScreenDensity.getDensityFolder());
    }

    public String getMonoIconUrl() {
        return String.format(ICON_URL_FORMAT, realmGet$mono_logo_url(), ScreenDensity.getDensityFolder());
    }

    /**
     * Runs a fresh query on every call. Renaming a manufacturer, or a device whose
     * manufacturer_name differs from this name, breaks the link.
     */
    public RealmResults<SupportedDevice> getDevices(Realm realm) {
        return realm.where(SupportedDevice.class)
                .equalTo("manufacturer_name", realmGet$name())
                .findAll();
    }

    /**
     * Counts as hidden when there are no matching devices at all or when every device is hidden.
     * The loop stops at the first visible device.
     */
    public boolean isHidden(Realm realm) {
        boolean hidden = true;
        for (SupportedDevice sd : getDevices(realm)) {
            if (!sd.isHidden()) {
                hidden = false;
                break;
            }
        }
        return hidden;
    }

    @Override
    public String realmGet$code() {
        return code;
    }

    @Override
    public String realmGet$color_logo_url() {
        return color_logo_url;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$mono_logo_url() {
        return mono_logo_url;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public Integer realmGet$order_id() {
        return order_id;
    }

    public void realmSet$code(String str) {
        this.code = str;
    }

    @Override
    public void realmSet$color_logo_url(String str) {
        this.color_logo_url = str;
    }

    @Override
    public void realmSet$id(int i) {
        this.id = i;
    }

    @Override
    public void realmSet$mono_logo_url(String str) {
        this.mono_logo_url = str;
    }

    @Override
    public void realmSet$name(String str) {
        this.name = str;
    }

    @Override
    public void realmSet$order_id(Integer num) {
        this.order_id = num;
    }
}
