/*
 * An immutable type/id pair that points at another API object, parsed in bulk from JSON arrays.
 * equals and hashCode use both fields, so references compare by value and work as map keys, and
 * toString writes "type:id".
 */
package com.ralrevik.android.wink.api;

import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WinkObjectReference extends ApiElement {
    public final String object_type;
    public final String object_id;

    public WinkObjectReference(String objectType, String objectId) {
        object_type = objectType;
        object_id = objectId;
    }

    /**
     * Gson fills an array, which is copied into a mutable ArrayList sized to the JSON array. A
     * null array throws NullPointerException.
     */
    public static List<WinkObjectReference> fromJsonArray(JsonArray array) {
        Gson gson  = GsonProvider.getDefaultGson();
        List<WinkObjectReference> ret = new ArrayList<WinkObjectReference>(array.size());
        ret.addAll(Arrays.asList(gson.fromJson(array, WinkObjectReference[].class)));
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        // Anything that is not a WinkObjectReference, including null, compares as false. Fields
        // compare null-safely through Objects.equal.
        Boolean ret = false;
        if(o instanceof WinkObjectReference) {
            WinkObjectReference other = (WinkObjectReference)o;
            ret = Objects.equal(object_id, other.object_id)
                    && Objects.equal(object_type, other.object_type);
        }
        return ret;
    }

    /**
     * True only when both the type and the id are set.
     */
    public final boolean isValid() {
        return (object_id != null && object_type != null);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal references always have equal
        // hash codes.
        return Arrays.hashCode(new Object[]{object_id, object_type});
    }

    @Override
    public String toString() {
        // ("light_bulb", "42") gives "light_bulb:42", and a null part prints as "null".
        return object_type + ":" + object_id;
    }
}
