// Stand-in for the vendor's com.dorvovan.oaf.apiv3.APIProxy, written from this project's callers
// (the app's printers.DorvoVanPrinter). The device engine drives the SmartPOS terminal's hardware
// through its native driver layer: a device that can't be had, so there is no engine.
package com.dorvovan.oaf.apiv3;

import android.content.Context;

public class APIProxy {

    /** The terminal's device engine, or null on a machine that is no SmartPOS terminal. */
    public static DeviceEngine getDeviceEngine(Context context) {
        return null;
    }
}
