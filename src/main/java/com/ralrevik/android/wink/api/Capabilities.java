/*
 * Holds a list of FieldType entries and looks one up by its field name. hasField and findField run
 * the same linear scan and treat a null name or a null list as absent, giving false or null.
 */
package com.ralrevik.android.wink.api;

import java.util.Iterator;
import java.util.List;

public class Capabilities extends ApiElement {

    private Configuration configuration;

    public List<FieldType> fields;

    /**
     * @param field the desired field
     * @return true iff this Capabilities has that field
     */
    public final boolean hasField(String field) {

        if (field != null && fields != null) {
            for (FieldType ft : fields) {
                if (field.equals(ft.field)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final FieldType findField(String field) {
        if (field != null && fields != null) {
            for (FieldType ft : fields) {
                if (field.equals(ft.field)) {
                    return ft;
                }
            }
        }

        return null;
    }
}
