package io.realm.internal;

/**
 * Stand-in for io.realm.internal.RealmObjectProxy (Realm Java): the type of Realm's generated
 * managed proxies. The in-memory stand-in generates no proxies, so the models' instanceof checks
 * are false and they stay plain objects.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
