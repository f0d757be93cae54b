// Stand-in for the vendor's com.sunmi.printerx.api.CashDrawerApi, written from this project's
// callers (printers.SunmiPrinter); the Sunmi printerx SDK is not served and drives the device's
// built-in printer.
package com.sunmi.printerx.api;

import com.sunmi.printerx.SdkException;

/** The cash drawer on a printer's port. */
public interface CashDrawerApi {
    void open(Runnable onOpened) throws SdkException;
}
