// Stand-in for the vendor's com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioOutputEnum, written from
// this project's callers (GpioDriver), which only name the type; the SmartPOS terminal SDK and its
// device can't be had.
package com.dorvovan.oaf.apiv3.device.mdb.gpio;

public enum GpioOutputEnum {
}
