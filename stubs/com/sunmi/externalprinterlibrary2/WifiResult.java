// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.WifiResult, written from this
// project's callers (SunmiPrinterManager, the app's WifiSelectDialog); the vendor's external
// printer library can't be had.
package com.sunmi.externalprinterlibrary2;

import com.sunmi.cloudprinter.bean.Router;

public interface WifiResult {
    void onRouterFound(Router router);

    void onFinish();

    void onFailed();
}
