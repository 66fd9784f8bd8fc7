/*
 * Holds one dial's index, value, position and label, along with its dial and channel configuration
 * objects.
 */
package com.ralrevik.android.wink.api.nimbus;

import com.ralrevik.android.wink.api.ApiElement;
import com.ralrevik.android.wink.api.configuration.ChannelConfiguration;

public class Dial extends ApiElement {
    public String name;
    public int dial_index;
    public double value;
    public double position;
    public String dial_id;
    public String label;
    public DialConfiguration dial_configuration;
    public ChannelConfiguration channel_configuration;

    /**
     * Joins the id, index and name with spaces: id "12", index 2 and name "Weather" give "dial: 12
     * 2 Weather", and a null id prints as "null".
     */
    @Override
    public String toString() {
        return "dial: " + dial_id + " " + dial_index + " " + name;
    }
}
