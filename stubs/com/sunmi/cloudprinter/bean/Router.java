// Stand-in for the vendor's com.sunmi.cloudprinter.bean.Router, written from this project's callers
// (SunmiPrinterManager, the app's WifiSelectDialog); the vendor's external printer library can't be
// had.
package com.sunmi.cloudprinter.bean;

/** A Wi-Fi network that the printer sees. */
public class Router {
    private final String name;
    private final byte[] essid;
    private final boolean hasPwd;

    public Router(String name, byte[] essid, boolean hasPwd) {
        this.name = name;
        this.essid = essid;
        this.hasPwd = hasPwd;
    }

    public String getName() {
        return name;
    }

    public byte[] getEssid() {
        return essid;
    }

    public boolean isHasPwd() {
        return hasPwd;
    }
}
