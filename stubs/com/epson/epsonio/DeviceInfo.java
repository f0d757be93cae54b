// Stand-in for Epson's device discovery library (com.epson.epsonio), written from this project's
// callers (PrintWizardActivity, dialog.AddPrinterDialog); the library is not served and finds Epson
// printers, devices that can't be had here. One printer that a search found.
package com.epson.epsonio;

public class DeviceInfo {
    private final String printerName;
    private final String deviceName;
    private final String macAddress;

    public DeviceInfo(String printerName, String deviceName, String macAddress) {
        this.printerName = printerName;
        this.deviceName = deviceName;
        this.macAddress = macAddress;
    }

    public String getPrinterName() {
        return printerName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
