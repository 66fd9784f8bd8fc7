/*
 * Describes a dial's scale: its tick count, rotation and scale type, and the minimum and maximum
 * of both value and position.
 */
package com.ralrevik.android.wink.api.nimbus;

import com.ralrevik.android.wink.api.ApiElement;

public class DialConfiguration extends ApiElement {
    public int num_ticks;
    public String rotation;
    public String scale_type;
    public double min_value;
    public double max_value;
    public double max_position;
    public double min_position;
}
