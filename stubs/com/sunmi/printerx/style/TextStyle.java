// Stand-in for the vendor's com.sunmi.printerx.style.TextStyle, written from this project's callers
// (printers.SunmiPrinter); the Sunmi printerx SDK is not served and drives the device's built-in
// printer.
package com.sunmi.printerx.style;

/** Style of printed text. */
public class TextStyle {
    private int textSize = 24;
    private boolean bold;
    private boolean antiColor;
    private boolean underline;

    public static TextStyle getStyle() {
        return new TextStyle();
    }

    public TextStyle setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public TextStyle enableBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public TextStyle enableAntiColor(boolean antiColor) {
        this.antiColor = antiColor;
        return this;
    }

    public TextStyle enableUnderline(boolean underline) {
        this.underline = underline;
        return this;
    }
}
