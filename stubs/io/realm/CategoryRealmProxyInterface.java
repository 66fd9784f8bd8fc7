package io.realm;

/**
 * Stand-in for io.realm.CategoryRealmProxyInterface, which Realm's annotation processor generates for
 * the model Category: the field accessors the model implements.
 */
public interface CategoryRealmProxyInterface {
    public String realmGet$code();
    public String realmGet$icon_url();
    public int realmGet$id();
    public String realmGet$name();
    public Integer realmGet$order_id();
    public RealmList realmGet$subcategories();
    public RealmList realmGet$upcs();
    public void realmSet$code(String code);
    public void realmSet$icon_url(String icon_url);
    public void realmSet$id(int id);
    public void realmSet$name(String name);
    public void realmSet$order_id(Integer order_id);
    public void realmSet$subcategories(RealmList subcategories);
    public void realmSet$upcs(RealmList upcs);
}
