// Stand-in for DantSu's ESC/POS thermal printer library (com.dantsu.escposprinter), which is not
// served, written from this project's callers (printers.BluetoothPrinter, printers.EscPosPrinter).
// A Bluetooth printer is a device that can't be had here: connect() always fails, so nothing is
// printed and the app reports the printer as not connected.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

public class BluetoothConnection extends DeviceConnection {
    private final BluetoothDevice device;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public BluetoothConnection connect() throws EscPosConnectionException {
        throw new EscPosConnectionException("Bluetooth printer " + device.getAddress() + " is not reachable (stand-in)");
    }

    @Override
    public BluetoothConnection disconnect() {
        outputStream = null;
        return this;
    }
}
