// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.StatusCallback, written from this
// project's callers (StatusTask, api/Print); the vendor's external printer library can't be had.
package com.sunmi.externalprinterlibrary2;

import com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus;

public interface StatusCallback {
    void onResult(CloudPrinterStatus status);
}
