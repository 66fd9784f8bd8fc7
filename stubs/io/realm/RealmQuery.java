package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for io.realm.RealmQuery (Realm Java): equality conditions on String fields, all of
 * which a row must meet, evaluated over the in-memory table of one model class.
 */
public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, String> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.put(fieldName, value);
        return this;
    }

    /**
     * The first stored row that meets every condition, or null when none does.
     */
    public E findFirst() {
        List<E> rows = find(true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(find(false));
    }

    private List<E> find(boolean firstOnly) {
        List<E> found = new ArrayList<>();
        for (E row : realm.rows(clazz)) {
            boolean matches = true;
            for (Map.Entry<String, String> condition : conditions.entrySet()) {
                Object value = Realm.getFieldValue(row, condition.getKey());
                if (value == null ? condition.getValue() != null : !value.equals(condition.getValue())) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                found.add(row);
                if (firstOnly) {
                    break;
                }
            }
        }
        return found;
    }
}
