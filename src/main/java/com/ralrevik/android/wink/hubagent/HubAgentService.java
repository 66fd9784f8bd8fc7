/*
 * Keeps a TLS connection to a remote agent alive, answers and dispatches the records it receives,
 * and pushes local device lists, groups, states and events up to it. Callers reach it only through
 * the static helpers, which send start intents carrying an action code; onStartCommand turns each
 * code into a message for WorkerHandler, which runs on its own thread and keeps the connection
 * state. A successful lookup of the socket endpoint starts a SocketThread that opens the socket,
 * authenticates, and loops reading framed records. Every outgoing write goes through one
 * single-thread executor. restartSocket reconnects after a randomized, doubling delay, and only
 * while Wi-Fi is up.
 */
package com.ralrevik.android.wink.hubagent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;

import com.message.protocol.LruIndex;
import com.message.protocol.MessageTypes;
import com.message.protocol.RecordStore;
import com.message.protocol.RecordStore.Record;
import com.message.protocol.MessageTypes.AuthenticateMessage;
import com.message.protocol.MessageTypes.DeviceAttributeMessage;
import com.message.protocol.MessageTypes.DeviceBasicMessage;
import com.message.protocol.MessageTypes.DeviceDetailsMessage;
import com.message.protocol.MessageTypes.DeviceIdMessage;
import com.message.protocol.MessageTypes.DeviceStateMessage;
import com.message.protocol.MessageTypes.DevicesMessage;
import com.message.protocol.MessageTypes.GenericEventMessage;
import com.message.protocol.MessageTypes.GroupMessage;
import com.message.protocol.MessageTypes.GroupsMessage;
import com.message.protocol.MessageTypes.LocalControlIdResponseMessage;
import com.message.protocol.MessageTypes.PingMessage;
import com.message.protocol.MessageTypes.ReceiptMessage;
import com.message.protocol.MessageTypes.StatusMessage;
import com.message.protocol.MessageTypes.VersionInfoMessage;
import com.cyteria.edisonservice.EdisonDevice;
import com.cyteria.edisonservice.EdisonGroup;
import com.google.common.util.concurrent.RateLimiter;
import com.ralrevik.android.wink.api.APIService;
import com.ralrevik.android.wink.api.ApiClient;
import com.ralrevik.android.wink.api.BaseResponseHandler;
import com.ralrevik.android.wink.api.GsonProvider;
import com.ralrevik.android.wink.api.Hub;
import com.ralrevik.android.wink.api.OAuth;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.ProjectOneMainActivity;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.edison.EdisonUtil;
import com.ralrevik.android.wink.projectone.edison.api.AttachedDevice;
import com.ralrevik.android.wink.projectone.edison.api.Button;
import com.ralrevik.android.wink.projectone.edison.api.LocalAttachedDevices;
import com.ralrevik.android.wink.projectone.edison.api.Switch;
import com.ralrevik.android.wink.projectone.localcontrol.LocalControlService;
import com.ralrevik.android.wink.projectone.provisioning.DeviceAuthentication;
import com.ralrevik.android.wink.util.BoundedCounter;
import com.ralrevik.android.wink.util.CrashTracker;
import com.ralrevik.android.wink.util.NetworkStatus;
import com.ralrevik.android.wink.util.PacketParcel;
import com.ralrevik.android.wink.util.SystemPropertyReader;
import com.ralrevik.android.wink.util.WifiUtil;
import com.norrefen.common.intercom.IntercomService;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import app.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class HubAgentService extends Service {

    /**
     * Local broadcast action sent by updateIds once per connection, after agentConnected has been
     * cleared by a disconnect or failure.
     */
    private static final String AGENT_CHECK_CONNECTED_BROADCAST = "agent.connected";
    /**
     * Action codes travel in the start intent's extras under PARCEL_ACTION and become Message.what
     * in onStartCommand. A code of 0, used when the extra is missing, matches no case and is
     * ignored.
     */
    protected static final int ACTION_NOTIFY_ACTOR_STATE = 1;
    protected static final int ACTION_START = 2;
    protected static final int ACTION_STOP = 3;
    protected static final int ACTION_SYNC = 4;
    protected static final int ACTION_TERMINATED = 5;
    protected static final int ACTION_TERMINATE = 6;
    protected static final int ACTION_RESTART = 7;
    protected static final int ACTION_PING = 8;
    protected static final int ACTION_SEND_GENERIC_EVENT = 9;
    protected static final int ACTION_SEND_BUTTON_PRESS = 10;
    protected static final int ACTION_SEND_PAIRING_MODE = 11;
    protected static final int ACTION_SEND_PACKET = 12;
    protected static final int ACTION_NOTIFY_ACTOR_STATE_DEBOUNCE = 13;
    protected static final int ACTION_REQUEST_DEVICE_DETAILS = 14;

    /**
     * Name of the preferences file that holds the OAuth JSON under PREF_OAUTH; saveAuth, loadAuth
     * and clearAuth all use it.
     */
    private static final String PREF_NAME = "HugAgent";
    private static final String PREF_OAUTH = "oauth";

    /**
     * Age in milliseconds after which an unanswered packet counts as stale. Twice this value,
     * 120000 ms, is the interval between pings.
     */
    private static final int TIMEOUT_READ = 60000;
    /**
     * Bounds of the reconnect backoff in milliseconds. The maximum is 128000, which is 500 doubled
     * exactly eight times, so repeated doubling from 500 lands on the cap rather than passing it.
     */
    private static final int BACKOFF_BASE = 500;
    private static final int BACKOFF_MAX = 1000*64*2;


    /**
     * Receives every record read from the socket via record.accept in SocketThread.
     */
    private HubAgentDispatcher commandHandler = new HubAgentDispatcher(this, ProjectOneApplication.getEdisonService());

    Socket socket;

    HandlerThread workerThread;
    WorkerHandler workerHandler;
    /**
     * Set by the SocketThread constructor and read by createSocket2 and by the authentication
     * step, so each new thread replaces the endpoint the next socket will use.
     */
    private ServerEndpoint socketInfo;
    SocketThread socketThread = null;
    OutputStream outputStream;
    private InputStream inputStream;

    private static boolean started = false;
    private static String apiUrl = null;
    PowerManager.WakeLock wakeLock;

    /**
     * Every packet written by sendPacket has its sequence number inserted here. ACTION_PING looks
     * at the entry after the head to judge whether the agent has stopped answering, and replaces
     * the index with a new one when it closes the socket for that reason.
     */
    LruIndex session = new LruIndex();
    long lastActivity = 0;
    /**
     * Shared by restartSocket, which doubles current up to end, and SocketThread, which resets it
     * once a socket opens.
     */
    private BoundedCounter backoff = new BoundedCounter(BACKOFF_BASE, BACKOFF_MAX);
    /**
     * Cleared whenever the link drops or the endpoint lookup fails, and set again by updateIds
     * after it has sent the agent.connected broadcast.
     */
    boolean agentConnected = false;
    /**
     * Written only by connectivityReceiver. While it is false, restartSocket schedules no
     * reconnect.
     */
    private boolean wifiConnected = false;

    /**
     * Local id taken from the last localControlIDResponse packet passed through
     * ACTION_SEND_PACKET. Outgoing messages carry it in their name field, or in other fields in
     * sendStatus and sendVersionInfo. It stays empty until that response has been seen.
     */
    String clientToken = "";

    /**
     * All socket writes, including receipts and the final close in onDestroy, run on this one
     * thread, so packets leave in the order they were queued.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds packets that arrived through ACTION_SEND_PACKET while the state was not CONNECTED.
     * ACTION_STOP empties it.
     */
    Queue<Record> pendingPackets = new LinkedList<Record>();

    /**
     * Allows one permit per second. A start or restart that comes sooner than that is turned into
     * a delayed retry through restartSocket instead of another endpoint request.
     */
    private RateLimiter rateLimiter = RateLimiter.create(1.0);
    private Handler networkHandler = new Handler();
    /**
     * Posted 60 s after Wi-Fi drops and removed again if Wi-Fi returns first, so NO_NETWORK is
     * broadcast only after a lasting outage.
     */
    private Runnable noNetworkRunnable = new Runnable() {
        @Override
        public void run() {
            NetworkStatus.broadcastStatus(HubAgentService.this, NetworkStatus.ConnectionStatus.NO_NETWORK);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The shared API service is started here and stopped in onDestroy, so its lifetime matches
        // this service.
        APIService.getInstance().start();


        Context context = getApplicationContext();
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
            if (wifiManager != null) {
                List<WifiConfiguration> nearWifiInfo = wifiManager.getConfiguredNetworks();
                if (nearWifiInfo != null) {
                    // remove the first configured network that has neither an SSID nor the hidden flag
                    for (WifiConfiguration config : nearWifiInfo) {
                        if (config.SSID == null && !config.hiddenSSID) {
                            boolean removed = wifiManager.removeNetwork(config.networkId);
                            if (removed) {
                                wifiManager.saveConfiguration();
                            }
                            break;
                        }
                    }
                }

            }
        }
        // The worker handler must exist before the receiver is registered, because
        // connectivityReceiver ignores events while workerHandler is null.
        workerThread = new HandlerThread("HubAgentWorker");
        workerThread.start();
        workerHandler = new WorkerHandler(workerThread.getLooper());
        getApplicationContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Builds a TLS socket that trusts only the certificates in the raw resource agent_ca. The
     * endpoint's path field is resolved as the host and its port field as the port. Any exception
     * leaves the result null, which SocketThread treats as a failed connection. A
     * StackOverflowError instead asks PowerManager to reboot the device. The resource stream is
     * closed in every case.
     */
    private Socket createSocket2() {

        Socket s = null;
        InputStream in = this.getResources().openRawResource(R.raw.agent_ca);
        try {
            InetAddress host = InetAddress.getByName(socketInfo.path);
            SSLContext sc = SSLContext.getInstance("TLS");
            KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
            // The key store is loaded from the resource with a null password. The trust manager
            // factory built from it supplies the only trust managers given to the TLS context, and
            // no key managers are supplied.
            ts.load(in, null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            s = sc.getSocketFactory().createSocket(host, socketInfo.port);
            // Keep-alive is switched on so a silent peer is eventually detected at the TCP level,
            // in addition to the ping check.
            s.setKeepAlive(true);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (StackOverflowError error) {
            Logger.debug("StackOverflowError Reboot relay");
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                pm.reboot(null);
            }
        } finally {
            try{
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Runs the state machine on workerThread's looper, one message at a time. State starts at
     * DISCONNECTED. START works from DISCONNECTED or TERMINATED, but RESTART works only from
     * DISCONNECTED, and TERMINATE never leaves TERMINATED. So after ACTION_STOP, only a new
     * ACTION_START can reconnect.
     */
    final class WorkerHandler extends Handler {
        private State state = State.DISCONNECTED;
        public WorkerHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case ACTION_START: {
                    // Moving to CONNECTING first makes a second START or RESTART that arrives
                    // before the endpoint lookup finishes a no-op.
                    if (state == State.DISCONNECTED || state == State.TERMINATED) {
                        state = State.CONNECTING;
                        // If the crash tracker has flagged a crash, or the rate limiter refuses,
                        // the connection attempt is skipped. restartSocket then sends TERMINATE,
                        // which returns the state to DISCONNECTED, and schedules another RESTART.
                        if (CrashTracker.crashed) {
                            Logger.error("Loop Of Death detected!");
                            restartSocket();
                            break;
                        }

                        if (!HubAgentService.this.rateLimiter.tryAcquire()) {
                            Logger.debug("Rate limited...");
                            restartSocket();
                            break;
                        }
                        // The stored access token is sent as a bearer token to the API's /socket
                        // path. The response handler runs on the main looper, so socketThread is
                        // assigned on the main thread.
                        OAuth oauth = loadAuth(HubAgentService.this);
                        Header header = new BasicHeader("Authorization", "Bearer " + oauth.access_token);
                        Header headers[] = new Header[]{header};
                        String url = getApiUrl(HubAgentService.this) + "/socket";
                        ApiClient.get(getApplicationContext(), url, headers, new BaseResponseHandler(Looper.getMainLooper()) {
                            @Override
                            public void onSuccess(String responseBody) {
                                try {
                                    // The response has to carry accessToken, ip and port as
                                    // strings. The endpoint built from them is also saved as JSON
                                    // under AgentSocketInfo in the ProjectOne preferences before
                                    // the socket thread starts.
                                    JSONObject jsonObject = new JSONObject(responseBody);
                                    String token = jsonObject.getString("accessToken");
                                    String ip = jsonObject.getString("ip");
                                    String port = jsonObject.getString("port");

                                    ServerEndpoint socketInfo = new ServerEndpoint(token, ip, port);
                                    getApplicationContext().getSharedPreferences("ProjectOne", Context.MODE_PRIVATE)
                                            .edit().putString("AgentSocketInfo", GsonProvider.getDefaultGson().toJson(socketInfo)).apply();

                                    socketThread = new SocketThread(socketInfo);
                                    socketThread.start();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  byte[] responseBody, Throwable error) {
                                // A 401 answer starts a token refresh instead of an immediate
                                // retry. A successful refresh is saved and then reconnects. A
                                // failed refresh also reconnects, but a 400 status first
                                // deactivates the hub and broadcasts deactivate_intent.
                                if (statusCode == 401) {
                                    // token has expired, try refreshing the token; the refresh
                                    // restarts the socket
                                    OAuth oauth = loadAuth(HubAgentService.this);
                                    DeviceAuthentication.refreshToken(HubAgentService.this, oauth,
                                            new OAuth.OAuthResponseHandler() {

                                                @Override
                                                public void onSuccess(
                                                        OAuth oAuth) {
                                                    saveAuth(
                                                            HubAgentService.this,
                                                            oAuth);
                                                    restartSocket();
                                                }

                                                @Override
                                                public void onFailure(
                                                        int statusCode,
                                                        Header[] headers,
                                                        byte[] responseBody,
                                                        Throwable error) {
                                                    Logger.error("refresh failed");
                                                    if (statusCode == 400) {
                                                        Logger.error("hub deleted deactivating");
                                                        ProjectOneMainActivity.deactivate(HubAgentService.this);
                                                        LocalBroadcastManager.getInstance(HubAgentService.this).sendBroadcast(new Intent("deactivate_intent"));
                                                    }
                                                    restartSocket();
                                                }
                                            });
                                } else {
                                    Logger.error("failed to get socket " + statusCode);
                                    restartSocket();
                                }
                                agentConnected = false;
                            }

                            @Override
                            public void onStart() {
                                super.onStart();
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                            }
                        });
                    }
                    break;
                }

                case ACTION_STOP: {
                    // TERMINATED is a state that START alone can leave, so reconnect attempts
                    // already scheduled become no-ops. Queued packets are dropped as well.
                    state = State.TERMINATED;
                    closeSocket();
                    agentConnected = false;
                    pendingPackets.clear();
                    break;
                }
                case ACTION_SYNC: {
                    // A sync is sent only while connecting or connected. syncAll writes through
                    // sendPacket, which skips writes while the socket is closed.
                    if (state == State.DISCONNECTED || state == State.TERMINATED) {
                    } else {
                        syncAll();
                    }

                    break;
                }
                case ACTION_TERMINATE: {
                    // Marks the link as down so the next RESTART can proceed. It is sent by
                    // restartSocket, by the connectivity receiver and by any write attempted on a
                    // closed socket.
                    if (state != State.TERMINATED) {
                        state = State.DISCONNECTED;
                        agentConnected = false;
                    }

                    break;
                }
                case ACTION_TERMINATED: {
                    // SocketThread sends this code once the socket is open and the authentication
                    // packet is queued. Here it promotes CONNECTING to CONNECTED, cancels any
                    // pending reconnect, and schedules the first ping 120 s later.
                    if(state == State.CONNECTING && workerHandler != null) {
                        state = State.CONNECTED;
                        workerHandler.removeMessages(ACTION_RESTART);
                        workerHandler.sendEmptyMessageDelayed(ACTION_PING, TIMEOUT_READ*2);
                    }

                    break;
                }
                // Does the same endpoint lookup and socket start as ACTION_START, but only from
                // DISCONNECTED. It is scheduled by restartSocket and by the connectivity receiver.
                case ACTION_RESTART: {
                    Logger.info("RESTART_AGENT " + state);
                    if (state == State.DISCONNECTED) {
                        state = State.CONNECTING;
                        if (CrashTracker.crashed) {
                            Logger.error("Loop Of Death detected!");
                            restartSocket();
                            break;
                        }

                        if (!HubAgentService.this.rateLimiter.tryAcquire()) {
                            Logger.debug("Rate limited...");
                            restartSocket();
                            break;
                        }
                        OAuth oauth = loadAuth(HubAgentService.this);
                        Header header = new BasicHeader("Authorization", "Bearer " + oauth.access_token);
                        Header headers[] = new Header[]{header};
                        String url = getApiUrl(HubAgentService.this) + "/socket";
                        ApiClient.get(getApplicationContext(), url, headers, new BaseResponseHandler(Looper.getMainLooper()) {
                            @Override
                            public void onSuccess(String responseBody) {
                                try {
                                    JSONObject jsonObject = new JSONObject(responseBody);
                                    String token = jsonObject.getString("accessToken");
                                    String ip = jsonObject.getString("ip");
                                    String port = jsonObject.getString("port");

                                    ServerEndpoint socketInfo = new ServerEndpoint(token, ip, port);
                                    getApplicationContext().getSharedPreferences("ProjectOne", Context.MODE_PRIVATE)
                                            .edit().putString("AgentSocketInfo", GsonProvider.getDefaultGson().toJson(socketInfo)).apply();

                                    socketThread = new SocketThread(socketInfo);
                                    socketThread.start();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  byte[] responseBody, Throwable error) {
                                if (statusCode == 401) {
                                    // token has expired, try refreshing the token; the refresh
                                    // restarts the socket
                                    OAuth oauth = loadAuth(HubAgentService.this);
                                    DeviceAuthentication.refreshToken(HubAgentService.this, oauth,
                                            new OAuth.OAuthResponseHandler() {

                                                @Override
                                                public void onSuccess(
                                                        OAuth oAuth) {
                                                    saveAuth(
                                                            HubAgentService.this,
                                                            oAuth);
                                                    restartSocket();
                                                }

                                                @Override
                                                public void onFailure(
                                                        int statusCode,
                                                        Header[] headers,
                                                        byte[] responseBody,
                                                        Throwable error) {
                                                    Logger.error("refresh failed");
                                                    if (statusCode == 400) {
                                                        Logger.error("hub deleted deactivating");
                                                        ProjectOneMainActivity.deactivate(HubAgentService.this);
                                                        LocalBroadcastManager.getInstance(HubAgentService.this).sendBroadcast(new Intent("deactivate_intent"));
                                                    }
                                                    restartSocket();
                                                }
                                            });
                                } else {
                                    Logger.error("failed to get socket " + statusCode);
                                    restartSocket();
                                }
                                agentConnected = false;
                            }

                            @Override
                            public void onStart() {
                                super.onStart();
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                            }
                        });
                    }
                    break;
                }

                case ACTION_PING: {
                    // Each ping run removes queued pings and then either closes the socket or
                    // sends a ping with sequence 0 and schedules the next one 120 s later. On the
                    // close path no new ping is scheduled, because the socket thread's exit leads
                    // to restartSocket and a later promotion schedules a fresh one.
                    if(state == State.CONNECTED && workerHandler != null) {
                        workerHandler.removeMessages(ACTION_PING);
                        // the oldest unanswered packet is older than the read timeout
                        if (session.head.next.key != 0L
                                && session.head.next.timestamp < System.currentTimeMillis() - TIMEOUT_READ) {
                            session = new LruIndex();
                            Logger.warn("agent not responding, closing socket");
                            closeSocket();
                        } else {
                            PingMessage ping = new PingMessage();
                            ping.payload = "Relay Ping";
                            ping.sequence = 0L;
                            sendPacket(ping.createRecord("ping"));
                            if (workerHandler != null) {
                                workerHandler.sendEmptyMessageDelayed(ACTION_PING, TIMEOUT_READ * 2);
                            }
                        }
                    }
                    break;
                }
                case ACTION_NOTIFY_ACTOR_STATE_DEBOUNCE: {
                    // Records a device whose state reports are being collected, keyed by numeric
                    // id, with the topic, token and expected attribute count read from the bundle.
                    // sendDeviceState uses these to decide when to reply with that token and
                    // topic. This case runs in any state.
                    Bundle bundle = (Bundle) msg.obj;
                    long id = bundle.getLong(PARCEL_ACTION_DEVICE_ID);
                    long topic = bundle.getLong(PARCEL_ACTION_DEVICE_TOPIC);
                    int len = bundle.getInt(PARCEL_ACTION_DEVICE_ATTR_LEN);
                    String token = bundle.getString(PARCEL_ACTION_DEVICE_CLIENT_TOKEN);

                    Logger.info("NOTIFY_ACTOR_STATE: DeviceState " + id + " attr len="+len);
                    pendingStates.put(id, new PendingState(topic, token, len));
                    break;
                }
                case ACTION_NOTIFY_ACTOR_STATE: {
                    // Builds and sends the current state of one device, looked up by its string
                    // id. The request is dropped while disconnected or terminated.
                    if (state == State.DISCONNECTED || state == State.TERMINATED) {
                    } else {
                        Bundle bundle = (Bundle) msg.obj;
                        String deviceId = bundle.getString(PARCEL_ACTION_DEVICE_ID);
                        sendDevice(deviceId);
                    }
                    break;
                }
                case ACTION_REQUEST_DEVICE_DETAILS: {
                    if (state == State.DISCONNECTED || state == State.TERMINATED) {
                    } else {
                        Bundle bundle = (Bundle) msg.obj;
                        String deviceId = bundle.getString(PARCEL_ACTION_DEVICE_ID);
                        // A null request record means the details message keeps its own sequence
                        // value instead of echoing a request's sequence number.
                        sendDeviceDetails(null, LocalAttachedDevices.attachedDeviceFromEdisonDevice(HubAgentService.this, deviceId));
                    }
                    break;
                }
                case ACTION_SEND_PAIRING_MODE: {
                    if (state == State.DISCONNECTED || state == State.TERMINATED) {
                    } else {
                        // The value read under hubagentservice.state becomes the name of a single
                        // attribute with sequence 1. It is sent with flags 0 and value 1 as a
                        // deviceState record.
                        Bundle parcel = (Bundle) msg.obj;
                        String stringValue = parcel.getString("hubagentservice.state");
                        Logger.info("sendPairingMode: " + stringValue);

                        DeviceStateMessage deviceStateMessage = new DeviceStateMessage();
                        List<DeviceAttributeMessage> attributeList = new ArrayList<DeviceAttributeMessage>();
                        DeviceAttributeMessage attr = new DeviceAttributeMessage();
                        attr.sequence = 1L;
                        attr.name = stringValue;
                        attributeList.add(attr);

                        deviceStateMessage.name = clientToken;
                        deviceStateMessage.flags = 0L;
                        deviceStateMessage.value = 1L;
                        deviceStateMessage.attributes = new DeviceAttributeMessage[attributeList.size()];
                        deviceStateMessage.attributes = attributeList.toArray(deviceStateMessage.attributes);
                        sendPacket(deviceStateMessage.createRecord("deviceState"));
                    }
                    break;
                }

                case ACTION_SEND_BUTTON_PRESS: {
                    if (state == State.DISCONNECTED || state == State.TERMINATED) {
                    } else {
                        Bundle parcel = (Bundle) msg.obj;
                        // The device id must be a decimal number because it is parsed into flags
                        // with Long.valueOf. When the intent comes from sendButtonPress there is
                        // no boolean extra, so getBoolean returns its default false and the first
                        // attribute is named FALSE. The device's attribute list must have at least
                        // one entry.
                        String deviceId = parcel.getString("hubagentservice.deviceid");
                        boolean stringValue = parcel.getBoolean("hubagentservice.state");

                        Logger.info("sendButtonPressState id=" + deviceId + " state="+stringValue);
                        AttachedDevice device = LocalAttachedDevices.attachedDeviceFromEdisonDevice(HubAgentService.this, deviceId);
                        if (device != null) {
                            DeviceStateMessage deviceStateMsg = new DeviceStateMessage();
                            List<DeviceAttributeMessage> attributes = device.getAgentAttributes(HubAgentService.this);
                            DeviceAttributeMessage attribute = attributes.get(0);
                            attribute.name = stringValue ? "TRUE" : "FALSE";
                            deviceStateMsg.name = clientToken;
                            deviceStateMsg.flags = Long.valueOf(deviceId);
                            deviceStateMsg.value = 1L;
                            deviceStateMsg.attributes = new DeviceAttributeMessage[attributes.size()];
                            deviceStateMsg.attributes = attributes.toArray(deviceStateMsg.attributes);
                            sendPacket(deviceStateMsg.createRecord("deviceState"));
                        }
                    }
                    break;
                }

                case ACTION_SEND_GENERIC_EVENT: {
                    if (state == State.DISCONNECTED || state == State.TERMINATED) {
                    } else {
                        Bundle parcel = (Bundle) msg.obj;
                        // sendGenericEvent puts both values as longs under these keys, so they are
                        // read back with getLong.
                        long id = parcel.getLong("hubagentservice.deviceid");
                        long event = parcel.getLong("hubagentservice.eventtype");

                        GenericEventMessage generic = new GenericEventMessage();
                        generic.deviceId = id;
                        generic.eventType = event;
                        sendPacket(generic.createRecord("genericEvent"));
                    }
                    break;
                }
                case ACTION_SEND_PACKET: {
                    Bundle parcel = (Bundle) msg.obj;
                    // Sent only when CONNECTED, and otherwise queued in pendingPackets. A
                    // localControlIDResponse that goes out here also sets clientToken from its
                    // localId, so later messages carry that id.
                    PacketParcel packet = parcel.getParcelable("hubagentservice.packet");
                    if (state == State.CONNECTED) {
                        if (packet != null) {
                            Logger.info("SEND_PACKET to Agent: " + packet.decrypt().key);
                            sendPacket(packet.decrypt());


                            if("localControlIDResponse".equals(packet.decrypt().key)) {
                                LocalControlIdResponseMessage localIdResponse = (LocalControlIdResponseMessage)packet.decrypt().type;
                                clientToken = localIdResponse.localId;
                                Logger.info("ClientToken=" + clientToken);
                            }
                        }
                    } else {
                        Logger.info("Save LCI packet since state is: " + state);
                        if (packet != null) {
                            pendingPackets.add(packet.decrypt());
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Main-thread handler, used to run updateIds 20 s after a device list is sent.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A new thread is started for each successful endpoint lookup. Its run method owns the read
     * loop. However run ends, its finally block calls restartSocket, so every disconnect, read
     * failure or bad frame leads to a scheduled reconnect.
     */
    final class SocketThread extends Thread {
        public SocketThread(ServerEndpoint serverEndpoint) {
            socketInfo = serverEndpoint;
        }

        @Override
        public final void run() {
            // Reads use a 1024-byte buffer. Larger payloads are gathered into a byte stream and
            // the buffer is replaced by that array, so later frames reuse the larger buffer.
            final int MAX_SOCKET_SIZE = 1024;
            int bytes = 0;
            byte buffer[] = new byte[MAX_SOCKET_SIZE];
            try {
                socket = createSocket2();
                if(socket != null) {
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();


                    // immediately send authentication packet
                    AuthenticateMessage auth = new AuthenticateMessage();
                    auth.token = socketInfo.host;
                    sendPacket(auth.createRecord("authenticate"));
                    backoff.reset();
                    if (workerHandler != null) {
                        workerHandler.sendEmptyMessage(ACTION_TERMINATED);
                    }
                    Logger.info("sendNetworkStatus CONNECTED");
                    NetworkStatus.broadcastStatus(HubAgentService.this, NetworkStatus.ConnectionStatus.CONNECTED);

                    // Each frame is a 20-byte header followed by header.offset payload bytes. The
                    // inner loop completes a short header read, and a stream end in the middle of
                    // a header throws IOException, which also ends the thread.
                    while ((bytes = inputStream.read(buffer, 0, 20)) != -1) {
                        if (bytes == 0) {
                            Logger.error("Read packet returned 0 byte.");
                            continue;
                        }
                        while (bytes < 20) {
                            int more = inputStream.read(buffer, bytes, 20 - bytes);
                            if (more == -1) {
                                throw new IOException("Stream ended while reading header");
                            }
                            bytes += more;
                        }
                        RecordStore.Header header = MessageTypes.readHeader(buffer);
                        // A null header from readHeader is treated as corrupt. The loop is left so
                        // the finally block closes and reconnects.
                        if (header == null) {
                            Logger.error("packet validateHash failed. Restart socket...");
                            break;
                        }

                        if((int) header.offset > MAX_SOCKET_SIZE) {
                            // payload larger than the buffer
                            ByteArrayOutputStream packet = new ByteArrayOutputStream();
                            int total = 0;
                            while ((bytes = inputStream.read(buffer, 0, Math.min(MAX_SOCKET_SIZE, (int) header.offset - total))) != -1) {
                                packet.write(buffer, 0, bytes);
                                total += bytes;
                                if (bytes == 0 || total >= (int) header.offset) {
                                    break;
                                }
                            }
                            if (total == 0) {
                                Logger.error("Read header returned 0 byte.");
                                continue;
                            }
                            buffer = packet.toByteArray();
                        } else {
                            // The payload is read into the start of the buffer, and further reads
                            // continue until offset bytes are present. A stream end partway
                            // through throws.
                            int read = inputStream.read(buffer, 0, (int)header.offset);
                            if (read == 0) {
                                Logger.error("Read header returned 0 byte.");
                                continue;
                            }
                            while (read != -1 && read < (int) header.offset) {
                                int more = inputStream.read(buffer, read, (int) header.offset - read);
                                if (more == -1) {
                                    throw new IOException("Stream ended while reading payload");
                                }
                                read += more;
                            }
                        }

                        // Records that toRecord cannot build are skipped without a receipt. Built
                        // records are dispatched first, and then receipted.
                        final Record record = header.toRecord(buffer);
                        if (record != null) {
                            Logger.info( " Command = " + record.key);
                            record.accept(commandHandler); // dispatch command

                            // reply with receipt.
                            if (!record.key.equals("receipt") && (record.header != null)) {
                                sendExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReceiptMessage reciept = new ReceiptMessage();
                                        reciept.receiptId = record.header.sequenceNumber;

                                        final Record rc = reciept.createRecord("receipt");
                                        byte[] packet = rc.toBytes();

                                        // Ordering against other writes comes from the single
                                        // executor thread that this task shares with sendPacket.
                                        synchronized (this) {
                                            if ((outputStream == null) || (socket == null) || (socket.isClosed())) {
                                                Logger.warn("socket currently closed, skipping receipt");
                                                workerHandler.sendEmptyMessage(ACTION_TERMINATE);
                                            } else if (socket.isConnected()) {
                                                try {
                                                    outputStream.write(packet);
                                                    outputStream.flush();
                                                } catch (Exception e) {
                                                    Logger.error("sendReceipt: write socket failure");
                                                    closeSocket();
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (UnknownHostException e) {
                Logger.info( " UnknownHostException");
                e.printStackTrace();
            } catch (IOException e) {
                Logger.info( " IOException");
                e.printStackTrace();
            } catch (RuntimeException e) {
                Logger.info( " RuntimeException");
                e.printStackTrace();
            } finally {
                restartSocket();
            }
        }
    }

    /**
     * Both handlers are created while the service object is built, so they post to the main
     * thread.
     */
    private Handler debounceHandler = new Handler();
    /**
     * Fires 4 s after the last deviceState sent for a pending device. It re-notifies every id
     * still pending, iterating over a copy of the keys so the table may change during the loop.
     */
    private Runnable debounceRunnable =new Runnable() {
        @Override
        public void run() {
            Logger.info("Debounce timed off");
            for(Long id : new ArrayList<Long>(pendingStates.keySet())) {
                String deviceId = String.valueOf(id);
                Logger.info("Sending state " + deviceId);
                HubAgentService.notifyDevice(HubAgentService.this, deviceId);
            }
        }
    };
    /**
     * Collected by ACTION_NOTIFY_ACTOR_STATE_DEBOUNCE. topic and token replace the sequence and
     * name of the final state message, and attrCount is the number of state sends to wait for.
     */
    final class PendingState {
        long topic;
        String token;
        int attrCount;
        public PendingState(long topic, String token, int attrCount) {
            this.topic = topic;
            this.token = token;
            this.attrCount = attrCount;
        }
    };
    /**
     * A synchronized table keyed by numeric device id. It is written on the worker thread and read
     * by the debounce runnable on the main thread.
     */
    Hashtable<Long, PendingState> pendingStates = new Hashtable<Long, PendingState>();
    /**
     * Schedules the next connection attempt. TERMINATE is sent first, so the state is DISCONNECTED
     * before the delayed RESTART runs. Without Wi-Fi, pending restarts are cancelled and the
     * connectivity receiver later starts a new attempt.
     */
    final void restartSocket() {
        Logger.info("restartSocketThread");
        if (workerHandler != null) {
            workerHandler.sendEmptyMessage(ACTION_TERMINATE);
        }

        if (!wifiConnected) {
            Logger.info("Wifi not connected, don't restart socket");
            workerHandler.removeMessages(ACTION_RESTART);
        } else {
            // double the backoff, capped at the maximum
            backoff.current *= 2;
            backoff.current = backoff.current > backoff.end ? backoff.end : backoff.current;
            Logger.info("getTimeout=" + backoff.current);
            if (backoff.current == BACKOFF_MAX) {
                if (!LocalControlService.isConnected()) {
                    Logger.info("sendNetworkStatus NO_INTERNET");
                    NetworkStatus.broadcastStatus(this, NetworkStatus.ConnectionStatus.NO_INTERNET);
                }
                backoff.reset();
            }
            // Closing the socket makes a running SocketThread's read fail, so that thread exits
            // into its own finally block.
            closeSocket();

            if (workerHandler != null) {
                workerHandler.removeMessages(ACTION_RESTART);
                workerHandler.sendEmptyMessage(ACTION_TERMINATE);
                Random random = new Random();
                int half = backoff.current / 2;
                // The delay is half the backoff plus a random amount below that half, so retries
                // from many devices are spread across the interval.
                workerHandler.sendEmptyMessageDelayed(ACTION_RESTART, half + random.nextInt(half));

            }
        }
    }

    /**
     * Closing a socket also closes its streams, so the two later blocks run only when the socket
     * was not closed by the first. Each step catches its own exception, so one failure does not
     * stop the rest.
     */
    final void closeSocket() {
        Logger.info("closing socket");
        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            if (outputStream != null && socket != null && !socket.isClosed()) {
                outputStream.close();
            }
        }catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            if (inputStream != null && socket != null && !socket.isClosed()) {
                inputStream.close();
            }
        }catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sends the full device list with all device states, using registration id 0.
     */
    public final void syncAll() {
        sendDevices(0L, true);
    }

    /**
     * Reacts to connectivity changes. Wi-Fi coming up restarts at once, replacing any queued
     * restart. Loss is acted on only after Wi-Fi had been seen up: it terminates the link and arms
     * the delayed NO_NETWORK broadcast. The intercom service is started or stopped in step with
     * these changes.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (WifiUtil.isConnected(context) && (workerHandler != null)) {
                    Logger.info("WIFI_CONNECTED");
                    wifiConnected = true;
                    networkHandler.removeCallbacks(noNetworkRunnable);
                    workerHandler.removeMessages(ACTION_RESTART);
                    workerHandler.sendEmptyMessage(ACTION_RESTART);
                    IntercomService.start(context);
                } else if (workerHandler != null && wifiConnected) {
                    Logger.info("WIFI_DISCONNECTED");
                    wifiConnected = false;
                    networkHandler.postDelayed(noNetworkRunnable, 60*1000);
                    workerHandler.removeMessages(ACTION_RESTART);
                    workerHandler.sendEmptyMessage(ACTION_TERMINATE);
                    agentConnected = false;
                    IntercomService.stop(context);
                }
            }
        }
    };

    /**
     * Extra keys shared by the static helpers and WorkerHandler. Several cases read these keys as
     * literal strings, so a changed value here must also be changed there.
     */
    private static final String PARCEL_ACTION = "hubagentserivce.action";
    private static final String PARCEL_ACTION_DEVICE_ID = "hubagentservice.deviceid";
    private static final String PARCEL_ACTION_DEVICE_TOPIC = "hubagentservice.topic";
    private static final String PARCEL_ACTION_DEVICE_ATTR_LEN = "hubagentservice.attr.lenght";
    private static final String PARCEL_ACTION_DEVICE_CLIENT_TOKEN = "hubagentservice.token";
    private static final String PARCEL_ACTION_DEVICE_EVENT_TYPE = "hubagentservice.eventtype";
    private static final String PARCEL_ACTION_DEVICE_EVENT_DATA = "hubagentservice.state";


    /**
     * The given text goes into statusDetail, while statusText carries clientToken.
     */
    public final void sendStatus(long statusCode, int statusFlags, String statusText) {
        StatusMessage message = new StatusMessage();
        message.statusCode = statusCode;
        message.statusDetail = statusText;
        message.statusFlags = statusFlags;
        message.statusText = clientToken;

        sendPacket(message.createRecord("status"));
    }

    /**
     * Fields are filled as the code assigns them: region gets the Wi-Fi IP in dotted form,
     * buildDate the uppercased MAC address or an empty string, manufacturer a system property,
     * firmwareVersion the build type, model the package version name, and hardwareVersion
     * clientToken.
     */
    public final void sendVersionInfo() {

        String packageVersion = "";

        VersionInfoMessage version = new VersionInfoMessage();
        WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        version.region = Formatter.formatIpAddress(wi.getIpAddress());
        version.buildDate = wi.getMacAddress() != null ? wi.getMacAddress().toUpperCase() : "";
        try {
            packageVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version.manufacturer = SystemPropertyReader.readSystemProperty("ro.build.edisonid");
        String buildType = Build.TYPE;
        // On user builds, a signed-in user with the beta_tester feature flag changes the reported
        // build type to beta.
        if ("user".equals(buildType)) {
            User.getAuthUser();
            if (User.hasFeatureFlag("beta_tester")) {
                buildType = "beta";
            }
        }
        version.firmwareVersion = buildType;
        version.model = packageVersion;
        version.serialNumber = "";
        version.bootloaderVersion = "";
        version.hardwareVersion = clientToken;
        Logger.debug("sendVersionInfo = " + version.manufacturer + " , " + version.firmwareVersion + " , " + version.model);
        sendPacket(version.createRecord("versionInfo"));
    }

    /**
     * Send all devices to the hub.
     */
    public final void sendDevices(long registrationId, boolean sendState) {
        // Does nothing when no device service is available. Service devices are listed with type 0
        // and locally attached devices with type 4. An attached device with no manufacturer id is
        // listed with id 0.
        if (ProjectOneApplication.getEdisonService() != null) {
            List<DeviceBasicMessage> prentets = new ArrayList<DeviceBasicMessage>();
            EdisonDevice[] devices = ProjectOneApplication.getEdisonService().getDevices();
            if (devices != null) {
                for (EdisonDevice device : devices) {
                    DeviceBasicMessage parent = new DeviceBasicMessage();
                    parent.deviceId = device.id;
                    parent.name = device.name;
                    parent.type = 0L;
                    prentets.add(parent);
                }
            }

            // also pass along the locally attached devices
            List<AttachedDevice> attach = LocalAttachedDevices.getDevices(this);
            for (AttachedDevice att : attach) {
                DeviceBasicMessage dbm = new DeviceBasicMessage();
                if (att.getManufacturerId() != null) {
                    dbm.deviceId = Long.valueOf(att.getManufacturerId());
                } else {
                    dbm.deviceId = 0L;
                }
                dbm.name = att.getName();
                dbm.type = 4L;
                prentets.add(dbm);
            }

            DevicesMessage msg = new DevicesMessage();
            msg.sequence = registrationId;
            msg.name = clientToken;
            msg.devices = prentets.toArray(new DeviceBasicMessage[prentets.size()]);

            Record toRecord = msg.createRecord("devices");
            sendPacket(toRecord);
            // When states are requested, attached devices are sent first and then each service
            // device, converted to an attached device. Every state goes through sendDeviceState,
            // so pending debounce entries are counted down here as well.
            if (sendState) {
                // also send the state of the attached devices
                for (AttachedDevice att : attach) {
                    sendDeviceState(null, att);
                }
                if (devices != null) {
                    for (EdisonDevice device : devices) {
                        AttachedDevice att2 = EdisonUtil.attachedDeviceFromEdisonDevice(device);
                        sendDeviceState(null, att2);
                    }
                }
            }
            prentets.clear();

            // updateIds runs 20 s later on the main thread, whether or not the list was delivered.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateIds();
                }
            }, 20 * 1000);
        }
    }
    /**
     * Sends the agent.connected broadcast once per connection cycle. It then asks the attached
     * devices with ids 4 and 5, which must be Buttons, and 1 and 2, which must be Switches, to set
     * their API ids. A missing device is skipped.
     */
    void updateIds() {
        Logger.info("updateIds");
        if (!agentConnected) {
            Logger.info("sendAgentConnected");
            Intent intent = new Intent(AGENT_CHECK_CONNECTED_BROADCAST);
            LocalBroadcastManager.getInstance(HubAgentService.this).sendBroadcast(intent);
            agentConnected = true;
        }
        Button button = (Button)LocalAttachedDevices.attachedDeviceFromEdisonDevice(HubAgentService.this, "4");
        if (button != null) {
            button.setApiId(HubAgentService.this);
        }
        button = (Button)LocalAttachedDevices.attachedDeviceFromEdisonDevice(HubAgentService.this, "5");
        if (button != null) {
            button.setApiId(HubAgentService.this);
        }
        Switch relay = (Switch)LocalAttachedDevices.attachedDeviceFromEdisonDevice(HubAgentService.this, "1");
        if (relay != null) {
            relay.setApiId(HubAgentService.this);
        }
        relay = (Switch)LocalAttachedDevices.attachedDeviceFromEdisonDevice(HubAgentService.this, "2");
        if (relay != null) {
            relay.setApiId(HubAgentService.this);
        }
    }

    /**
     * Sends every group from the device service with its member device ids and flags 0. When the
     * service returns no groups, an empty group list is still sent.
     */
    public final void sendGroups(long registrationId) {
        if (ProjectOneApplication.getEdisonService() != null) {
            Logger.info("sendGoups");
            List<GroupMessage> groups = new ArrayList<GroupMessage>();
            EdisonGroup[] edisonGoups = ProjectOneApplication.getEdisonService().getGroups();
            if (edisonGoups != null) {
                for (EdisonGroup group : edisonGoups) {
                    GroupMessage gm = new GroupMessage();
                    gm.groupId = group.id;
                    gm.name = group.name;
                    gm.flags = 0L;
                    List<DeviceIdMessage> devices = new ArrayList<DeviceIdMessage>();
                    for (int i = 0; i < group.getDeviceCount(); i++) {
                        DeviceIdMessage dm = new DeviceIdMessage();
                        dm.deviceId = group.getDeviceId(i);
                        devices.add(dm);
                    }
                    gm.deviceIds = devices.toArray(new DeviceIdMessage[devices.size()]);
                    groups.add(gm);
                }
            }


            GroupsMessage msg = new GroupsMessage();
            msg.sequence = registrationId;
            msg.name = clientToken;
            msg.groups = (GroupMessage[]) groups.toArray(new GroupMessage[groups.size()]);
            Record toRecord = msg.createRecord("groups");
            sendPacket(toRecord);
            groups.clear();
        }
    }

    /**
     * Queues one record for writing and returns at once. A null record throws on the executor
     * thread, not in the caller. A closed or missing socket drops the record and sends TERMINATE.
     * A write error closes the socket, which ends the read loop and triggers a reconnect.
     */
    public final void sendPacket(final Record packet) {
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {

                if (packet == null) {
                    throw new IllegalStateException("Null frame");
                }

                if ((outputStream == null) || (socket == null) || (socket.isClosed())) {
                    Logger.warn("socket currently closed, skipping packet");
                    workerHandler.sendEmptyMessage(ACTION_TERMINATE);
                } else {
                    Logger.info("Sending Packet = " + packet.key);
                    byte[] buffer = packet.toBytes();
                    synchronized (HubAgentService.this) {
                        // The sequence number is inserted before the write is attempted, so a
                        // write that fails still leaves an entry for the ping check.
                        session.insert(packet.header.sequenceNumber);
                        if (socket.isConnected()) {
                            try {
                                outputStream.write(buffer);
                                outputStream.flush();
                            } catch (Exception e) {
                                Logger.error("sendPacket write socket failure: " + e);
                                closeSocket();
                            }
                        }
                    }
                }
            }
        });
    }

    public final void sendDevice(String deviceId) {
        AttachedDevice device = LocalAttachedDevices.attachedDeviceFromEdisonDevice(this, deviceId);
        sendDeviceState(null, device);
    }
    /**
     * When a request record is given, its sequence number is echoed so the reply can be matched to
     * it.
     */
    public final void sendDeviceDetails(Record packet, AttachedDevice device) {
        if (device != null) {
            DeviceDetailsMessage message = device.getDeviceDetails();
            if (packet != null) {
                message.sequence = packet.header.sequenceNumber;
            }
            message.name = clientToken;
            sendPacket(message.createRecord("deviceDetails"));
        }
    }
    /**
     * Sends one device's state, using the manufacturer id as flags, or 0 without one. When that id
     * has a pending entry, each send re-arms the 4 s debounce and decrements attrCount. With a
     * count of 2, the first send leaves 1 and keeps the timer. The second reaches 0, cancels the
     * timer, swaps in the stored token and topic, and removes the entry.
     */
    protected final void sendDeviceState(Record packet, AttachedDevice device) {
        if (device != null) {
            DeviceStateMessage message = new DeviceStateMessage();
            if (packet != null) {
                message.sequence = packet.header.sequenceNumber;
            }
            if (device.getManufacturerId() != null) {
                message.flags = Long.valueOf(device.getManufacturerId());
            } else {
                message.flags = 0L;
            }

            List<DeviceAttributeMessage> attributes = device.getAgentAttributes(this);
            message.value = 1L;
            message.attributes = new DeviceAttributeMessage[attributes.size()];
            message.attributes = attributes.toArray(message.attributes);
            message.name = clientToken;

            if (pendingStates.containsKey(message.flags)) {
                debounceHandler.removeCallbacks(debounceRunnable);
                debounceHandler.postDelayed(debounceRunnable, 4000);
                pendingStates.get(message.flags).attrCount--;
                if (pendingStates.get(message.flags).attrCount <= 0) {
                    debounceHandler.removeCallbacks(debounceRunnable);
                    message.name = pendingStates.get(message.flags).token;
                    message.sequence = pendingStates.get(message.flags).topic;

                    // Removing through the entry iterator deletes only the first entry whose key
                    // equals flags.
                    Iterator<Map.Entry<Long, PendingState>> iterator = pendingStates.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Long, PendingState> pair = iterator.next();
                        if (pair.getKey().longValue() == message.flags) {
                            iterator.remove();
                            break;
                        }
                    }
                    Logger.info("sendDeviceState id=" + message.flags + " topic=" + message.sequence + " client_token=" + message.name);
                }
            }
            Record toRecord = message.createRecord("deviceState");
            sendPacket(toRecord);
        }
    }

    private enum State {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        TERMINATED
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A partial wake lock is acquired on the first start command, and again only if the
        // previous one is no longer held. It is released in onDestroy.
        if ((wakeLock == null) || (wakeLock.isHeld() == false)) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HubAgentService");
            wakeLock.acquire();
        }

        // The extras bundle becomes the message object, so each case reads its arguments from it.
        // Commands that arrive before the worker handler exists are dropped.
        Bundle extras = intent.getExtras();
        if ((extras != null) && (workerHandler != null)) {
            int action = extras.getInt(PARCEL_ACTION, 0);
            Message msg = workerHandler.obtainMessage(action, intent.getExtras());
            workerHandler.sendMessage(msg);
        }

        return START_NOT_STICKY;
    }

    /**
     * closeSocket is queued behind pending writes and the executor is given up to 1 s to finish.
     * The receiver is then unregistered and the worker looper quit, so any queued worker messages
     * are discarded.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if ((wakeLock != null) && wakeLock.isHeld()) {
            wakeLock.release();
        }
        APIService.getInstance().stop();
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                closeSocket();
            }
        });
        sendExecutor.shutdown();
        try {
            sendExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Logger.error("shutdownPool exception: " + ex.getMessage());
        }
        getApplicationContext().unregisterReceiver(connectivityReceiver);
        workerThread.quit();
    }

    /**
     * started is a static flag in this process. It stops repeated START intents, and the other
     * helpers send nothing while it is false. Only stop clears it.
     */
    public static void start(Context context) {
        if (!started) {
            Logger.info( "START");
            Intent intent = new Intent(context, HubAgentService.class);
            intent.putExtra(PARCEL_ACTION, ACTION_START);
            context.startService(intent);
            started = true;
        }
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, HubAgentService.class);
        intent.putExtra(PARCEL_ACTION, ACTION_STOP);
        context.startService(intent);
        started = false;
    }

    public static void requestSync(Context context) {
        if (started) {
            Intent intent = new Intent(context, HubAgentService.class);
            intent.putExtra(PARCEL_ACTION, ACTION_SYNC);
            context.startService(intent);
        }
    }

    /**
     * The device id is sent both to this service, for a state update, and to the local control
     * service with action 1.
     */
    public static void notifyDevice(Context context, String deviceId) {
        if (started) {
            Intent intent = new Intent(context, HubAgentService.class);
            intent.putExtra(PARCEL_ACTION, ACTION_NOTIFY_ACTOR_STATE);
            intent.putExtra(PARCEL_ACTION_DEVICE_ID, deviceId);
            context.startService(intent);

            Intent localControlService = new Intent(context, LocalControlService.class);
            localControlService.putExtra("RelayLocalControlService.action", 1);
            localControlService.putExtra("RelayLocalControlService.deviceid", deviceId);
            context.startService(localControlService);
        }
    }

    public static void sendButtonPressState(Context context, String deviceId, boolean stringValue) {
        if (started) {
            Intent intent = new Intent(context, HubAgentService.class);
            intent.putExtra(PARCEL_ACTION, ACTION_SEND_BUTTON_PRESS);
            intent.putExtra(PARCEL_ACTION_DEVICE_ID, deviceId);
            intent.putExtra(PARCEL_ACTION_DEVICE_EVENT_DATA, stringValue);
            context.startService(intent);
        }
    }

    public static void sendButtonPress(Context context, String deviceId) {
        if (started) {
            Intent intent = new Intent(context, HubAgentService.class);
            intent.putExtra(PARCEL_ACTION, ACTION_SEND_BUTTON_PRESS);
            intent.putExtra(PARCEL_ACTION_DEVICE_ID, deviceId);
            context.startService(intent);
        }
    }

    public static void sendPairingMode(Context context, String stringValue) {
        if (started) {
            Intent intent = new Intent(context, HubAgentService.class);
            intent.putExtra(PARCEL_ACTION, ACTION_SEND_PAIRING_MODE);
            intent.putExtra(PARCEL_ACTION_DEVICE_EVENT_DATA, stringValue);
            context.startService(intent);
        }
    }
    public static void sendGenericEvent(Context context, long deviceId, long eventType) {
        if (started) {
            Intent intent = new Intent(context, HubAgentService.class);
            intent.putExtra(PARCEL_ACTION, ACTION_SEND_GENERIC_EVENT);
            intent.putExtra(PARCEL_ACTION_DEVICE_ID, deviceId);
            intent.putExtra(PARCEL_ACTION_DEVICE_EVENT_TYPE, eventType);
            context.startService(intent);
        }
    }

    /**
     * The result is cached in a static field after the first call that has a context. A boolean
     * resource picks the staging or production address. With a null context, the production
     * address is returned without being cached.
     */
    public static String getApiUrl(Context context) {
        if (apiUrl == null) {
            if (context == null) {
                return "https://hub-api.service.example:443";
            }


            apiUrl = context.getResources().getBoolean(com.norrefen.common.R.bool.is_staging_build) ?
                    "https://hub-api-staging.service.example:443" : "https://hub-api.service.example:443";
        }

        return apiUrl;
    }

    /**
     * The OAuth data is stored as JSON before the hub lookup. When the lookup returns a hub, that
     * hub is persisted and its id is saved under myHub in the default preferences.
     */
    public static void saveAuth(Context context, OAuth oauth) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        String json = GsonProvider.getDefaultGson().toJson(oauth);
        prefs.edit().putString(PREF_OAUTH, json).apply();

        final Context appContext = context.getApplicationContext();
        Hub.fetchForUser(appContext, oauth, new WinkDevice.DeviceCallback() {
            @Override
            public void onSuccess(WinkDevice hub) {
                if (hub != null) {
                    hub.persist(appContext);

                    SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(appContext);
                    SharedPreferences.Editor editor = defaults.edit();
                    editor.putString("myHub", hub.getId());
                    editor.apply();
                }
            }
        });
    }

    /**
     * When nothing is stored, an empty JSON object is parsed, so the returned OAuth has its fields
     * at their default values rather than being null.
     */
    public static OAuth loadAuth(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        String json = prefs.getString(PREF_OAUTH, "{}");
        return GsonProvider.getDefaultGson().fromJson(json, OAuth.class);
    }

    /**
     * Clears every key in the agent's preferences file, not just the OAuth entry.
     */
    public static void clearAuth(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        prefs.edit().clear().apply();
    }

    /**
     * Binding is not supported. Clients control the service only through startService intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
