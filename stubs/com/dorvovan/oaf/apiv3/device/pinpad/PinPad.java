// Stand-in for the vendor's com.dorvovan.oaf.apiv3.device.pinpad.PinPad, written from this
// project's callers (DeviceEngine), which only name the type; the SmartPOS terminal SDK and its
// device can't be had.
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface PinPad {
}
