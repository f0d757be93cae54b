// Stand-in for DantSu's ESC/POS thermal printer library (com.dantsu.escposprinter), which is not
// served, written from this project's callers (printers.BluetoothPrinter, printers.EscPosPrinter).
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {

    public EscPosConnectionException(String message) {
        super(message);
    }
}
