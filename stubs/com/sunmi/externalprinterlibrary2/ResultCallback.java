// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.ResultCallback, written from this
// project's callers (TransTask, api/Print); the vendor's external printer library can't be had.
package com.sunmi.externalprinterlibrary2;

import com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus;

public interface ResultCallback {
    void onComplete();

    void onFailed(CloudPrinterStatus status);
}
