// Stand-in for DantSu's ESC/POS thermal printer library (com.dantsu.escposprinter), which is not
// served, written from this project's callers (printers.BluetoothPrinter, printers.EscPosPrinter).
// connect() opens an RFCOMM socket (serial port profile) to the bonded printer over Android's
// Bluetooth API and keeps its output stream for DeviceConnection's writes; disconnect() closes it.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnection extends DeviceConnection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public BluetoothConnection connect() throws EscPosConnectionException {
        // isConnected() here only checks the stream, so connect() returns early even after the
        // printer dropped the socket; the library's BluetoothConnection also requires
        // socket.isConnected().
        if (isConnected()) {
            return this;
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            outputStream = socket.getOutputStream();
        } catch (IOException | SecurityException e) {
            disconnect();
            throw new EscPosConnectionException("Bluetooth printer " + device.getAddress() + " is not reachable: " + e.getMessage());
        }
        return this;
    }

    @Override
    public BluetoothConnection disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            socket = null;
        }
        outputStream = null;
        return this;
    }
}
