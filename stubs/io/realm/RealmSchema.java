package io.realm;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for io.realm.RealmSchema (Realm Java): the model classes by simple name, with their
 * primary key fields. Realm builds this from the @PrimaryKey annotations through its annotation
 * processor; none survive in the models, so the table below is that generated part. Each key is
 * the String field the model's String constructor sets (RealmPrimaryKeyTypeAdapter looks list
 * entries up by key with equalTo(String, String) and builds missing ones through that constructor),
 * or the String id; Capabilities is only nested in SupportedDevice and has none.
 */
public class RealmSchema {
    private static final Map<String, RealmObjectSchema> classes = new HashMap<>();

    static {
        add("SupportedDevice", "id");
        add("UPC", "code");
        add("Document", "id");
        add("Category", "code");
        add("Manufacturer", "code");
        add("RealmString", "mString");
        add("Capabilities", null);
    }

    private static void add(String className, String primaryKey) {
        classes.put(className, new RealmObjectSchema(className, primaryKey));
    }

    /**
     * Null for a class that is not in the schema.
     */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}
