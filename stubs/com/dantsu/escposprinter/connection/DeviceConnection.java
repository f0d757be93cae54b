// Stand-in for DantSu's ESC/POS thermal printer library (com.dantsu.escposprinter), which is not
// served, written from this project's callers (printers.BluetoothPrinter, printers.EscPosPrinter,
// connection.tcp.TcpConnection). A connection to a printer: write() collects the bytes of a job,
// send() writes them to the stream that connect() opened.
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class DeviceConnection {
    protected OutputStream outputStream;
    protected ByteArrayOutputStream data = new ByteArrayOutputStream();

    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public abstract DeviceConnection disconnect();

    public boolean isConnected() {
        return outputStream != null;
    }

    public void write(byte[] bytes) {
        data.write(bytes, 0, bytes.length);
    }

    /**
     * Returns right after the flush; the library's send also sleeps briefly, scaled to the job's
     * byte count, before returning.
     */
    public void send() throws EscPosConnectionException {
        if (!isConnected()) {
            throw new EscPosConnectionException("Printer is not connected");
        }
        try {
            outputStream.write(data.toByteArray());
            outputStream.flush();
            data.reset();
        } catch (IOException e) {
            throw new EscPosConnectionException(e.getMessage());
        }
    }
}
