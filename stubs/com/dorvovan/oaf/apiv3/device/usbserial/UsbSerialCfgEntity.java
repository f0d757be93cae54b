// Stand-in for the vendor's com.dorvovan.oaf.apiv3.device.usbserial.UsbSerialCfgEntity, written
// from this project's callers (UsbSerial), which only name the type; the SmartPOS terminal SDK and
// its device can't be had.
package com.dorvovan.oaf.apiv3.device.usbserial;

public class UsbSerialCfgEntity {
}
