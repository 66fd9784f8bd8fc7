/*
 * A parsed record of which objects were activated locally and the desired state they were sent.
 */
package com.ralrevik.android.wink.api.local;

import com.ralrevik.android.wink.api.ApiElement;
import com.ralrevik.android.wink.api.ObjectState;
import com.ralrevik.android.wink.api.WinkObjectReference;

import java.util.List;

public class RemoteActivation extends ApiElement {

    public List<WinkObjectReference> locally_activated_objects;
    public ObjectState desired_state;
}
