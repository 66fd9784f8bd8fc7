/*
 * Represents an account link to an outside service and provides static helpers to fetch, cache,
 * find and delete these links. fetchAll goes through fetchElements under the plural type, and the
 * results reach LinkedServicesCallback, which filters and casts them before calling the subclass
 * hooks. Local storage uses retrieveList and persistElements under a singular key that saveAll and
 * retrieveAll share, and findByService scans that stored list. fetchAuthorizationUrl asks the
 * server for a URL and passes only its string to the caller.
 */
package com.ralrevik.android.wink.api.linkedservice;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.OAuth;
import com.ralrevik.android.wink.api.Subscription;
import com.ralrevik.android.wink.api.BaseResponseHandler;
import com.ralrevik.android.wink.api.JsonResponseHandler;
import com.ralrevik.android.wink.api.WinkRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkedService extends CacheableApiElement {

    public String service;
    public String account;
    /**
     * Timestamps are boxed Longs, so an absent value parses to null rather than zero.
     */
    public Long invalidated_at;
    public Long verified_at;
    public Subscription third_party_realtime;
    public String linked_service_id;
    public Long updated_at;
    public OAuth credentials;
    public String[] facets;
    public String relink_method;

    /**
     * Several keys share one display name, so this mapping cannot be reversed to recover a single
     * key.
     */
    private static final Map<String, String> mServiceDisplayNameByType = new HashMap<String, String>();

    public static void fetchAll(Context context, LinkedServicesCallback callback) {
        fetchElements("linked_services", context, callback);
    }

    public LinkedService() {
        // default constructor for parsing
    }

    /**
     * The inherited name is cleared, so a link built here carries only its service and account.
     */
    public LinkedService(String service, String account) {
        this.service = service;
        this.account = account;
        name = null;
    }

    @Override
    public String getPluralType() {
        return "linked_services";
    }

    @Override
    protected final String getDeprecatedType() {
        return "linked_service";
    }

    @Override
    protected final String getDeprecatedId() {
        // The id for this type comes from linked_service_id, and delete builds its URL from the
        // same field.
        return linked_service_id;
    }

    @Override
    public void delete(Context context, final BaseResponseHandler callback) {
        String url = String.format("/linked_services/%s", linked_service_id);
        WinkRequests.deleteWithAuth(context, url, callback);
    }

    /**
     * Casts each element before calling the typed hooks, so a non-LinkedService element fails with
     * ClassCastException.
     */
    public static class LinkedServiceCallback extends ElementCallback {

        @Override
        public void onSuccess(CacheableApiElement element) {
            onSuccess((LinkedService) element);
        }

        public void onSuccess(LinkedService linkedService) {}

        @Override
        public void onUpdate(CacheableApiElement queriedElement, Object oldValue) {
            onUpdate((LinkedService) queriedElement, oldValue);
        }

        public void onUpdate(LinkedService queriedElement, Object oldValue) {
            // do nothing
        }
    }

    public static class LinkedServicesCallback extends ElementArrayCallback {

        @Override
        public void onSuccess(CacheableApiElement[] elements, Subscription sub) {
            // Null entries and entries of other types are dropped, so the typed array can be
            // shorter than the input; for example, [a, null, b] yields an array of two.
            List<LinkedService> castInstances = new ArrayList<LinkedService>();
            for (CacheableApiElement o : elements) {
                if (o != null) {
                    if (o instanceof LinkedService) {
                        castInstances.add((LinkedService) o);
                    } else {
                        new StringBuilder("couldn't cast ").append(o.getClass().getName())
                                .append(" to LinkedService.  json: ").append(o.toJSON());
                    }
                }
            }
            onSuccess(castInstances.toArray(new LinkedService[castInstances.size()]), sub);
        }

        public void onSuccess(LinkedService[] linkedServices) {
            // do nothing
        }

        /**
         * By default this drops the subscription and forwards to the one-argument hook, so a
         * subclass overrides whichever overload it needs.
         */
        public void onSuccess(LinkedService[] linkedServices, Subscription subscription) {
            onSuccess(linkedServices);
        }
    }

    public static void fetchAuthorizationUrl(Context context, String service, final BaseResponseHandler callback) {
        Uri authorizationUrlUri = Uri.parse("/users/me/linked_services/authorization_url");
        // The builder encodes the service as a query parameter, so "nest" gives
        // "/users/me/linked_services/authorization_url?service=nest".
        authorizationUrlUri = authorizationUrlUri.buildUpon().appendQueryParameter("service", service).build();

        WinkRequests.getWithDefaults(context, authorizationUrlUri.toString(), new JsonResponseHandler() {
            @Override
            public final void onSuccess(JsonObject response) {
                // Only the authorization_url string is handed on, and the rest of the response is
                // discarded.
                callback.onSuccess(response.get("authorization_url").getAsString());
            }
        });
    }

    public static List<LinkedService> retrieveAll() {
        // The unchecked cast relies on saveAll having stored only LinkedService objects under the
        // same "linked_service" key.
        return (List<LinkedService>) retrieveList("linked_service");
    }

    public static void saveAll(List<LinkedService> list) {
        persistElements(list, "linked_service", null);
    }

    /**
     * Returns the first stored link whose service matches exactly, or null when service is null or
     * nothing matches. It reads the whole stored list on each call.
     */
    public static LinkedService findByService(String service) {
        if (service != null) {
            List<LinkedService> linkedServices = retrieveAll();
            for (LinkedService linkedService : linkedServices) {
                if (service.equals(linkedService.service)) {
                    return linkedService;
                }
            }
        }
        return null;
    }

    static {
        mServiceDisplayNameByType.put("dropcam", "Nest");
        mServiceDisplayNameByType.put("greenwave", "TCP");
        mServiceDisplayNameByType.put("chamberlain", "MyQ");
        mServiceDisplayNameByType.put("rachio", "Rach.io");
        mServiceDisplayNameByType.put("rachio_v2", "Rach.io");
        mServiceDisplayNameByType.put("honeywell", "Honeywell");
        mServiceDisplayNameByType.put("honeywell_oauth", "Honeywell");
        mServiceDisplayNameByType.put("rheem", "Rheem");
        mServiceDisplayNameByType.put("nest", "Nest");
        mServiceDisplayNameByType.put("brillion", "GE Wifi Connect");
        mServiceDisplayNameByType.put("hue", "Philips Hue");
        mServiceDisplayNameByType.put("sensi", "Sensi");
        mServiceDisplayNameByType.put("ecobee", "Ecobee");
        mServiceDisplayNameByType.put("ring", "Ring");
        mServiceDisplayNameByType.put("ihome", "iHome");
        mServiceDisplayNameByType.put("canary", "Canary");
        mServiceDisplayNameByType.put("generic", "Generic");
        mServiceDisplayNameByType.put("flex_living", "Flex Living");
        mServiceDisplayNameByType.put("facebook", "Facebook");
        mServiceDisplayNameByType.put("google", "Google Assistant");
        mServiceDisplayNameByType.put("google_now", "Google Now");
        mServiceDisplayNameByType.put("uber", "Uber");
        mServiceDisplayNameByType.put("fitbit_oauth2", "Fitbit");
        mServiceDisplayNameByType.put("amazon_alexa", "Amazon Alexa");
        mServiceDisplayNameByType.put("august", "August");
        mServiceDisplayNameByType.put("arlo", "Arlo");
        mServiceDisplayNameByType.put("sonos", "Sonos");
    }

}
