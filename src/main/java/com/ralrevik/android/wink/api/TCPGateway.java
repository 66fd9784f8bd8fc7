/*
 * Controls devices behind a local gateway by posting XML "gip" envelopes as form fields to the
 * gateway's server URL. Requests carry a token loaded from a local setting keyed by the gateway's
 * udid. Commands flow from sendCommand or sendCommandToAll through sendDeviceCommand to
 * postCommand, which uses one static async HTTP client, and results are relayed to device
 * callbacks. While mConnection is true, pollCarousel asks for a carousel report every 10 seconds.
 * CarouselCallback parses that report with mDocumentBuilder and feeds each device element to
 * applyStateReport, which merges the reading into the cached object and stores it.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;
import android.os.Handler;

import app.logging.Logger;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.ralrevik.android.wink.api.local.LocalDeviceHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;

/**
 * A gateway whose devices are controlled through XML commands posted to its server URL.
 */
public class TCPGateway extends CacheableApiElement implements LocalDeviceHandler {
    /**
     * A single client shared by every gateway instance, so proxy settings applied in postCommand
     * affect all of them.
     */
    private static transient AsyncHttpClient aClient = new AsyncHttpClient(true, 80, 443);

    /**
     * Read by isOnline and pollCarousel, and cleared by reset and by a failed carousel request.
     */
    transient volatile boolean mConnection = false;
    /**
     * Also used by CarouselCallback to parse carousel replies. It stays null if the factory cannot
     * build a parser.
     */
    transient DocumentBuilder mDocumentBuilder = null;

    public String mServerUrl;
    private String mToken;
    private String mMac;
    private String mSN;
    String mUdid;

