// Stand-in for the vendor's com.sunmi.printerx.api.LineApi, written from this project's callers
// (printers.SunmiPrinter); the Sunmi printerx SDK is not served and drives the device's built-in
// printer.
package com.sunmi.printerx.api;

import android.graphics.Bitmap;

import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.enums.DividingLine;
import com.sunmi.printerx.style.BaseStyle;
import com.sunmi.printerx.style.BitmapStyle;
import com.sunmi.printerx.style.TextStyle;

/** Line printing on a printer. */
public interface LineApi {
    void initLine(BaseStyle style) throws SdkException;

    void addText(String text, TextStyle style) throws SdkException;

    void printText(String text, TextStyle style) throws SdkException;

    void printBitmap(Bitmap bitmap, BitmapStyle style) throws SdkException;

    void printDividingLine(DividingLine line, int height) throws SdkException;

    void autoOut() throws SdkException;
}
