// Stand-in for the vendor's com.sunmi.printerx.style.BaseStyle, written from this project's callers
// (printers.SunmiPrinter); the Sunmi printerx SDK is not served and drives the device's built-in
// printer.
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;

/** Style of a new line. */
public class BaseStyle {
    private Align align = Align.LEFT;

    public static BaseStyle getStyle() {
        return new BaseStyle();
    }

    public BaseStyle setAlign(Align align) {
        this.align = align;
        return this;
    }
}
