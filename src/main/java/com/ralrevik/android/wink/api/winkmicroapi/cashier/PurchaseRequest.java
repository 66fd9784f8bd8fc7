/*
 * Request body for makePurchase; the nested options carry the feature id, an idempotency key and a
 * token.
 */
package com.ralrevik.android.wink.api.winkmicroapi.cashier;

import com.ralrevik.android.wink.api.ApiElement;

public class PurchaseRequest extends ApiElement {
    public Options options;

    public static class Options extends ApiElement {
        public String feature_id;
        public String idempotency_key;
        public String token;
    }
}
