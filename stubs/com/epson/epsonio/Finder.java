// Stand-in for Epson's device discovery library (com.epson.epsonio), written from this project's
// callers (PrintWizardActivity, dialog.AddPrinterDialog); the library is not served and finds Epson
// printers, devices that can't be had here. A search sends nothing (no network broadcast, no USB
// probe) and finds no printer.
package com.epson.epsonio;

import android.content.Context;

public class Finder {

    public static void start(Context context, int deviceType, String findOption) throws EpsonIoException {
    }

    public static void stop() throws EpsonIoException {
    }

    public static DeviceInfo[] getDeviceInfoList(int filter) throws EpsonIoException {
        return new DeviceInfo[0];
    }
}
