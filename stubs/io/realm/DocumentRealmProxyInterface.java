package io.realm;

/**
 * Stand-in for io.realm.DocumentRealmProxyInterface, which Realm's annotation processor generates for
 * the model Document: the field accessors the model implements.
 */
public interface DocumentRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$title();
    public String realmGet$type();
    public String realmGet$upc_code();
    public String realmGet$url();
    public void realmSet$id(String str);
    public void realmSet$title(String str);
    public void realmSet$type(String str);
    public void realmSet$upc_code(String str);
    public void realmSet$url(String str);
}
