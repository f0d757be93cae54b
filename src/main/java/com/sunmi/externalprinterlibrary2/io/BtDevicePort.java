/*
 * Sends and receives printer bytes over a Bluetooth socket to a device found by its MAC address.
 * connect looks up the device and opens the socket through BtHelper, and reports any IoException
 * text to the callback. reconnect reuses the device stored by the last connect, so connect has to
 * run first. sendData and recvData return -1 when there is no socket, the socket is not connected,
 * or an IOException occurs. release closes the socket, clears the device and fires onDisConnect
 * once.
 */
package com.sunmi.externalprinterlibrary2.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.sunmi.externalprinterlibrary2.ConnectCallback;
import com.sunmi.externalprinterlibrary2.exceptions.IoException;
import com.sunmi.externalprinterlibrary2.utils.BtHelper;

import java.io.IOException;

/**
 * @Desc 蓝牙打印机接口
 */

public class BtDevicePort extends DevicePort {

    private BluetoothSocket bluetoothSocket;
    private final String mac;
    private BluetoothDevice device;

    public BtDevicePort(String mac) {
        this.mac = mac;
    }


    @Override
    public boolean isConnected() {
        return bluetoothSocket != null && bluetoothSocket.isConnected();
    }

    @Override
    public void connect(Context context, ConnectCallback callback) {
        // The callback is stored before anything can fail, so a later release can still report
        // onDisConnect.
        this.callback = callback;
        // When a socket is already connected, no new lookup is done and onConnect is simply
        // reported again.
        if (!isConnected()) {
            try {
                device = BtHelper.getDevice(context, mac);
                bluetoothSocket = BtHelper.getConnectSocket(device);
            } catch (IoException e) {
                if (callback != null) {
                    callback.onFailed(e.getMessage());
                }
                return;
            }
        }
        if (callback != null) {
            callback.onConnect();
        }
    }

    @Override
    public void reconnect() {
        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                bluetoothSocket = null;
            }
            // Reuses the device from the last connect, and release sets it to null. Failures are
            // only printed, which leaves bluetoothSocket null and isConnected false.
            bluetoothSocket = BtHelper.getConnectSocket(device);
        } catch (IoException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release(Context context) {
        try {
            if (bluetoothSocket != null)
                bluetoothSocket.close();
            bluetoothSocket = null;
            device = null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even when close throws. Nulling the callback means a second release fires no
            // second onDisConnect.
            if (callback != null) {
                callback.onDisConnect();
                callback = null;
            }
        }
    }

    @Override
    public int sendData(byte[] data) {
        if (isConnected()) {
            try {
                // OutputStream.write either writes the whole array or throws, so the full length
                // is returned on success.
                bluetoothSocket.getOutputStream().write(data);
                return data.length;
            } catch (IOException e) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public int recvData(byte[] buf) {
        if (isConnected()) {
            try {
                // Blocks until data arrives. The result is the byte count, or -1 at end of stream,
                // which matches the error value.
                return bluetoothSocket.getInputStream().read(buf);
            } catch (IOException e) {
                return -1;
            }
        }
        return -1;
    }
}
