/*
 * Lets the app control devices through a hub on the local network instead of through the cloud.
 * resolve matches a discovered gateway to a known Hub, then either reuses a cached local hub
 * object or builds a new one after fetchLocalToken gets a token scoped to local control. subscribe
 * starts a worker thread that runs fetchDevices on the calling thread and then reads the hub's
 * /updates event stream, merging each "put" event into the matching cached device. sendCommand and
 * sendCommandToAll post desired states straight to the hub. supportsDevice and supportsState gate
 * those calls on the capabilities that fetchDevices loads into mHubData, and reset ends the stream
 * and unregisters the hub.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Splitter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.ralrevik.android.wink.api.cache.HubHolder;
import com.ralrevik.android.wink.api.cache.StringPair;
import com.ralrevik.android.wink.api.local.LocalDeviceHandler;
import com.ralrevik.android.wink.api.local.LocalGateway;
import app.logging.Logger;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpException;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class LocalWinkHub extends CacheableApiElement implements LocalDeviceHandler
{
    private static boolean sCheckForStatus = true;

    /**
     * Base address of the hub with no trailing slash, because the constructor strips one. Every
     * endpoint is built by appending a path such as "/updates". resolve overwrites it when the
     * same hub reappears at a new address.
     */
    private String mUrl;
    /**
     * Id of the Hub this local hub belongs to. resolve compares it to decide on reuse, and the
     * stream and device code look the Hub up by it to reach its local-id references.
     */
    private String mId;
    OAuth mOAuth;
    /**
     * True whenever no event stream is being read. The inner read loop in subscribe runs while it
     * is false, and isOnline reports its negation. It is volatile because the worker writes it
     * while other threads read it or set it through reset.
     */
    private transient volatile boolean mStopped = true;
    /**
     * The reconnect loop in subscribe keeps opening new connections while this is true. reset and
     * fatal connection errors clear it to end retries.
     */
    private transient volatile boolean mResubscribe;
    private String mVersion;
    /**
     * Counts token refreshes triggered by 401 or 403 from /devices. A new subscription starts only
     * while it is at most 2.
     */
    private transient int mRefreshTokenCount = 0;
    private transient AsyncHttpClient mClient = new AsyncHttpClient();
    /**
     * The thread owning the current event stream. Each subscribe call replaces it, and a finishing
     * worker compares its own thread with this field to decide between reset and quitting quietly.
     */
    transient HandlerThread mWorker;
    transient Handler mWorkerHandler;
    /**
     * Hub capabilities, null until /hubs/me succeeds or answers 404. While it is null,
     * supportsDevice and supportsState both return false.
     */
    LocalHubData mHubData;
    String mKeyHash;

    /**
     * Read by checkStatus from the hub's plain-HTTP root. Only acceptingCreds and bundleId are
     * used, and acceptingCreds is compared as the string "true", not parsed as a boolean.
     */
    static class LocalHubStatus extends ApiElement
    {
        String acceptingCreds;
        String bundleId;
        String winkState;
        String networkState;
        String acceptingWifiConfig;
        String lastNetFailure;
        String lastWinkFailure;
    }

    /**
     * Capabilities read from /hubs/me. supported_devices holds plural type names compared with
     * getPluralType, and supported_attributes holds state keys compared with the keys of an
     * ObjectState.
     */
    static class LocalHubData extends ApiElement
    {
        String lci_server_version;
        String model_name;
        String bundle_id;
        List<String> supported_devices;
        List<String> supported_attributes;
    }

    /**
     * Looks the device id up in the local-id references of the Hub with the given id. Returns null
     * when no such Hub is known.
     */
    public static WinkObjectReference findReference(String hubId, String deviceId)
    {
        Hub hub = Hub.getById(hubId);
        return (hub!=null)
                ? (WinkObjectReference)hub.getLocalIdReferences().get(deviceId)
                :null;
    }

    /**
     * Start the path to discovery of potential access. Start by ensuring
     * there is a Hub matching the gateway. If there is, then try to re-use any
     * existing LocalWinkHub object for that Hub. If there is no matching
     * LocalWinkHub object then post an OAuth request to get a new token, scoped
     * to this hub.
     */
    public static void resolve(LocalGateway gateway, final LocalHubCallback callback)
    {
        Logger logger = null;
        logger.log("resolve: " + gateway.mUrl);
        final String uuid = gateway.mUuid;
        final String url = gateway.mUrl;

        // Both lookups are keyed by the gateway uuid: the Hub by its local id, and the cached
        // object by type "local_hub" and that uuid. That is the same pair getDeprecatedType and
        // getDeprecatedId give a constructed instance.
        final Hub winkHub = Hub.getByLocalId(uuid);
        final LocalWinkHub localWinkHub = (LocalWinkHub)retrieve("local_hub", uuid);

        if (winkHub!=null)
        {
            logger.log("Found [" + winkHub.getName() + "]");

            if (localWinkHub!=null)
            {
                // A cached object is reused only if it belongs to the same Hub. Its address is
                // refreshed because the gateway may have moved. A cached object for a different
                // Hub is cleared before a new token is requested.
                if (winkHub.getId().equals(localWinkHub.mId)) {
                    localWinkHub.mUrl = url;
                    logger.log("[" + winkHub.getName() + "] has access_token");
                    callback.onResolved(localWinkHub);
                    return;
                }
                else {
                    localWinkHub.clear(ApiEnvironment.getContext());
                }
            }

            // A failed token request is only logged, so the callback is not called in that case.
            fetchLocalToken(uuid, new OAuth.OAuthResponseHandler()
                {
                    @Override
                    public void onSuccess(OAuth auth)
                    {
                        logger.log("Got token for [" + winkHub.getName() + "]");
                        LocalWinkHub localWinkHub = new LocalWinkHub(url, uuid, auth, winkHub);
                        if (callback!=null)
                        {
                            callback.onResolved(localWinkHub);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String response)
                    {
                        logger.log("failed to get token");
                    }
                });

        } else {
            // No Hub claims this gateway's uuid, so the callback is not called.
            logger.log("Local hub doesn't exist");
        }
    }

    /**
     * Exchanges the stored refresh token for one scoped to "local_control" and to the given local
     * id. It posts the app credentials plus those fields to /oauth2/token. Without stored auth it
     * fails at once with an HttpException and an empty response.
     */
    public static void fetchLocalToken(String uuid, OAuth.OAuthResponseHandler callback)
    {
        Logger logger = null;
        logger.log("getLocalToken for " + uuid);
        JsonObject root = AppCredentials.toJsonObject();
        OAuth auth = WinkRequests.loadAuth();
        if (auth!=null)
        {
            root.addProperty("refresh_token", auth.refresh_token);
            root.addProperty("grant_type", "refresh_token");
            root.addProperty("scope", "local_control");
            root.addProperty("local_control_id", uuid);
            WinkRequests.postParams(ApiEnvironment.getContext(), "/oauth2/token", root, callback);
        }
        else
        {
            callback.onFailure(new HttpException("No auth token"), "");
        }
    }

    LocalWinkHub(String url, String uuid, OAuth oauth, Hub hub)
    {
        if (url.endsWith("/"))
        {
            mUrl = url.substring(0, url.length()-1);
        }
        else
        {
            mUrl = url;
        }
        mId = hub.getId();
        object_id = uuid;
        mOAuth = oauth;
        mKeyHash = hub.getDisplayStringValue("local_control_public_key_hash");
        WinkRequests.configureClient(ApiEnvironment.getContext(), mClient);

        Logger.log("LocalWinkHub, mId=" + mId + " hub=[" + hub.getName() + "]");
    }

    public static void checkStatus(String url)
    {
        String uri = Uri.parse(url).getHost();
        final String statusUrl = "http://" + uri;

        WinkRequests.getWithHeaders(ApiEnvironment.getContext(), statusUrl, (Header[]) null,
            new BaseResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error)
                {
                    super.onFailure(statusCode, headers, response, error);
                }

                @Override
                public void onSuccess(String json)
                {
                    super.onSuccess(json);
                    try {
                        LocalHubStatus status = GsonProvider.getDefaultGson().fromJson(json, LocalHubStatus.class);
                        if (status != null && "true".equals(status.acceptingCreds)) {
                            EventBus.getDefault().post(new StringPair(statusUrl, status.bundleId));
                        }
                    }
                    catch (JsonSyntaxException e) {
                        Crashlytics.log("Non JSON response = " + json);
                        Crashlytics.logException(e);
                    }
                }
            });
    }

    @Override
    public String getPluralType()
    {
        return "local_hubs";
    }

    /**
     * This id and the type below form the cache key that resolve passes to retrieve.
     */
    @Override
    protected final String getDeprecatedId()
    {
        return object_id;
    }

    @Override
    protected final String getDeprecatedType()
    {
        return "local_hub";
    }

    /**
     * Fetch the hub's devices, then listen on a worker thread for the
     * event stream of updates from the local hub.
     */
    public final void subscribe()
    {
        Logger logger = null;
        logger.log("subscribe to " + mUrl);

        // The no-argument Handler binds to the calling thread's Looper, so subscribe must run on a
        // thread that has one. fetchDevices is posted there, which keeps its requests off the
        // worker.
        final Handler mainHandler = new Handler();
        mWorker = new HandlerThread("LocalControlWorker");
        mWorker.start();
        // Captured so the finishing runnable can tell whether a later subscribe call has replaced
        // mWorker.
        final HandlerThread worker = mWorker;
        mWorkerHandler = new Handler(mWorker.getLooper());
        mWorkerHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fetchDevices();
                    }
                });

                // Makes up to three consecutive passes that receive no line. timeoutCount is reset
                // to 0 on every line read, so only back-to-back unproductive connections end the
                // loop: three timeouts in a row with nothing read stop it.
                mResubscribe = true;
                int timeoutCount = 0;
                BufferedReader serverStream = null;
                HttpsURLConnection conn = null;

                while (mResubscribe && timeoutCount < 3)
                {
                    timeoutCount++;
                    try
                    {
                        // Each pass opens a fresh connection with the current mOAuth token, so a
                        // token replaced by fetchDevices takes effect on the next pass.
                        URL url = new URL(mUrl + "/updates");
                        Logger.log(mWorker.getId() + " sub url -= " + url);
                        conn = (HttpsURLConnection)url.openConnection();
                        conn.setRequestProperty("Authorization", "Bearer " + mOAuth.access_token);
                        conn.setRequestProperty("Cache-Control", "no-cache");
                        conn.setRequestProperty("Accept", "text/event-stream");

                        SSLContext sslcontext = SSLContext.getInstance("TLS");
                        sslcontext.init(null, new TrustManager[]{new PinnedTrustManager()}, null);
                        cz.msebera.android.httpclient.conn.ssl.NoopHostnameVerifier hostnameVerifier = new cz.msebera.android.httpclient.conn.ssl.NoopHostnameVerifier();
                        conn.setHostnameVerifier(hostnameVerifier);
                        conn.setSSLSocketFactory(sslcontext.getSocketFactory());
                        // With a 15-second read timeout, a hub silent for longer raises
                        // SocketTimeoutException, which ends this pass and lets the outer loop
                        // reconnect.
                        conn.setReadTimeout(15000);
                        serverStream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        // Collects the "field: value" lines of one event until a line that does
                        // not split into two parts, at which point the event is applied and the
                        // map cleared.
                        Map<String, String> eventMap = new HashMap<String, String>();
                        Hub h = Hub.getById(mId);
                        if (h == null)
                        {
                            // No hub to apply updates to: close the stream and stop retrying
                            mResubscribe = false;
                            break;
                        }
                        Map<String, WinkObjectReference> dRefs = h.getLocalIdReferences();

                        // Cleared only after the connection is open and the Hub exists, so
                        // isOnline is true only while a stream is actually being read.
                        mStopped = false;
                        int emptyLines = 0;

                        while (!mStopped)
                        {
                            String inLine;
                            try
                            {
                                // A null line means the hub closed the stream. The pass ends and
                                // the outer loop may reconnect.
                                if ((inLine = serverStream.readLine()) == null)
                                {
                                    mStopped = true;
                                }
                                else
                                {
                                    emptyLines = 0;
                                    timeoutCount = 0;

                                    // Splits only at the first colon, trims both parts and drops
                                    // empty parts. "data: {"a":1}" gives ["data", "{"a":1}"]; a
                                    // blank line gives an empty list, and "event:" gives
                                    // ["event"]. Both of those fail the size check and dispatch
                                    // the collected event.
                                    Splitter splitter = Splitter.on(':').trimResults().omitEmptyStrings().limit(2);
                                    List<String> split = splitter.splitToList(inLine);
                                    if (split.size() != 2)
                                    {
                                        String event = eventMap.get("event");
                                        // Only "put" events, in any letter case, are applied.
                                        // Every other event is discarded when the map is cleared.
                                        if (event != null && event.equalsIgnoreCase("put"))
                                        {
                                            Gson gson = GsonProvider.getDefaultGson();
                                            String datastr = eventMap.get("data");
                                            if (datastr!=null)
                                            {
                                                new JsonParser();
                                                // The payload must be a JSON object whose "data"
                                                // member is a device. A payload that is not an
                                                // object raises ClassCastException, which the outer
                                                // catch turns into the end of resubscribing.
                                                JsonObject obj = (JsonObject) JsonParser.parseString(datastr);
                                                if (obj!=null && obj.has("data"))
                                                {
                                                    HubDevice hd = gson.fromJson(obj.get("data"), HubDevice.class);
                                                    // The device id is mapped through the Hub's local-id
                                                    // references. Events for devices with no reference,
                                                    // or with no cached object, are dropped.
                                                    WinkObjectReference ref = dRefs.get(hd.getId());

                                                    WinkDevice match = (WinkDevice)APIService.getInstance().getObject(ref);

                                                    if (ref != null && match != null) {
                                                        Logger.debug(mWorker.getId() + " found (dref) - " + match.getName() + " = " + match.getKey());
                                                        // Desired state is copied before the reading is
                                                        // merged. The updated object is then published with
                                                        // source HUBNUB.
                                                        match.setDesiredState(hd.getDesiredState());
                                                        match.mergeReading(hd);
                                                        APIService.getInstance().updateObject(match, APIService.Source.HUBNUB, true);
                                                    }
                                                }
                                            }
                                        }

                                        eventMap.clear();
                                    }
                                    else
                                    {
                                        // A repeated field replaces the earlier value, so an event
                                        // with two data lines keeps only the last one.
                                        eventMap.put(split.get(0), split.get(1));
                                    }
                                }
                            }
                            catch (SocketTimeoutException ex)
                            {
                                emptyLines++;
                                Logger.log(mWorker.getId() + " SocketTimeoutException " + emptyLines);
                                mStopped = true;
                            }
                            catch (StringIndexOutOfBoundsException ex)
                            {
                                // Logged, and reading continues with the next line.
                                Logger.log("ArrayOOB");
                            }
                            catch (ArrayStoreException ex)
                            {
                                Logger.log(mWorker.getId() + " ArrayStoreException from " + mUrl);
                                mStopped = true;
                            }
                        }
                    }
                    catch (MalformedURLException e)
                    {
                        // This and the following errors mark the stream as unrecoverable: the
                        // current pass ends and no reconnect follows.
                        Logger.log(mWorker.getId() + " MalformedURLException from " + mUrl);
                        mResubscribe = false;
                    }
                    catch (FileNotFoundException e)
                    {
                        Logger.log(mWorker.getId() + " FileNotFoundException from " + mUrl);
                        // getInputStream raises FileNotFoundException for a 404 response.
                        // Refreshing devices here lets the 401/403 handling in fetchDevices obtain
                        // a new token and subscribe again.
                        fetchDevices();
                        mResubscribe = false;
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        Logger.log(mWorker.getId() + " NoSuchAlgorithmException from " + mUrl);
                        mResubscribe = false;
                    }
                    catch (KeyManagementException e)
                    {
                        Logger.log(mWorker.getId() + " KeyManagementException from " + mUrl);
                        mResubscribe = false;
                    }
                    catch (ClassCastException e)
                    {
                        Logger.log(mWorker.getId() + " ClassCastException from " + mUrl);
                        mResubscribe = false;
                    }
                    catch (IOException e)
                    {
                        // Other I/O errors leave mResubscribe set, so the loop retries while
                        // timeoutCount stays below 3.
                        Logger.log(mWorker.getId() + " IOException from " + mUrl, e);
                    }
                    finally
                    {
                        // This runs on every pass, including the one that stops when the hub is
                        // gone, so no connection outlives its pass.
                        if (serverStream!=null)
                        {
                            try
                            {
                                serverStream.close();
                            }
                            catch (IOException e1)
                            {
                                Logger.log(mWorker.getId() + " IOException closing serverStream");
                            }
                        }
                        if (conn != null)
                        {
                            conn.disconnect();
                        }
                    }
                }

                // Only the newest worker resets the hub. A worker superseded by a later subscribe
                // call quits its own thread so that it does not stop the newer stream.
                if (worker == mWorker)
                {
                    reset();
                }
                else
                {
                    worker.quit();
                }
            }
        });
    }

    @Override
    public final void reset()
    {
        // Requires subscribe to have run, since it dereferences mWorker and mWorkerHandler. The
        // flags are checked only between reads, so a blocked readLine returns, at worst after the
        // read timeout, before the loops see them.
        Logger.log(mWorker.getId() + " Stopping " + mUrl);
        mStopped = true;
        mResubscribe = false;
        mWorkerHandler.getLooper().quit();
        APIService.getInstance().unregisterLocalHub(this);
    }

    /* (non-Javadoc)
     * @see com.ralrevik.android.wink.api.local.LocalDeviceHandler#isOnline()
     */
    @Override
    public final boolean isOnline()
    {
        return !mStopped;
    }

    /* (non-Javadoc)
     * @see com.ralrevik.android.wink.api.local.LocalDeviceHandler#supportsDevice(com.ralrevik.android.wink.api.WinkDevice)
     */
    @Override
    public final boolean supportsDevice(WinkDevice wd)
    {
        // Requires an open stream, loaded capabilities and a listed plural type. Under the 404
        // fallback, "light_bulbs" passes while any type not in that list fails.
        return isOnline() && mHubData!=null && mHubData.supported_devices!=null && mHubData.supported_devices.contains(wd.getPluralType());
    }

    /* (non-Javadoc)
     * @see com.ralrevik.android.wink.api.local.LocalDeviceHandler#supportsState(com.ralrevik.android.wink.api.ObjectState)
     */
    @Override
    public final boolean supportsState(ObjectState state)
    {
        // Every key of the state must be a supported attribute, so a state with no keys passes
        // once capabilities are loaded. Unlike supportsDevice, this does not check isOnline.
        if (mHubData!=null && mHubData.supported_attributes!=null)
        {
            int size = state.mValueHash.size();
            for (int i = 0; i < size; i++)
            {
                String next_key = state.mValueHash.keyAt(i);
                if (!mHubData.supported_attributes.contains(next_key))
                {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.ralrevik.android.wink.api.local.LocalDeviceHandler#sendCommand(android.content.Context, com.ralrevik.android.wink.api.WinkDevice, java.lang.String, com.ralrevik.android.wink.api.WinkDevice.DeviceCallback)
     */
    @Override
    public final void sendCommand(
        Context context,
        WinkDevice wd,
        String json,
        WinkDevice.DeviceCallback callback)
    {
        // With plural type "light_bulbs" and local id "7", the URL becomes mUrl +
        // "/light_bulbs/7/desired_state". The request carries the Bearer header from mOAuth and
        // wraps the device's current desired state.
        String url = mUrl + String.format("/%s/%s/desired_state", wd.getPluralType(), wd.getMasterLocalId());
        Logger logger = null;
        logger.log("Bulb has local control, send to hub + " + url);
        Header[] headers = new Header[]{mOAuth.getAuthHeader()};
        DesiredStateWrapper dsw = new DesiredStateWrapper(wd.getDesiredState());
        WinkRequests.executeElementRequest(mClient, context, url, headers, dsw, json, callback);
    }

    /**
     * Body for /hub_group: the local ids of all targeted devices and a single desired state
     * applied to each.
     */
    private static class LocalActivation extends ApiElement
    {
        List<String> local_id_array;
        ObjectState desired_state;
    }

    /* (non-Javadoc)
     * @see com.ralrevik.android.wink.api.local.LocalDeviceHandler#sendCommandToAll(android.content.Context, java.util.List, com.ralrevik.android.wink.api.ObjectState, java.lang.String, com.ralrevik.android.wink.api.local.LocalDeviceHandler.DeviceListCallback)
     */
    @Override
    public final void sendCommandToAll(
        Context context,
        final List<WinkDevice> devices,
        ObjectState state,
        String json,
        final DeviceListCallback callback)
    {
        Logger logger = null;
        LocalActivation activation = new LocalActivation();
        // Ids follow the order of the devices list, and each device contributes its master local
        // id.
        List<String> local_ids = new ArrayList<String>(devices.size());

        for (WinkDevice wd : devices)
        {
            local_ids.add(wd.getMasterLocalId());
        }

        activation.local_id_array = local_ids;
        activation.desired_state = state;

        String endpoint = mUrl + "/hub_group";
        logger.log("Group has local control, send to hub + " + endpoint);
        Header[] headers = new Header[]{mOAuth.getAuthHeader()};
        WinkRequests.executeElementRequest(mClient, context, endpoint, headers, activation, json, new BaseResponseHandler(){
            @Override
            public void onStart()
            {
                if (callback!=null)
                {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody)
            {
                if (callback!=null)
                {
                    // Reports the devices that were passed in, not anything parsed from the
                    // response body.
                    callback.onDevicesFound(devices);
                }
            }

            @Override
            public void onFailure(Throwable error, String content)
            {
                if (callback!=null)
                {
                    callback.onFailure(error, content);
                }
            }

            @Override
            public void onFinish()
            {
                if (callback!=null)
                {
                    callback.onFinish();
                }
            }

        });
    }

    public final void fetchDevices()
    {
        // Sends two independent requests with no ordering between their callbacks. /hubs/me loads
        // mHubData; any failure other than 404 leaves it unchanged.
        WinkRequests.getWithHeaders(ApiEnvironment.getContext(), mUrl + "/hubs/me", new Header[]{mOAuth.getAuthHeader()}, new BaseResponseHandler() {
            @Override
            public void onSuccess(String response)
            {
                super.onSuccess(response);
                Gson gson = GsonProvider.getDefaultGson();
                mHubData = gson.fromJson(response, LocalHubData.class);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error)
            {
                super.onFailure(statusCode, headers, response, error);
                if (statusCode == 404)
                {
                    // A 404 means the hub has no capabilities endpoint, so fixed defaults limited
                    // to bulbs and switches with basic light attributes are assumed.
                    mHubData = new LocalHubData();
                    mHubData.model_name = "unknown";
                    mHubData.lci_server_version = "1.0";
                    mHubData.supported_devices = Arrays.asList("light_bulbs", "binary_switches");
                    mHubData.supported_attributes = Arrays.asList("powered", "brightness", "hue", "saturation", "color_x", "color_y", "color_temperature", "color_model");
                }
            }
        });

        Logger logger = null;
        logger.log("fetchDevices for " + mUrl);
        String endpoint = mUrl + "/devices";
        // Each returned element is matched to a cached object by id through the Hub's local-id
        // references and merged the same way as stream events. Elements are cast to WinkDevice and
        // ObjectWithState.
        WinkRequests.getWithHeaders(ApiEnvironment.getContext(), endpoint, new Header[]{mOAuth.getAuthHeader()}, new ElementArrayCallback() {
            @Override
            public void onSuccess(CacheableApiElement[] elts)
            {
                Hub h = Hub.getById(mId);

                if (h != null)
                {
                    Map<String, WinkObjectReference> dRefs = h.getLocalIdReferences();

                    for (CacheableApiElement elt : elts) {
                        if (elt != null) {
                            WinkObjectReference ref = dRefs.get(elt.getId());

                            ObjectWithState match = (ref != null)
                                    ? (ObjectWithState)APIService.getInstance().getObject(ref)
                                    : null;

                            if (ref != null && match != null)
                            {
                                match.setDesiredState(((WinkDevice)elt).getDesiredState());
                                match.mergeReading((ObjectWithState) elt);
                                APIService.getInstance().updateObject(match, APIService.Source.HUBNUB, true);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error)
            {
                Logger logger = null;
                logger.log("fetchDevices onFailure " + statusCode);
                // The token was rejected. If the Hub also lacks a connection, a HubHolder is
                // posted so it can be shown as offline, and a new token is then requested.
                if (statusCode == 401 || statusCode == 403) {
                    final Hub hub = Hub.getById(mId);
                    if (hub != null && !hub.hasConnection(ApiEnvironment.getContext())) {
                        logger.log("show hub offline");
                        EventBus.getDefault().post(new HubHolder(hub));
                    }

                    if (hub != null) {
                        logger.log("getLocalToken for [" + hub.getName() + "]");
                    }

                    // Counted before the request, so the first two refreshes each start a new
                    // subscription. From the third on, the new token is stored but no subscription
                    // starts.
                    ++mRefreshTokenCount;

                    // The new token is scoped to getId() as the local control id. On success it
                    // replaces mOAuth, which later requests and stream connections use.
                    fetchLocalToken(getId(), new OAuth.OAuthResponseHandler() {
                        @Override
                        public void onSuccess(OAuth auth) {
                            Logger logger = null;
                            logger.log(mRefreshTokenCount + " Got token");
                            mOAuth = auth;
                            if (mRefreshTokenCount <= 2) {
                                subscribe();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String response) {
                            Logger logger = null;
                            logger.log("failed to get token");
                        }
                    });
                } else {
                    // Other status codes fall through to the base handler.
                    super.onFailure(statusCode, headers, response, error);
                }
            }
        });
    }

    /**
     * Called by resolve only when a usable local hub is available, whether cached or newly built.
     */
    public static interface LocalHubCallback
    {
        public void onResolved(LocalWinkHub localWinkHub);
    }
}
