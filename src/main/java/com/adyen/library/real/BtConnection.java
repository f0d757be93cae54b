/*
 * Manages the single Bluetooth link to a payment terminal through one static MessageHandler shared
 * across the process. connectDevice first drops any existing link, then makes up to
 * MAX_CONNECTION_RETRY_COUNT attempts. Each attempt chooses between the terminal's service UUIDs
 * and a direct RFCOMM channel opened by reflection, and a connected socket's streams go to the
 * handler. Progress is sent as local broadcasts with the terminalConnectionStatus action. Each
 * device's cached UUID list and last working channel live in DevicePreferences under keys prefixed
 * by the device address. The adapter wrappers return null or false, or do nothing, when the device
 * has no Bluetooth adapter.
 */
package com.adyen.library.real;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.BTUtil;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.transport.MessageHandler;
import com.adyen.util.Text;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BtConnection {

    /**
     * Attempts per connectDevice call. The last attempt, index 4, rethrows its IOException instead
     * of retrying.
     */
    public static final int MAX_CONNECTION_RETRY_COUNT = 5;

    /**
     * The two service UUIDs the terminal may advertise; connectDevice compares the fetched UUID
     * strings against these same literals.
     */
    private static final String uuidNew = "00000000-AD1E-C007-AD1E-C007AD1EC007";
    private static final String uuidOld = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * One handler for the whole process. connectDevice replaces its connection, and isActive and
     * isBusy report on it.
     */
    private static final MessageHandler handler = new MessageHandler("Android");
    private static final String tag = "adyen-lib-" + BtConnection.class.getSimpleName();

    /**
     * Set by cancelConnect and cleared at the start of connectDevice. It is read only at the top
     * of each retry, so the attempt in progress still finishes.
     */
    private static boolean cancelConnect = false;
    /**
     * Static, so Looper.prepare is tried only on the first thread that asks for the adapter.
     */
    private static boolean looperAlreadyCalled = false;

    private BtConnection() {
    }

    public static boolean isActive() {
        return handler.isConnected();
    }

    public static boolean isBusy() {
        // Busy means connected and idle for less than 30000 in getIdleTime's units; a long-idle
        // connection is not busy.
        return handler.isConnected() && handler.getIdleTime() < 30000;
    }

    public static MessageHandler getHandler() {
        return handler;
    }

    public static void cancelConnect() {
        cancelConnect = true;
    }

    /**
     * synchronized keeps two connection loops from running at once. The method returns normally on
     * success, on cancel, when there is no adapter, or when every attempt ends without the handler
     * connecting. An IOException escapes only from a failed final attempt.
     */
    public static synchronized void connectDevice(DeviceInfo device, Context context, boolean isRegistering) throws IOException {
        // Clearing the flag here means a cancel requested before this call has no effect.
        cancelConnect = false;
        if (getDefaultAdapter() == null) {
            LogDiagnose.info(tag, "BluetoothAdapter no found!", true);
            return;
        }
        checkAndEnableBt(context);
        if (getDefaultAdapter().isDiscovering()) {
            if (getDefaultAdapter().cancelDiscovery()) {
                LogDiagnose.info(tag, "Cancel bluetooth discovery successful", true);
            } else {
                LogDiagnose.info(tag, "Cancel bluetooth discovery failed!", true);
            }
        }
        boolean sdpFailed = false;
        // Drops any existing link first; this also waits 500 ms.
        disconnectDevice();
        try {
            BluetoothDevice remoteDevice = getDefaultAdapter().getRemoteDevice(device.getAddress());
            DevicePreferences devicePreferences = new DevicePreferences(context);
            int connectionAttemptCounter = 0;
            while (connectionAttemptCounter < MAX_CONNECTION_RETRY_COUNT && !cancelConnect) {
                checkAndEnableBt(context);
                broadcastRetryCounter(context, connectionAttemptCounter);
                int cachedChannel = 0;
                BluetoothSocket socket = null;
                boolean supportUuidOld = false;
                boolean supportSdp = true;
                boolean supportUuidNew = false;
                try {
                    List<String> uuids = new ArrayList<>();
                    // UUIDs cached as a comma-separated string take priority; only when none are
                    // cached does the code query the device.
                    String uuidsString = devicePreferences.getString(remoteDevice.getAddress() + "_UUIDS");
                    if (!Text.isEmpty(uuidsString)) {
                        uuids.addAll(Util.split(uuidsString, ","));
                    } else {
                        BTUtil.fetchUuids(remoteDevice);
                        uuids = BTUtil.getUuids(remoteDevice);
                    }
                    // Service discovery is treated as usable only if one of the two known UUIDs is
                    // present. An empty list or a fetch error forces supportSdp to false.
                    if (uuids != null && uuids.size() > 0) {
                        supportUuidNew = uuids.contains("00000000-AD1E-C007-AD1E-C007AD1EC007");
                        supportUuidOld = uuids.contains("00001101-0000-1000-8000-00805F9B34FB");
                        supportSdp = supportUuidNew || supportUuidOld;
                    } else {
                        supportSdp = false;
                    }
                } catch (Exception e) {
                    LogDiagnose.error(tag, "", e, true);
                    supportUuidOld = false;
                    supportSdp = false;
                }
                try {
                    LogDiagnose.info(tag, String.format("Socket connect attempt: %s, address:%s, name:%s, state:%s, discovering:%s, supportSdp:%s, supportUuidNew:%s, supportUuidOld:%s, sdpFailed:%s, isRegistering:%s", Integer.valueOf(connectionAttemptCounter + 1), remoteDevice.getAddress(), remoteDevice.getName(), Integer.valueOf(getDefaultAdapter().getState()), Boolean.valueOf(getDefaultAdapter().isDiscovering()), Boolean.valueOf(supportSdp), Boolean.valueOf(supportUuidNew), Boolean.valueOf(supportUuidOld), Boolean.valueOf(sdpFailed), Boolean.valueOf(isRegistering)), true);
                    // Precedence is (!supportSdp && !isRegistering) || sdpFailed. A direct channel
                    // is used for an unregistered device with no known UUID, or on any attempt
                    // after service discovery failed.
                    if (!supportSdp && !isRegistering || sdpFailed) {
                        // no usable service record: connect to an RFCOMM channel directly
                        cachedChannel = getChannelToConnect(remoteDevice, devicePreferences, cachedChannel);
                        Method method = remoteDevice.getClass().getMethod("createRfcommSocket", Integer.TYPE);
                        LogDiagnose.info(tag, String.format("Creating socket binding using reflecting using channel %s, sdpFailed: %s", Integer.valueOf(cachedChannel), Boolean.valueOf(sdpFailed)), true);
                        socket = (BluetoothSocket) method.invoke(remoteDevice, Integer.valueOf(cachedChannel));
                    } else if (supportUuidNew) {
                        UUID uuid = UUID.fromString(uuidNew);
                        LogDiagnose.info(tag, String.format("Creating socket binding using UUID: %s", uuid), true);
                        socket = remoteDevice.createRfcommSocketToServiceRecord(uuid);
                    } else if (supportUuidOld) {
                        cachedChannel = getChannelToConnect(remoteDevice, devicePreferences, cachedChannel);
                        remoteDevice.getClass().getMethod("createRfcommSocket", Integer.TYPE);
                        LogDiagnose.info(tag, String.format("Creating socket binding using reflecting using channel %s, sdpFailed: %s", Integer.valueOf(cachedChannel), Boolean.valueOf(sdpFailed)), true);
                        socket = remoteDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    } else {
                        UUID uuid = connectionAttemptCounter % 2 == 0 ? UUID.fromString(uuidNew) : UUID.fromString(uuidOld);
                        LogDiagnose.info(tag, String.format("Creating socket binding using UUID: %s", uuid), true);
                        socket = remoteDevice.createRfcommSocketToServiceRecord(uuid);
                    }
                    socket.connect();
                    // cachedChannel resets to 0 on each attempt and getChannelToConnect never
                    // returns 0. So a channel is saved, and marked valid, only when a channel
                    // branch ran.
                    if (cachedChannel != 0) {
                        devicePreferences.putBoolean(remoteDevice.getAddress() + "_INVALID_CHANNEL", false);
                        devicePreferences.putInt(remoteDevice.getAddress() + "_CURRENT_CHANNEL", cachedChannel);
                    }
                    handler.connect(socket, new BufferedInputStream(socket.getInputStream()), socket.getOutputStream(), context);
                    // If the handler did not take the connection, the attempt fails without an
                    // exception and the loop retries.
                    if (handler.isConnected()) {
                        broadcastConnectionStatus(context, TerminalConnectionStatus.CONNECTED, null);
                        return;
                    }
                } catch (IOException ioe) {
                    // Either discovery-failure message switches the next attempt to the
                    // direct-channel branch and stops treating the call as registration. Any other
                    // IO error clears sdpFailed, so the UUID branches can be chosen again.
                    if (supportSdp && ioe != null && !Text.isEmpty(ioe.getMessage()) && (ioe.getMessage().contains("Service discovery failed") || ioe.getMessage().contains("Unable to start Service Discovery"))) {
                        sdpFailed = true;
                        isRegistering = false;
                    } else {
                        sdpFailed = false;
                    }
                    broadcastConnectionStatus(context, TerminalConnectionStatus.CONNECTING_FAILED, ioe.getMessage());
                    // The broken socket is closed before the retry, so the next attempt starts on
                    // a fresh one.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e2) {
                            LogDiagnose.error(tag, "Got exception when closing broken socket (expected)", e2, true);
                        }
                    }
                    LogDiagnose.error(tag, "problem connecting BT: ", ioe, true);
                    checkAndEnableBt(context);
                    // Counter 4 is the last pass, so the error goes to the outer catch, which
                    // rethrows it to the caller.
                    if (connectionAttemptCounter == MAX_CONNECTION_RETRY_COUNT - 1) {
                        throw ioe;
                    }
                }
                Log.i(tag, "Socket was not connected, trying again in 500ms");
                // Waits 500 ms between attempts. An interrupt here leaves the loop through the
                // outer catch and is only logged.
                Thread.sleep(500L);
                connectionAttemptCounter++;
            }
        } catch (Exception e3) {
            // Non-IO failures, such as reflection errors, are logged and swallowed here, so the
            // caller sees a normal return.
            LogDiagnose.error(tag, "problem connecting BT: ", e3, true);
            if (e3 instanceof IOException) {
                throw ((IOException) e3);
            }
        }
    }

    /**
     * Picks a channel from preferences. With the invalid flag set, stored 1 becomes 2, stored 2
     * becomes 1, and any other value falls back to cachedChannel; otherwise the stored channel is
     * reused. A result of 0 becomes 1, so a stored 0 with a 0 argument yields channel 1.
     */
    private static int getChannelToConnect(BluetoothDevice remoteDevice, DevicePreferences devicePreferences, int cachedChannel) {
        int channelToConnect = cachedChannel;
        boolean invalidChannel = devicePreferences.getBoolean(remoteDevice.getAddress() + "_INVALID_CHANNEL");
        int currentChannel = devicePreferences.getInt(remoteDevice.getAddress() + "_CURRENT_CHANNEL");
        if (invalidChannel) {
            if (currentChannel == 1) {
                channelToConnect = 2;
            } else if (currentChannel == 2) {
                channelToConnect = 1;
            }
        } else {
            channelToConnect = currentChannel;
        }
        return channelToConnect == 0 ? 1 : channelToConnect;
    }

    /**
     * The message extra is added only when it is non-empty.
     */
    private static void broadcastConnectionStatus(Context context, TerminalConnectionStatus status, String additionalMessage) {
        Intent intent = new Intent("terminalConnectionStatus");
        intent.putExtra("terminalConnectionStatus", status);
        if (!Text.isEmpty(additionalMessage)) {
            intent.putExtra("terminalConnectionMessage", additionalMessage);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Reports CONNECTING together with the zero-based attempt index, so receivers see the values 0
     * to 4.
     */
    private static void broadcastRetryCounter(Context context, int connectionAttemptCounter) {
        Intent intent = new Intent("terminalConnectionStatus");
        intent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTING);
        intent.putExtra("terminalConnectionRetryCounter", connectionAttemptCounter);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Called before and during the retry loop, so a radio switched off mid-connect is turned back
     * on; enabling blocks for 2000 ms.
     */
    public static void checkAndEnableBt(Context context) {
        if (!isOn()) {
            LogDiagnose.info(tag, "Got BT adapter disabled", true);
            enable(context);
        }
    }

    /**
     * Sleeps 500 ms after disconnecting. An interrupt ends the pause early and is logged.
     */
    public static void disconnectDevice() {
        handler.disconnect();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            LogDiagnose.error(tag, "Disconnect sleep interrupted", e, true);
        }
    }

    public static boolean isOn() {
        return getDefaultAdapter() != null && getDefaultAdapter().isEnabled();
    }

    /**
     * Looper.prepare throws if the thread already has a Looper; that exception is ignored, and the
     * flag is set either way.
     */
    public static BluetoothAdapter getDefaultAdapter() {
        if (!looperAlreadyCalled) {
            try {
                Looper.prepare();
            } catch (RuntimeException e) {
                // a Looper was already prepared for this thread
            }
            looperAlreadyCalled = true;
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isDiscovering() {
        return getDefaultAdapter() != null && getDefaultAdapter().isDiscovering();
    }

    /**
     * Like getBondedDevices and getAddress, this returns null when the device has no Bluetooth
     * adapter.
     */
    public static BluetoothDevice getRemoteDevice(String address) {
        if (getDefaultAdapter() != null) {
            return getDefaultAdapter().getRemoteDevice(address);
        }
        return null;
    }

    public static Set<BluetoothDevice> getBondedDevices() {
        if (getDefaultAdapter() != null) {
            return getDefaultAdapter().getBondedDevices();
        }
        return null;
    }

    public static String getAddress() {
        if (getDefaultAdapter() != null) {
            return getDefaultAdapter().getAddress();
        }
        return null;
    }

    public static void cancelDiscovery() {
        if (getDefaultAdapter() != null) {
            try {
                getDefaultAdapter().cancelDiscovery();
            } catch (Exception e) {
                LogDiagnose.error(tag, "", e, true);
            }
        }
    }

    /**
     * Asks the adapter to turn on, then sleeps 2000 ms before returning. Because enable() is
     * asynchronous, the adapter may still be starting afterwards.
     */
    public static void enable(Context context) {
        if (getDefaultAdapter() != null) {
            try {
                getDefaultAdapter().enable();
                Thread.sleep(2000L);
            } catch (Exception e) {
                LogDiagnose.error(tag, "", e, true);
            }
        }
    }

    /**
     * Mirror of enable: it asks the adapter to turn off, waits 2000 ms and logs any failure.
     */
    public static void disable(Context context) {
        if (getDefaultAdapter() != null) {
            try {
                getDefaultAdapter().disable();
                Thread.sleep(2000L);
            } catch (Exception e) {
                LogDiagnose.error(tag, "", e, true);
            }
        }
    }
}
