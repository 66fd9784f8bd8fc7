/*
 * Describes one referenced object by type and id together with the state it should reach. Identity
 * is the type-and-id pair, which matches, equals, hashCode and getKey all share, and getObject
 * resolves that pair through the element cache.
 */
package com.ralrevik.android.wink.api;

import java.util.Arrays;

public class Member extends ApiElement {
    public String object_id;
    public String object_type;
    public String local_id;
    public String hub_id;
    public ObjectState desired_state;

    public Member(ObjectWithState object, ObjectState desiredState) {
        // Only the id and type are taken from the object, and local_id and hub_id stay unset.
        object_id = object.getId();
        object_type = object.getType();
        desired_state = desiredState;
    }

    public Member(String type, String id, ObjectState desiredState) {
        object_id = id;
        object_type = type;
        desired_state = desiredState;
    }

    public final String getKey(){
        return CacheableApiElement.getKey(object_type, object_id);
    }

    /**
     * Compare the type and id of this member to another member
     *
     * @param other member to compare
     * @return true if types and ids are equal, false otherwise
     */
    public final boolean matches(Member other) {

        // A null type or id on either side gives false, so members with missing ids never match.
        if (other == null || other.object_type == null || other.object_id == null ||
            object_type == null || object_id == null)
            return false;

        return object_type.equals(other.object_type) && object_id.equals(other.object_id);
    }

    public boolean equals(Object o) {

        boolean b = false;

        if (o == null || !( o instanceof Member )) {
            return b;
        }

        Member m = (Member)o;
        // The same rule as matches applies, so a member with a null id or type is not equal even
        // to itself.
        if (object_id != null && object_type != null &&
            m.object_id != null && m.object_type != null) {
            b = object_id.equals(m.object_id) && object_type.equals(m.object_type);
        }
        return b;
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, so equal members hash alike.
        return Arrays.hashCode(new Object[]{object_id, object_type});
    }

    public final ObjectWithState getObject() {
        // The cast assumes that the cached element under this type and id is an ObjectWithState.
        return (ObjectWithState) CacheableApiElement.retrieve(object_type, object_id);
    }

    public final boolean isNavigationType(String type) {
        ObjectWithState obj = getObject();
        // Objects that are not devices never match any navigation type.
        if (obj instanceof WinkDevice) {
            WinkDevice wd = (WinkDevice) obj;
            return wd.getNavigationType() != null && wd.getNavigationType().equals(type);
        }

        return false;
    }
}
