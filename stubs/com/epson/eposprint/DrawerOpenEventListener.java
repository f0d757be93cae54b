// Stand-in for Epson's ePOS-Print SDK (com.epson.eposprint), written from this project's callers
// (printers.EpsonPrinter, PrintWizardActivity); the SDK is not served and drives an Epson printer, a
// device that can't be had here.
package com.epson.eposprint;

public interface DrawerOpenEventListener {
    void onDrawerOpenEvent(String deviceName);
}
