package io.realm;

/**
 * Stand-in for io.realm.RealmStringRealmProxyInterface, which Realm's annotation processor generates for
 * the model RealmString: the field accessors the model implements.
 */
public interface RealmStringRealmProxyInterface {
    public String realmGet$mString();
    public void realmSet$mString(String mString);
}
