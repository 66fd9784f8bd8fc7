package com.ralrevik.android.wink.api.winkmicroapi.concierge;

import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.winkmicroapi.base.BaseApiClient;
import com.ralrevik.android.wink.api.winkmicroapi.base.ExpiringValue;

import java.util.List;

public final class ConciergeClient extends BaseApiClient {
  public static ConciergeClient instance;

  private ExpiringValue<List<Object>> cache = new ExpiringValue<>();

  private ConciergeService service;

  /**
   * Built once, on first call. The staging choice read then stays for this client's lifetime, even
   * if the environment changes later.
   */
  public final ConciergeService getService() {
    if (service == null) {
      String url = ApiEnvironment.isStagingBuild() ?
        "https://concierge-staging.service.example" : "https://concierge-production.service.example";
      service = createRetrofit(url).create(ConciergeService.class);
    }
    return service;
  }

}
