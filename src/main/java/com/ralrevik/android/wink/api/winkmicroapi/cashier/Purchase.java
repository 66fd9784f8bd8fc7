/*
 * Purchase record; only feature and status are public, and the timestamps are held as Double
 * values.
 */
package com.ralrevik.android.wink.api.winkmicroapi.cashier;

import com.ralrevik.android.wink.api.ApiElement;

public class Purchase extends ApiElement {
    Double created_at;
    Double expires_at;
    public Feature feature;
    String feature_id;
    String payment_type;
    String provider;
    String purchase_id;
    Double purchased_at;
    public String status;
    Double trial_expires_at;
    Double updated_at;
    String user_id;
    String uuid;
}
