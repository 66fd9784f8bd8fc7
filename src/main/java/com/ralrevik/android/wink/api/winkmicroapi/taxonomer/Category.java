/*
 * Realm model for one node of a category tree, parsed from the taxonomer JSON and stored by
 * Taxonomer.loadCategories. The subcategories and upcs lists are marked with @FieldAnnotation, so
 * when this class is parsed RealmPrimaryKeyTypeAdapter turns their JSON string arrays into
 * Category and UPC objects. Every getter and predicate reads through the realmGet$ accessors, so a
 * managed proxy can supply the stored values. The visibility checks and the display strings need a
 * Realm to resolve UPCs into SupportedDevice rows.
 */
package com.ralrevik.android.wink.api.winkmicroapi.taxonomer;

import android.support.annotation.Keep;

import com.google.common.base.Joiner;
import com.ralrevik.android.wink.api.ScreenDensity;
import com.ralrevik.android.wink.api.SupportedDevice;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.CategoryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.TreeSet;

@Keep
public class Category extends RealmObject implements CategoryRealmProxyInterface {

    /**
     * Matched as a prefix of code by isEngineRoom, colon included.
     */
    public static final String ENGINE_ROOM_PREFIX = "engine_room:";
    /**
     * Unlike ENGINE_ROOM_PREFIX there is no separator, so any code starting with these characters
     * matches isAddToWink.
     */
    public static final String ADD2WINK_PREFIX = "add_to_wink";
    /**
     * The first %s takes icon_url and the second takes the screen density folder, which becomes
     * the file name before .jpg.
     */
    private static final String ICON_URL_FORMAT = "https://mobile-assets.company.example/%s/gallery/%s.jpg";

    String icon_url;
    int id;
    String name;
    /**
     * Boxed, so a missing order in the JSON stays null rather than becoming 0.
     */
    Integer order_id;

    /**
     * The marker makes RealmPrimaryKeyTypeAdapter read this field from a JSON array of string keys
     * and fill it with matching Category objects.
     */
    @FieldAnnotation
    RealmList<Category> subcategories;
    String code;
    @FieldAnnotation
    RealmList<UPC> upcs;

    public Category() {
        // managed proxies need their Realm context injected
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * RealmPrimaryKeyTypeAdapter calls this one-String constructor by reflection when a key in a
     * parsed list has no stored Category, so this signature must stay.
     */
    public Category(String code) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$code(code);
    }

    public Category(String code, String name, RealmList<Category> subcategories) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$code(code);
        realmSet$name(name);
        realmSet$subcategories(subcategories);
    }

    /**
     * A null list and an empty list both count as a leaf.
     */
    public boolean isLeaf() {
        return this.realmGet$subcategories() == null || this.realmGet$subcategories().isEmpty();
    }

    public boolean isAddToWink() {
        return this.realmGet$code() != null && this.realmGet$code().startsWith(ADD2WINK_PREFIX);
    }

    public boolean isEngineRoom() {
        return this.realmGet$code() != null && this.realmGet$code().startsWith(ENGINE_ROOM_PREFIX);
    }

    /**
     * Returns false at the first visible UPC or visible subcategory, recursing down the tree. A
     * category with neither UPCs nor subcategories counts as hidden.
     */
    public boolean isHidden(Realm realm) {
        for (UPC upc : (RealmList<UPC>) realmGet$upcs()) {
            if (!upc.isHidden(realm)) {
                return false;
            }
        }
        for (Category subCat : (RealmList<Category>) realmGet$subcategories()) {
            if (!subCat.isHidden(realm)) {
                return false;
            }
        }
        return true;
    }

    public String getName() {
        return realmGet$name();
    }

    public String getType() {
        return realmGet$code();
    }

    public String getIconUrl() {
        // For icon_url "x" and density folder "d", the path ends in x/gallery/d.jpg.
        return String.format(ICON_URL_FORMAT, this.realmGet$icon_url(), ScreenDensity.getDensityFolder());
    }

    public RealmList<UPC> getUpcs() {
        return this.realmGet$upcs();
    }

    public RealmList<Category> getSubcategories() {
        return this.realmGet$subcategories();
    }

    /**
     * Collects manufacturer names from the supported devices behind each UPC, skipping devices
     * that are missing or hidden and names that are null. The case-insensitive TreeSet sorts the
     * names and keeps only the first spelling seen, so names seen in the order "b", "A", "a" give
     * "A, b". With no names the result is an empty string.
     */
    public String getManufacturersString(Realm realm) {
        TreeSet<String> brands = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (UPC upc : (RealmList<UPC>) realmGet$upcs()) {
            SupportedDevice sd = upc.getSupportedDevice(realm);
            if (sd != null && !sd.isHidden()) {
                String manufacturerName = sd.getManufacturerName();
                if (manufacturerName != null) {
                    brands.add(manufacturerName);
                }
            }
        }
        return Joiner.on(", ").join(brands);
    }

    /**
     * Works like getManufacturersString on the subcategory names, skipping null names, so the
     * result is sorted, case-insensitively deduplicated and comma-separated.
     */
    public String getSubcategoriesString() {
        TreeSet<String> subCategoryNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Category subCategory : (RealmList<Category>) realmGet$subcategories()) {
            String name = subCategory.realmGet$name();
            if (name != null) {
                subCategoryNames.add(name);
            }
        }
        return Joiner.on(", ").join(subCategoryNames);
    }

    @Override
    public String realmGet$code() {
        return code;
    }

    @Override
    public String realmGet$icon_url() {
        return icon_url;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public Integer realmGet$order_id() {
        return order_id;
    }

    @Override
    public RealmList realmGet$subcategories() {
        return subcategories;
    }

    @Override
    public RealmList realmGet$upcs() {
        return upcs;
    }

    public void realmSet$code(String code) {
        this.code = code;
    }

    @Override
    public void realmSet$icon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$order_id(Integer order_id) {
        this.order_id = order_id;
    }

    public void realmSet$subcategories(RealmList subcategories) {
        this.subcategories = subcategories;
    }

    public void realmSet$upcs(RealmList upcs) {
        this.upcs = upcs;
    }
}