    public TCPGateway() {
        super();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse DTDs so gateway responses can't pull in external entities
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Feature not supported by this parser; entity expansion is still turned off below
            }
            factory.setExpandEntityReferences(false);
            mDocumentBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Logger.d("No xml?  That's crazy talk");
        }
    }

    public TCPGateway(Context context, String serverUrl, String udid) {
        this();
        mServerUrl = serverUrl;
        mUdid = udid;

        // The token is the first element of the setting stored under this udid-specific key.
        // Without it, hasToken and supportsDevice return false.
        if (CacheableApiElement.hasLocalSetting("tcp_token_preference_" + mUdid)) {
            mToken = (String) CacheableApiElement.retrieveLocalSetting(context, "tcp_token_preference_" + mUdid).get(0);
        }
    }

    private void postCommand(Context context, String cmd, String data, AsyncHttpResponseHandler callback) {
        // Every command goes to the same endpoint, and the command name travels in the "cmd" form
        // field.
        String url = mServerUrl + "/gwr/gop.php";

        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPortString = System.getProperty("http.proxyPort");
        // System proxy properties are reapplied to the shared client on each call. A non-numeric
        // port makes Integer.parseInt throw NumberFormatException.
        if (proxyHost != null && proxyPortString != null) {
            aClient.setProxy(proxyHost, Integer.parseInt(proxyPortString));
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("cmd", cmd);
        requestParams.put("data", data);
        aClient.post(context, url, requestParams, callback);
    }

    @Override
    public final boolean isOnline() {
        return mConnection;
    }

    @Override
    public final boolean supportsDevice(WinkDevice device) {
        return hasToken();
    }

    @Override
    public final boolean supportsState(ObjectState state) {
        return true;
    }

    @Override
    public final void sendCommand(Context context, final WinkDevice device, String action, final WinkDevice.DeviceCallback callback) {
        sendDeviceCommand(context, device, device.getDesiredState(), callback);
    }

    private void sendDeviceCommand(Context context, final WinkDevice device, ObjectState state, final WinkDevice.DeviceCallback callback) {
        // Builds one cmd element per known key. For powered=true and brightness=0.5 this gives a
        // power value of 1 followed by a level value of 50. The cast truncates, so 0.333 becomes
        // 33. A state with neither key sends an envelope with no cmd.
        StringBuilder stateXml = new StringBuilder();
        if (state.hasValue("powered")) {
            stateXml.append(String.format("<cmd><type>power</type><value>%d</value></cmd>", (state.getBooleanOrDefault("powered", false) ? 1 : 0)));
        }

        if (state.hasValue("brightness")) {
            stateXml.append(String.format("<cmd><type>level</type><value>%d</value></cmd>", (int)(100 * state.getDouble("brightness"))));
        }

        // A null token is formatted as the text "null".
        String xmlData = String.format("<gip><version>1</version><token>%s</token><did>%s</did>%s</gip>", mToken, device.getLocalId(), stateXml.toString());

        postCommand(context, "DeviceSendCommand", xmlData, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                if (callback != null) {
                    callback.onSuccess(device);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
                if (callback != null) {
                    // A failure with no body reports an empty string instead of null.
                    callback.onFailure(error, data != null ? new String(data) : "");
                }
            }
        });
    }

    @Override
    public final void sendCommandToAll(Context context, List<WinkDevice> deviceList, ObjectState devicesState, String action, final DeviceListCallback listCallback) {
        // An empty list returns at once, and no listCallback method is called.
        final int deviceCount = deviceList.size();
        if (deviceCount == 0) {
            return;
        }
        listCallback.onStart();
        // One callback is shared by every device and counts responses down from deviceCount.
        final WinkDevice.DeviceCallback deviceCallback = new WinkDevice.DeviceCallback() {
            int pending = deviceCount;
            List<WinkDevice> foundDevices = new ArrayList<>();

            // Synchronized so that concurrent responses decrement pending consistently. With 3
            // devices where one fails, the third response reports the 2 successes and then calls
            // onFinish.
            private synchronized void checkDone() {
                pending--;
                if (pending == 0 && listCallback != null) {
                    listCallback.onDevicesFound(foundDevices);
                    listCallback.onFinish();
                }
            }

            @Override
            public synchronized void onStart() {
                super.onStart();
            }

            @Override
            public synchronized void onSuccess(WinkDevice device) {
                foundDevices.add(device);
                checkDone();
            }

            @Override
            public void onFailure(Throwable throwable, String responseString) {
                checkDone();
            }
        };
        for (WinkDevice tcpDevice : deviceList) {
            sendDeviceCommand(context, tcpDevice, devicesState, deviceCallback);
        }
    }

    @Override
    public final void reset() {
        mConnection = false;
    }

    /**
     * Reads the child elements of one device report. "state" 1 means powered, "level" 75 becomes
     * brightness 0.75, and "offline" 1 sets connection to false. Other tags are ignored, and a
     * non-numeric level throws NumberFormatException.
     */
    public static void applyStateReport(Node stateReport, Map<String, WinkObjectReference> references) {
        String did = null;
        ObjectState newState = new ObjectState();

        for (Node node = stateReport.getFirstChild(); node != null; node = node.getNextSibling()) {
            String tag = node.getNodeName();
            String value = node.getTextContent();
            if ("state".equals(tag)) {
                newState.setValue("powered", value.equals("1"));
            } else if ("level".equals(tag)) {
                newState.setValue("brightness", Double.valueOf(value) / 100);
            } else if ("offline".equals(tag)) {
                newState.setValue("connection", !value.equals("1"));
            } else if ("did".equals(tag)) {
                did = value;
            }
        }

        // Reports with no did, or with a did the hub does not know, are dropped.
        if (did != null && references.containsKey(did)) {
            WinkObjectReference reference = references.get(did);
            if (reference != null) {
                ObjectWithState objectWithState = (ObjectWithState) APIService.getInstance().getCachedElement(reference);
                if (objectWithState != null) {
                    // The pending desired state is cleared before the reading is merged, and the
                    // result is stored with HUBNUB as its source.
                    objectWithState.setDesiredState(new ObjectState());
                    objectWithState.mergeReading(newState);
                    APIService.getInstance().storeElement(objectWithState, APIService.Source.HUBNUB, true);
                }
            }
        }
    }

    /**
     * Each call made while connected posts RoomGetCarousel and schedules itself again 10 seconds
     * later on the handler. The chain ends at the first tick that finds mConnection false. Two
     * separate calls start two chains.
     */
    final void pollCarousel(final Handler handler) {
        if (mConnection) {
            postCommand(ApiEnvironment.getContext(), "RoomGetCarousel", String.format("<gip><version>1</version><token>%s</token></gip>", mToken), new CarouselCallback(this));
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    pollCarousel(handler);
                }
            }, 10 * 1000);
        }
    }

    public final boolean hasToken() {
        return mToken != null;
    }

    @Override
    public String getPluralType() {
        return "tcp_gateways";
    }

    @Override
    public String getType() {
        return "tcp_gateway";
    }

    @Override
    protected final String getDeprecatedId() {
        return mUdid;
    }

    @Override
    protected final String getDeprecatedType() {
        return "tcp_gateway";
    }

    /**
     * The udid is both the current and the deprecated id.
     */
    @Override
    public String getId() {
        return mUdid;
    }
}
