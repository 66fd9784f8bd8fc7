/*
 * Wraps an ObjectState as a desired_state field on an ApiElement.
 */
package com.ralrevik.android.wink.api;

public class StateWrapper extends ApiElement {
    ObjectState desired_state;

    public StateWrapper(ObjectState objectState) {
        this.desired_state = objectState;
    }
}
