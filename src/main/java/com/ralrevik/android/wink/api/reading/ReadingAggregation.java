/*
 * Groups one aggregate per reading field: humidity and temperature use NumericAggregation, and
 * every other field uses BooleanAggregation. Several fields come as a plain and a _true-suffixed
 * pair, such as motion and motion_true.
 */
package com.ralrevik.android.wink.api.reading;

import com.ralrevik.android.wink.api.ApiElement;

public class ReadingAggregation extends ApiElement {
    private BooleanAggregation brightness;
    private BooleanAggregation brightness_true;
    private NumericAggregation humidity;
    private BooleanAggregation liquid_detected;
    private BooleanAggregation locked;
    private BooleanAggregation loudness;
    private BooleanAggregation loudness_true;
    private BooleanAggregation motion;
    private BooleanAggregation motion_true;
    private BooleanAggregation occupied;
    private BooleanAggregation occupied_true;
    private BooleanAggregation opened;
    private BooleanAggregation powered;
    private BooleanAggregation tamper_detected_true;
    private NumericAggregation temperature;
    private BooleanAggregation vibration;
    private BooleanAggregation vibration_true;

}
