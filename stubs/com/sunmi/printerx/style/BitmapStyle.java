// Stand-in for the vendor's com.sunmi.printerx.style.BitmapStyle, written from this project's
// callers (printers.SunmiPrinter); the Sunmi printerx SDK is not served and drives the device's
// built-in printer.
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;

/** Style of a printed bitmap. */
public class BitmapStyle {
    private Align align = Align.LEFT;

    public static BitmapStyle getStyle() {
        return new BitmapStyle();
    }

    public BitmapStyle setAlign(Align align) {
        this.align = align;
        return this;
    }
}
