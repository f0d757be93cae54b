// Stand-in for the vendor's com.dorvovan.oaf.apiv3.device.printer.AlignEnum, written from this
// project's callers (device.printer.Printer, the app's printers.DorvoVanPrinter); the SmartPOS
// terminal SDK and its device can't be had.
package com.dorvovan.oaf.apiv3.device.printer;

public enum AlignEnum {
    LEFT, CENTER, RIGHT
}
