/*
 * Sends and receives printer bytes with USB bulk transfers to the attached device that matches a
 * vendor and product id. connect registers one broadcast receiver on the application context, then
 * looks for a matching device or reports failure. When permission is missing, it is requested
 * asynchronously and the receiver finishes setup once the grant arrives, so onConnect can come
 * after connect has returned. The same receiver asks for permission when a matching device is
 * plugged in and tears the link down when it is unplugged. initUsbEndpoint sets connection and the
 * endpoints, deInitUsbEndpoint clears them, and release also unregisters the receiver.
 */
package com.sunmi.externalprinterlibrary2.io;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.sunmi.externalprinterlibrary2.ConnectCallback;
import com.sunmi.externalprinterlibrary2.exceptions.IoException;

import java.util.HashMap;

/**
 * @Desc usb外接打印机
 */

public class UsbDevicePort extends DevicePort {

    /**
     * Both ids must match an attached device for this port to use it.
     */
    private final int pid;
    private final int vid;

    private UsbEndpoint inEndPoint;
    private UsbEndpoint outEndpoint;
    /**
     * Whether this is non-null is the only test isConnected makes.
     */
    private UsbDeviceConnection connection;

    public static final int LONG_TIMEOUT = 2000;//ms
    /**
     * Base action for the permission broadcast. The pid is appended to it, e.g. pid 1234 gives
     * ACTION_USB_PERMISSION + "_1234", so ports for different products do not react to each
     * other's grants.
     */
    public static final String ACTION_USB_PERMISSION = "com.sunmi.cloudprinter.USB_PERMISSION";
    /**
     * Null until the first connect. This guards against registering twice and lets release
     * unregister it.
     */
    private UsbBroadcastReceiver br;

    public UsbDevicePort(int vid, int pid) {
        this.pid = pid;
        this.vid = vid;
    }


    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public void connect(Context context, ConnectCallback callback) {
        this.callback = callback;

        // Registers the receiver only on the first connect. Later calls reuse the one already
        // registered.
        if (br == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(getLocalPermission());
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            br = new UsbBroadcastReceiver();
            // From API 33 the not-exported flag is passed, so only the system and this app can
            // deliver these broadcasts to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(br, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(br, filter);
            }
        }

        if (isConnected()) {
            if (callback != null) callback.onConnect();
        } else {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (manager != null) {
                HashMap<String, UsbDevice> deviceMap = manager.getDeviceList();
                // The first matching device wins. Returning here skips the failure report, and the
                // result arrives later through initUsbEndpoint's callbacks.
                for (UsbDevice device : deviceMap.values()) {
                    if (isLocalPrinter(device)) {
                        requestUsbPermission(context, device);
                        return;
                    }
                }
                if (callback != null)
                    callback.onFailed(IoException.USB_LOSS);
            } else if (callback != null) {
                callback.onFailed(IoException.USB_SERVICE_LOSS);
            }
        }
    }

    /**
     * Does nothing. A replugged printer is picked up instead by the attach branch of the receiver.
     */
    @Override
    public void reconnect() {
    }

    @Override
    public void release(Context context) {
        if (br != null) {
            // Unregisters on the application context, the same context the receiver was registered
            // on.
            context.getApplicationContext().unregisterReceiver(br);
            br = null;
        }
        deInitUsbEndpoint();
        if (callback != null) {
            callback.onDisConnect();
            callback = null;
        }
    }

    @Override
    public int sendData(byte[] data) {
        // Local copies keep a detach on another thread, which nulls the fields, from causing a
        // NullPointerException between the check and the transfer.
        UsbDeviceConnection conn = connection;
        UsbEndpoint out = outEndpoint;
        if (conn != null && out != null) {
            // Sends the whole array in one transfer. The result is the byte count, or a negative
            // value on failure or after LONG_TIMEOUT ms.
            return conn.bulkTransfer(out, data, data.length, LONG_TIMEOUT);
        }
        return -1;
    }

    @Override
    public int recvData(byte[] buf) {
        UsbDeviceConnection conn = connection;
        UsbEndpoint in = inEndPoint;
        if (conn != null && in != null) {
            return conn.bulkTransfer(in, buf, buf.length, LONG_TIMEOUT);

        }
        return -1;
    }

    private boolean isLocalPrinter(UsbDevice device) {
        return device.getProductId() == pid && device.getVendorId() == vid;
    }


    /**
     * Both the registration filter and the permission intent use this, so they always agree on the
     * action string.
     */
    private String getLocalPermission() {
        return ACTION_USB_PERMISSION + "_" + pid;
    }

    private void requestUsbPermission(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            if (manager.hasPermission(device)) {
                initUsbEndpoint(context, device);
            } else {
                // From API 31 a PendingIntent must declare its mutability. FLAG_MUTABLE lets the
                // system add the device and grant extras that the receiver reads.
                int flags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    //Android 12 兼容
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                Intent permissionIntent = new Intent(getLocalPermission());
                // Targets this package explicitly, so the not-exported receiver can receive the
                // grant broadcast.
                permissionIntent.setPackage(context.getPackageName());
                manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                        permissionIntent, flags));
            }
        } else {
            if (callback != null)
                callback.onFailed(IoException.USB_SERVICE_LOSS);
        }
    }

    private void initUsbEndpoint(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            // Only the first interface is used. When several endpoints share a direction, the last
            // one in the loop is kept.
            UsbInterface usbInterface = device.getInterface(0);
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                // 0x80 is the USB direction value for device-to-host (in), and 0x00 is
                // host-to-device (out).
                if (usbInterface.getEndpoint(i).getDirection() == 0x80) {
                    inEndPoint = usbInterface.getEndpoint(i);
                }
                if (usbInterface.getEndpoint(i).getDirection() == 0x00) {
                    outEndpoint = usbInterface.getEndpoint(i);
                }
            }

            UsbDeviceConnection conn = manager.openDevice(device);
            // claimInterface is called with force set to true, which detaches any kernel driver.
            // On failure the opened handle is closed, so it is not leaked.
            if (conn == null || !conn.claimInterface(usbInterface, true)) {
                if (conn != null) conn.close();
                if (callback != null) callback.onFailed(IoException.USB_LOSS);
                return;
            }
            // Set only after the interface is claimed, so isConnected never reports a half-opened
            // device.
            connection = conn;

            if (callback != null) {
                callback.onConnect();
            }
        }
    }

    private void deInitUsbEndpoint() {
        // The endpoints are cleared only when a connection existed, since they may hold values
        // from a failed open.
        if (connection != null) {
            connection.close();
            outEndpoint = null;
            inEndPoint = null;
            connection = null;
        }

        // Fires on every call, including a detach. The callback is kept, so a later reattach can
        // report onConnect again.
        if (callback != null) {
            callback.onDisConnect();
        }
    }

    private final class UsbBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (getLocalPermission().equals(action)) {
                // Treated as false when the extra is missing, so only an explicit grant continues
                // setup.
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permission) {
                    UsbDevice usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null && isLocalPrinter(usbDevice)) {
                        initUsbEndpoint(context, usbDevice);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Plugging in a matching printer starts the permission and setup chain without
                // calling connect again.
                UsbDevice usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null && isLocalPrinter(usbDevice)) {
                    requestUsbPermission(context, usbDevice);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                // Only a detach of the matching printer closes this connection. Other USB devices
                // are ignored.
                if (usbDevice != null && isLocalPrinter(usbDevice)) {
                    deInitUsbEndpoint();
                }
            }
        }
    }
}
