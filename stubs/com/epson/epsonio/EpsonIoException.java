// Stand-in for Epson's device discovery library (com.epson.epsonio), written from this project's
// callers (PrintWizardActivity, dialog.AddPrinterDialog); the library is not served and finds Epson
// printers, devices that can't be had here.
package com.epson.epsonio;

public class EpsonIoException extends Exception {
    private final int status;

    public EpsonIoException(int status) {
        super("Epson I/O status " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
