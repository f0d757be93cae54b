/*
 * Checks a terminal over the network rather than Bluetooth. connectDevice calls
 * DeviceInfo.testConnection up to five times, and isActive checks whether the device URL for the
 * stored protocol version is reachable. Results are sent as local broadcasts with the
 * terminalConnectionStatus action and extra.
 */
package com.adyen.library.real;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

public class WifiConnection {

    private static final int CONNECTION_RETRY_COUNT = 5;
    private static final String tag = "adyen-lib-" + WifiConnection.class.getSimpleName();

    public static void connectDevice(DeviceInfo device, Context context) {
        Intent intent = new Intent("terminalConnectionStatus");
        boolean success = false;
        // Each try broadcasts CONNECTING, then either CONNECTED followed by a return, or
        // CONNECTING_FAILED followed by a 500 ms pause. One Intent is reused, and putExtra
        // overwrites the status each time.
        for (int i = 0; i < CONNECTION_RETRY_COUNT; i++) {
            intent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTING);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            success = device.testConnection();
            if (success) {
                intent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                return;
            }
            intent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTING_FAILED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                LogDiagnose.error(tag, "", e, true);
            }
        }
        // Sent only after all five tries fail.
        intent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.DISCONNECTED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isActive(DeviceInfo device, Context context) {
        DevicePreferences preferences = new DevicePreferences(context);
        String version = preferences.getProtocolVersion();
        // An empty stored protocol version defaults to v18.
        return UrlPostClient.isReachable(device.getUrl(Text.isEmpty(version) ? "v18" : version), true);
    }
}
