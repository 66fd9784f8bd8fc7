/*
 * Numeric aggregate holding max, min and average, each boxed so it may be null.
 */
package com.ralrevik.android.wink.api.reading;

public class NumericAggregation extends Aggregation {
    private Double max;
    private Double min;
    private Double average;
}
