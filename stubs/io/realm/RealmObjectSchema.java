package io.realm;

/**
 * Stand-in for io.realm.RealmObjectSchema (Realm Java): the schema of one model class, here only
 * its primary key field.
 */
public class RealmObjectSchema {
    private final String className;
    private final String primaryKey;

    RealmObjectSchema(String className, String primaryKey) {
        this.className = className;
        this.primaryKey = primaryKey;
    }

    public boolean hasPrimaryKey() {
        return primaryKey != null;
    }

    /**
     * The name of the primary key field; a class without one throws, as Realm does.
     */
    public String getPrimaryKey() {
        if (primaryKey == null) {
            throw new IllegalStateException(className + " doesn't have a primary key.");
        }
        return primaryKey;
    }
}
