/*
 * Describes a robot trigger: an observed object's field compared with a value by an operator, plus
 * delay, recurrence and restriction fields read from or written to API JSON. The static factories
 * fill the observed object's id and type from a device and set the comparison, with createTrue
 * fixing it to equality with "true".
 */
package com.ralrevik.android.wink.api.robot;

import com.ralrevik.android.wink.api.ApiElement;
import com.ralrevik.android.wink.api.WinkDevice;

public class Condition extends ApiElement {
    public String condition_id;

    public String observed_object_type;
    public String observed_object_id;
    public String observed_field;
    public String operator;
    public String value;

    public String robot_id;
    public Long delay;

    public Long next_at;
    public String recurrence;

    Condition[] restrictions;
    public String restricted_object_type;
    public String restricted_object_id;
    public String restriction_join;

    public static Condition create(WinkDevice observed_object, String observed_field, String operator, String value) {
        Condition condition = createBase(observed_object, observed_field);
        condition.operator = operator;
        condition.value = value;
        return condition;
    }
    public static Condition createTrue(WinkDevice observed_object, String observed_field) {
        Condition condition = createBase(observed_object, observed_field);
        condition.operator = "==";
        condition.value = "true";
        return condition;
    }

    /**
     * Shared by both factories; observed_object must be non-null because its id and type are read
     * here.
     */
    private static Condition createBase(WinkDevice observed_object, String observed_field) {
        Condition condition = new Condition();
        condition.observed_field = observed_field;
        condition.observed_object_id = observed_object.getId();
        condition.observed_object_type = observed_object.getType();
        return condition;
    }
}
