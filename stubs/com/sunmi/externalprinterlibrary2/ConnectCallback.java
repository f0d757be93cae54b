// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.ConnectCallback, written from this
// project's callers (the io/*DevicePort classes); the vendor's external printer library can't be
// had.
package com.sunmi.externalprinterlibrary2;

public interface ConnectCallback {
    void onConnect();

    void onFailed(String message);

    void onDisConnect();
}
