// Stand-in for the vendor's com.sunmi.printerx.SdkException, written from this project's callers
// (printers.SunmiPrinter); the Sunmi printerx SDK is not served and drives the device's built-in
// printer.
package com.sunmi.printerx;

public class SdkException extends Exception {

    public SdkException(String message) {
        super(message);
    }
}
