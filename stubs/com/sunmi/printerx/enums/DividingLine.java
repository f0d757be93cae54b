// Stand-in for the vendor's com.sunmi.printerx.enums.DividingLine, written from this project's
// callers (printers.SunmiPrinter); the Sunmi printerx SDK is not served and drives the device's
// built-in printer.
package com.sunmi.printerx.enums;

public enum DividingLine {
    EMPTY
}
