// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.SetWifiCallback, written from this
// project's callers (SunmiPrinterManager, the app's WifiSelectDialog); the vendor's external
// printer library can't be had.
package com.sunmi.externalprinterlibrary2;

public interface SetWifiCallback {
    void onSetWifiSuccess();

    void onConnectWifiSuccess();

    void onConnectWifiFailed();
}
