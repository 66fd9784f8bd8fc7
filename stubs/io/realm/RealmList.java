package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for io.realm.RealmList (Realm Java): the list type of to-many model fields. Here a
 * plain list of the objects; Realm.copyToRealmOrUpdate copies its elements into the store.
 */
public class RealmList<E extends RealmModel> extends ArrayList<E> {
    public RealmList() {
    }
}
