// Stand-in for the vendor's com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbACKModeEnum, written
// from this project's callers (MdbSerialPortDriver), which only name the type; the SmartPOS
// terminal SDK and its device can't be had.
package com.dorvovan.oaf.apiv3.device.mdb.serialport;

public enum MdbACKModeEnum {
}
