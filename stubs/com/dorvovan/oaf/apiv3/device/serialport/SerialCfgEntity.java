// Stand-in for the vendor's com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity, written from
// this project's callers (SerialPortDriver), which only name the type; the SmartPOS terminal SDK
// and its device can't be had.
package com.dorvovan.oaf.apiv3.device.serialport;

public class SerialCfgEntity {
}
