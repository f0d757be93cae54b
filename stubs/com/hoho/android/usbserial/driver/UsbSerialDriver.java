// Stand-in for usb-serial-for-android (not served), written from this project's callers
// (customerDisplay.VFD437, Scale.CasPrIIScale, hardware.usb.CustomProber, PrintWizardActivity):
// a driver for one attached USB device and its serial ports.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
