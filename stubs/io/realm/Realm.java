package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for io.realm.Realm (Realm Java; the era versions are not served and the served ones need
 * native code). An in-memory store: one table of objects per model class, shared by every instance
 * of the default Realm for the life of the process. Writes happen inside a write transaction, which
 * one thread at a time may hold; copyToRealmOrUpdate copies an object and the model objects it
 * refers to into the tables, updating the stored row with the same primary key in place.
 */
public final class Realm {
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    /** per model class, the stored rows in insertion order by primary key value (a row of a class without one is its own key) */
    private static final Map<Class<?>, Map<Object, RealmModel>> tables = new HashMap<>();
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static final RealmSchema schema = new RealmSchema();

    private boolean inTransaction;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        inTransaction = false;
        writeLock.unlock();
    }

    /** Nothing to release: the tables live as long as the process. */
    public void close() {
    }

    /**
     * Returns the stored object, which is the row with the same primary key updated from the given
     * object, or a new row. Referenced model objects and list elements are stored the same way.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        synchronized (tables) {
            return copy(object, new IdentityHashMap<RealmModel, RealmModel>());
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E copy(E object, Map<RealmModel, RealmModel> copied) {
        RealmModel done = copied.get(object);
        if (done != null) {
            return (E) done;
        }
        Class<E> clazz = (Class<E>) object.getClass();
        Map<Object, RealmModel> table = table(clazz);
        RealmObjectSchema objectSchema = schema.get(clazz.getSimpleName());
        String primaryKey = objectSchema != null && objectSchema.hasPrimaryKey() ? objectSchema.getPrimaryKey() : null;
        Object key = primaryKey != null ? getFieldValue(object, primaryKey) : null;
        E stored = primaryKey != null ? (E) table.get(key) : null;
        if (stored == null) {
            try {
                Constructor<E> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                stored = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create a " + clazz.getName(), e);
            }
            table.put(primaryKey != null ? key : stored, stored);
        }
        copied.put(object, stored);
        try {
            for (Field field : fields(clazz)) {
                Object value = field.get(object);
                if (value instanceof RealmModel) {
                    value = copy((RealmModel) value, copied);
                } else if (value instanceof RealmList) {
                    RealmList<RealmModel> list = new RealmList<>();
                    for (Object element : (RealmList<?>) value) {
                        list.add(element == null ? null : copy((RealmModel) element, copied));
                    }
                    value = list;
                }
                field.set(stored, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return stored;
    }

    @SuppressWarnings("unchecked")
    <E extends RealmModel> List<E> rows(Class<E> clazz) {
        synchronized (tables) {
            return new ArrayList<>((Collection<E>) table(clazz).values());
        }
    }

    private static Map<Object, RealmModel> table(Class<?> clazz) {
        Map<Object, RealmModel> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    /**
     * The instance fields a model declares, below RealmObject.
     */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Object getFieldValue(RealmModel object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + object.getClass().getSimpleName() + "'.");
    }
}
