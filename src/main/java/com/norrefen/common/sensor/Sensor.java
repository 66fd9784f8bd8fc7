/*
 * Fields shared by sensor subclasses: a category string, an aggregation, a boolean connection
 * aggregation and a low-battery flag.
 */
package com.norrefen.common.sensor;

import com.ralrevik.android.wink.api.ApiElement;
import com.ralrevik.android.wink.api.reading.Aggregation;
import com.ralrevik.android.wink.api.reading.BooleanAggregation;

public abstract class Sensor extends ApiElement {
    protected String mCategory;
    protected Aggregation mAggregation;
    protected BooleanAggregation mConnectionAggregation;
    protected boolean mHasLowBattery;
}
