// Stand-in for the vendor's com.sunmi.cloudprinter.bean.PrinterDevice, written from this project's
// callers (SunmiPrinterManager, which only names it); the vendor's external printer library can't
// be had.
package com.sunmi.cloudprinter.bean;

public class PrinterDevice {
}
