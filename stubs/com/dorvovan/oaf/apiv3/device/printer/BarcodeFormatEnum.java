// Stand-in for the vendor's com.dorvovan.oaf.apiv3.device.printer.BarcodeFormatEnum, written from
// this project's callers (device.printer.Printer), which only name the type; the SmartPOS terminal
// SDK and its device can't be had.
package com.dorvovan.oaf.apiv3.device.printer;

public enum BarcodeFormatEnum {
}
