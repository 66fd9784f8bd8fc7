/*
 * Feature record returned by the cashier endpoints, with two shared constants for the free
 * provider and the infinite interval.
 */
package com.ralrevik.android.wink.api.winkmicroapi.cashier;

import com.ralrevik.android.wink.api.ApiElement;

public class Feature extends ApiElement {
    public static String PROVIDER_FREE;
    public static String INTERVAL_INFINITE;
    public String description;
    public String feature_id;
    public String interval;
    public int interval_count;
    public String name;
    public String payment_type;
    public Double price;
    public String provider;
    public String supported_feature;
    public int trial_period_days;

    static {
        PROVIDER_FREE = "free";
        INTERVAL_INFINITE = "infinite";
    }
}
