// Stand-in for the vendor's com.dorvovan.oaf.apiv3.device.printer.GrayLevelEnum, written from this
// project's callers (device.printer.Printer, PrinterImpl, the app's printers.DorvoVanPrinter); the
// SmartPOS terminal SDK and its device can't be had.
package com.dorvovan.oaf.apiv3.device.printer;

public enum GrayLevelEnum {
    LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4
}
