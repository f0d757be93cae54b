// Stand-in for usb-serial-for-android (not served), written from this project's callers: one
// serial port of a USB device, opened over an Android UsbDeviceConnection.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeoutMillis) throws IOException;

    /** Blocks until the device sends data; returns the number of bytes put into dest. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
