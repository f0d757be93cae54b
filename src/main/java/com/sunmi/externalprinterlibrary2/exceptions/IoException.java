/*
 * Checked exception for Bluetooth and USB link setup failures, with fixed message texts. The
 * Bluetooth port passes the caught exception's message to ConnectCallback.onFailed, and the USB
 * port passes these constants to onFailed directly.
 */
package com.sunmi.externalprinterlibrary2.exceptions;

/**
 * @Desc IO 异常
 */
public class IoException extends Exception{

    public static final String BT_LOSS = "Bluetooth hardware not support!";
    public static final String BT_PERM = "Bluetooth permission is not granted";
    public static final String BT_ENABLE = "Bluetooth is closed!";
    public static final String BT_SERVICE_LOSS = "BluetoothManager get failed!";
    public static final String BT_BOND = "Bluetooth is not bonded!";

    public static final String USB_LOSS = "Cloud printer (Usb) not found!";
    public static final String USB_SERVICE_LOSS = "UsbManager get failed!";


    /**
     * The message is the text that reaches ConnectCallback.onFailed, so it is normally one of the
     * constants above.
     */
    public IoException(String message) {
        super(message);
    }
}
