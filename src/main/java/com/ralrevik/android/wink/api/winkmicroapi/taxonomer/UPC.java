/*
 * Realm-stored product code record that links a code to a SupportedDevice through its primary
 * code. Public getters and setters go through the realmGet$/realmSet$ accessor methods instead of
 * the fields, so a Realm-managed proxy can supply the values. Device lookups query the given Realm
 * for the first SupportedDevice whose primary_upc_code equals a primary code. isHidden and
 * getIconUrl build on that primary code.
 */
package com.ralrevik.android.wink.api.winkmicroapi.taxonomer;

import android.support.annotation.Keep;

import com.ralrevik.android.wink.api.ScreenDensity;
import com.ralrevik.android.wink.api.SupportedDevice;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.UPCRealmProxyInterface;

@Keep
public class UPC extends RealmObject implements UPCRealmProxyInterface {

    /**
     * The first placeholder takes the primary code and the second takes the density folder from
     * ScreenDensity, so primary code 123 gives a URL ending in /product/123/gallery/ followed by
     * the folder name and .jpg.
     */
    private static final String ICON_URL_FORMAT = "https://assets.example/product/%s/gallery/%s.jpg";

    int id;
    String code;
    String product_number;
    String product_type;
    String generic_type;
    String specific_type;
    String manufacturer_number;
    String primary_code;

    public UPC() {
    }

    /**
     * Sets only the code, so primary_code stays null until setPrimaryCode is called, and isPrimary
     * and the device lookups depend on that later call.
     */
    public UPC(String code) {
        realmSet$code(code);
    }

    public String getCode() {
        return realmGet$code();
    }

    public String getPrimaryCode() {
        return realmGet$primary_code();
    }

    public void setPrimaryCode(String primaryCode) {
        realmSet$primary_code(primaryCode);
    }

    /**
     * Fetches the SupportedDevice this UPC represents.
     * @param realm Realm instance to fetch from.
     * @return the SupportedDevice whose primary UPC code matches this one.
     */
    public SupportedDevice getSupportedDevice(Realm realm){
        // findFirst returns null when no device has this primary code.
        return (SupportedDevice) realm.where(SupportedDevice.class).equalTo("primary_upc_code", getPrimaryCode()).findFirst();
    }

    /**
     * Uses only the passed code and none of this object's fields, so it finds the device for any
     * primary code the caller gives.
     */
    public SupportedDevice getParentSupportedDevice(Realm realm, String primaryUPCCode){
        return (SupportedDevice) realm.where(SupportedDevice.class).equalTo("primary_upc_code", primaryUPCCode).findFirst();
    }

    public boolean isHidden(Realm realm) {
        SupportedDevice supportedDevice = getSupportedDevice(realm);
        // A code with no matching device counts as hidden, so products unknown to the Realm are
        // treated like hidden ones.
        return supportedDevice == null || supportedDevice.isHidden();
    }

    public String getIconUrl() {
        return String.format(ICON_URL_FORMAT, realmGet$primary_code(), ScreenDensity.getDensityFolder());
    }

    public boolean isPrimary() {
        // True only when this code equals its own primary code, so a record whose primary_code is
        // unset yields false.
        return realmGet$code().equals(realmGet$primary_code());
    }

    /**
     * Plain field accessors required by UPCRealmProxyInterface; the public methods above read and
     * write through them.
     */
    @Override
    public String realmGet$code() {
        return code;
    }

    @Override
    public String realmGet$generic_type() {
        return generic_type;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$manufacturer_number() {
        return manufacturer_number;
    }

    @Override
    public String realmGet$primary_code() {
        return primary_code;
    }

    @Override
    public String realmGet$product_number() {
        return product_number;
    }

    @Override
    public String realmGet$product_type() {
        return product_type;
    }

    @Override
    public String realmGet$specific_type() {
        return specific_type;
    }

    @Override
    public void realmSet$code(String code) {
        this.code = code;
    }

    @Override
    public void realmSet$generic_type(String generic_type) {
        this.generic_type = generic_type;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$manufacturer_number(String manufacturer_number) {
        this.manufacturer_number = manufacturer_number;
    }

    @Override
    public void realmSet$primary_code(String primary_code) {
        this.primary_code = primary_code;
    }

    @Override
    public void realmSet$product_number(String product_number) {
        this.product_number = product_number;
    }

    @Override
    public void realmSet$product_type(String product_type) {
        this.product_type = product_type;
    }

    @Override
    public void realmSet$specific_type(String specific_type) {
        this.specific_type = specific_type;
    }
}
