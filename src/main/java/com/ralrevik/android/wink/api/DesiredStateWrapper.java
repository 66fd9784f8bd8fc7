/*
 * Wraps one ObjectState in a public desired_state field.
 */
package com.ralrevik.android.wink.api;

public class DesiredStateWrapper extends ApiElement {
    public DesiredStateWrapper(ObjectState desiredState) {
        desired_state = desiredState;
    }

    public ObjectState desired_state;
}
