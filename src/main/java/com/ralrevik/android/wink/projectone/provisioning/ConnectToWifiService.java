/*
 * Joins the Wi-Fi network named in an intent on the IntentService worker thread and reports the
 * outcome as a local broadcast. onHandleIntent requires an SSID and a security type, plus a
 * password unless the network is OPEN. It then calls uiPersistentConnectToNetwork and sends
 * CONNECTION_RESPONSE_ACTION with a boolean extra. A network with no saved entry is added with
 * settings that match its security type, enabled and, once WifiUtil.waitForWifi reports success,
 * saved. A network that is already saved is enabled, and removed again if the wait fails.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralrevik.android.wink.util.WifiConfig;
import com.ralrevik.android.wink.util.WifiUtil;

public class ConnectToWifiService extends IntentService {

    /**
     * Action of the local broadcast that carries the boolean result in EXTRA_CONNECTION_RESPONSE.
     */
    public static final String CONNECTION_RESPONSE_ACTION = "connectwifi.response";
    public static final String SSID_EXTRA = "connectwifi.ssid";
    public static final String SECURITY_EXTRA = "connectwifi.security";
    public static final String PASSWORD_EXTRA = "connectwifi.password";
    public static final String EXTRA_CONNECTION_RESPONSE = CONNECTION_RESPONSE_ACTION + ".extra";

    public static final String OBJECT_TOKEN_EXTRA = "object.token";

    private final static String WORKER_NAME = "wifi_connect";

    public ConnectToWifiService() {
        super(WORKER_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Each missing input throws, and no response broadcast is sent in those cases.
        if (extras == null) { throw new IllegalArgumentException("Intent must have extras"); }

        String networkName = extras.getString(SSID_EXTRA);
        if (networkName == null) { throw new IllegalArgumentException("Intent must include SSID"); }

        // The security type travels as a Serializable enum extra.
        WifiUtil.SecurityType securityType =
                (WifiUtil.SecurityType) extras.getSerializable(SECURITY_EXTRA);
        if (securityType == null) {
            throw new IllegalArgumentException("Intent must include security");
        }

        String password = extras.getString(PASSWORD_EXTRA);
        if (password == null && securityType != WifiUtil.SecurityType.OPEN) {
            throw new IllegalArgumentException("Intent must include password");
        }

        WifiConfig config = new WifiConfig(networkName, password, "", "");
        config.securityType = securityType;

        Intent responseIntent = new Intent(CONNECTION_RESPONSE_ACTION);

        // IntentService handles one intent at a time, so a later connect request starts only after
        // this one returns.
        boolean success = uiPersistentConnectToNetwork(this, config);

        responseIntent.putExtra(EXTRA_CONNECTION_RESPONSE, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
    }

    /**
     * Returns true only when a connection to the quoted SSID is confirmed by WifiUtil.waitForWifi,
     * and false in every other case.
     */
    private boolean uiPersistentConnectToNetwork(Context context, WifiConfig config) {
        boolean success = false;
        // Assignment inside the condition: success becomes true whenever a context is given, and
        // everything below runs only then.
        if (success = context != null) {
            // WifiConfiguration takes the SSID in double quotes. The same quoted form is used both
            // to find a saved network and to wait for the connection.
            String networkSSID = "\"" + config.ssid + "\"";

            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = networkSSID;
            configuration.hiddenSSID = true; // we need to scan for hidden SSID's

            int addedNetworkID = WifiUtil.getNetworkId(context, networkSSID);
            if (addedNetworkID == -1) { // not an existing network

                // OPEN and any unlisted type fall through to the no-key setup. PSK and EAP share
                // the WPA-PSK setup, with the password as the quoted pre-shared key. WEP stores
                // the raw password as key 0.
                switch (config.securityType) {
                    case OPEN:
                    default:
                        // this is an open network, make sure to make this clear to the wifi
                        // connection manager
                        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        break;
                    case PSK:
                    case EAP:
                        // WPA
                        configuration.preSharedKey = "\"" + config.password + "\"";

                        configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

                        configuration.allowedKeyManagement.set(
                                WifiConfiguration.KeyMgmt.WPA_PSK);

                        configuration.allowedPairwiseCiphers.set(
                                WifiConfiguration.PairwiseCipher.TKIP);
                        configuration.allowedPairwiseCiphers.set(
                                WifiConfiguration.PairwiseCipher.CCMP);

                        configuration.allowedGroupCiphers.set(
                                WifiConfiguration.GroupCipher.TKIP);
                        configuration.allowedGroupCiphers.set(
                                WifiConfiguration.GroupCipher.CCMP);

                        break;
                    case WEP:
                        // WEP
                        configuration.wepKeys[0] = config.password;
                        configuration.wepTxKeyIndex = 0;

                        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        configuration.allowedAuthAlgorithms.set(
                                WifiConfiguration.AuthAlgorithm.SHARED);

                        configuration.allowedPairwiseCiphers.set(
                                WifiConfiguration.PairwiseCipher.TKIP);
                        configuration.allowedPairwiseCiphers.set(
                                WifiConfiguration.PairwiseCipher.CCMP);

                        configuration.allowedGroupCiphers.set(
                                WifiConfiguration.GroupCipher.WEP40);
                        configuration.allowedGroupCiphers.set(
                                WifiConfiguration.GroupCipher.WEP104);

                        break;
                }

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                success = wifiManager != null;
                if (success) {
                    // A negative id from addNetwork means nothing was added; the error is logged
                    // and the method returns false.
                    addedNetworkID = wifiManager.addNetwork(configuration);
                    if (success = addedNetworkID >= 0) {
                        wifiManager.enableNetwork(addedNetworkID, true);
                        success = WifiUtil.waitForWifi(context, networkSSID);
                        if (success) {
                            // The new network is persisted only after the connection is confirmed.
                            wifiManager.saveConfiguration();
                        }
                    } else {
                        Log.e("WifiUtil", "Error adding network " + addedNetworkID);
                    }
                }
            } else {
                // already configured network: connect to it, drop it again if that fails
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // This branch is reached for any lookup result other than -1, so a different
                // negative id still fails here.
                success = addedNetworkID >= 0 && wifiManager != null;
                if (success) {
                    wifiManager.enableNetwork(addedNetworkID, true);
                    success = WifiUtil.waitForWifi(context, networkSSID);
                    if (!success) {
                        wifiManager.removeNetwork(addedNetworkID);
                    }
                }
            }
        }

        return success;
    }

}
