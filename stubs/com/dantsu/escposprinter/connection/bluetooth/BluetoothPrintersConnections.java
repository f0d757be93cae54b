// Stand-in for DantSu's ESC/POS thermal printer library (com.dantsu.escposprinter), which is not
// served, written from this project's callers (printers.BluetoothPrinter lists the bonded devices
// itself).
package com.dantsu.escposprinter.connection.bluetooth;

/**
 * Abstract here with no selectFirstPaired(); the library's class is concrete and lists paired
 * Bluetooth printers itself.
 */
public abstract class BluetoothPrintersConnections {

    public abstract BluetoothConnection[] getList();
}
