// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.SearchCallback, written from this
// project's callers (BtHelper, LanHelper, UsbHelper, the app's PrinterSelectDialog); the vendor's
// external printer library can't be had.
package com.sunmi.externalprinterlibrary2;

import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;

public interface SearchCallback {
    void onFound(CloudPrinter printer);
}
