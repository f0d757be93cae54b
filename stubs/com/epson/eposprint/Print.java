// Stand-in for Epson's ePOS-Print SDK (com.epson.eposprint), written from this project's callers
// (printers.EpsonPrinter); the SDK is not served and drives an Epson printer, a device that can't
// be had here. No Epson printer answers: openPrinter and sendData fail as with a printer that is
// switched off, which EpsonPrinter reports as "disconnected".
package com.epson.eposprint;

public class Print {
    private static final String NO_PRINTER = "No Epson printer is reachable (stand-in)";

    /**
     * Throws for any arguments; Epson's openPrinter throws only when the connection fails.
     */
    public void openPrinter(int deviceType, String deviceName, int enabled, int interval, int timeout) throws EposException {
        throw new EposException(NO_PRINTER);
    }

    public void sendData(Builder builder, int timeout, int[] status) throws EposException {
        throw new EposException(NO_PRINTER);
    }

    public void closePrinter() throws EposException {
    }

    /**
     * Listeners are dropped here, so no status event ever fires, unlike Epson's Print.
     */
    public void setPaperNearEndEventCallback(PaperNearEndEventListener listener) {
    }

    public void setOfflineEventCallback(OfflineEventListener listener) {
    }

    public void setOnlineEventCallback(OnlineEventListener listener) {
    }

    public void setCoverOkEventCallback(CoverOkEventListener listener) {
    }

    public void setBatteryStatusChangeEventCallback(BatteryStatusChangeEventListener listener) {
    }

    public void setBatteryOkEventCallback(BatteryOkEventListener listener) {
    }

    public void setDrawerClosedEventCallback(DrawerClosedEventListener listener) {
    }

    public void setDrawerOpenEventCallback(DrawerOpenEventListener listener) {
    }

    public void setPowerOffEventCallback(PowerOffEventListener listener) {
    }

    public void setPaperOkEventCallback(PaperOkEventListener listener) {
    }

    public void setPaperEndEventCallback(PaperEndEventListener listener) {
    }

    public void setCoverOpenEventCallback(CoverOpenEventListener listener) {
    }
}
