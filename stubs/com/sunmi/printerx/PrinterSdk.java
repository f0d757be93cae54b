// Stand-in for the vendor's com.sunmi.printerx.PrinterSdk, written from this project's callers
// (printers.SunmiPrinter); the Sunmi printerx SDK is not served and drives the device's built-in
// printer. A device that can't be had: a search finds no printer.
package com.sunmi.printerx;

import android.content.Context;

import com.sunmi.printerx.api.CashDrawerApi;
import com.sunmi.printerx.api.LineApi;

import java.util.Collections;
import java.util.List;

public class PrinterSdk {
    private static final PrinterSdk INSTANCE = new PrinterSdk();

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    /** Reports the printers of this device; without a printer service there are none. */
    public void getPrinter(Context context, PrinterListen listen) throws SdkException {
        // This never calls onDefPrinter, unlike the SDK, which reports the built-in printer as the
        // default.
        listen.onPrinters(Collections.<Printer>emptyList());
    }

    public void destroy() {
    }

    public interface Printer {
        LineApi lineApi() throws SdkException;

        CashDrawerApi cashDrawerApi() throws SdkException;
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }
}
