/*
 * Process-wide holder for the cashier API client and its two expiring caches, which the Retrofit
 * callbacks fill. getInstance creates the single instance on first use, and getService builds the
 * Retrofit service on first call.
 */
package com.ralrevik.android.wink.api.winkmicroapi.cashier;

import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.winkmicroapi.base.BaseApiClient;
import com.ralrevik.android.wink.api.winkmicroapi.base.ExpiringValue;

import java.util.List;

public final class CashierManager extends BaseApiClient {
    private static CashierManager instance = null;
    public ExpiringValue<List<Feature>> featureCache = new ExpiringValue<>();
    public ExpiringValue<List<Purchase>> purchaseCache = new ExpiringValue<>();
    private CashierService service;

    public static CashierManager getInstance() {
        if (instance == null) {
            instance = new CashierManager();
        }
        return instance;
    }

    public final CashierService getService() {
        if (this.service == null) {
            // The staging flag is read only on this first call; the chosen base URL then stays
            // fixed for the life of the instance.
            this.service = createRetrofit(ApiEnvironment.isStagingBuild() ? "https://cashier-staging.norrefen.com" : "https://cashier.norrefen.com").create(CashierService.class);
        }
        return this.service;
    }
}
