// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.exceptions.SearchException, written
// from this project's callers (SunmiPrinterManager, BtHelper, the app's PrinterSelectDialog); the
// vendor's external printer library can't be had.
package com.sunmi.externalprinterlibrary2.exceptions;

public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }
}
