// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.printer.CloudPrinter, written from
// this project's callers (BtHelper, LanHelper, UsbHelper, SunmiPrinterManager, the app's
// printer_wizard.sunmi dialogs); the vendor's external printer library can't be had.
package com.sunmi.externalprinterlibrary2.printer;

/**
 * A printer found by a search: over Bluetooth (name, mac), on the LAN (name, address, port) or on
 * USB (name, vid, pid).
 */
public class CloudPrinter {
    private final CloudPrinterInfo info = new CloudPrinterInfo();

    public CloudPrinter(String name, String mac) {
        info.name = name;
        info.mac = mac;
    }

    public CloudPrinter(String name, String address, int port) {
        info.name = name;
        info.address = address;
        info.port = port;
    }

    public CloudPrinter(String name, int vid, int pid) {
        info.name = name;
        info.vid = vid;
        info.pid = pid;
    }

    public CloudPrinterInfo getCloudPrinterInfo() {
        return info;
    }

    public static class CloudPrinterInfo {
        public String name;
        public String mac;
        public String address;
        public int port;
        public int vid;
        public int pid;
    }
}
