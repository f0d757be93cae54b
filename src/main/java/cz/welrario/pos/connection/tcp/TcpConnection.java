/*
 * Sends ESC/POS bytes to a printer over a plain TCP socket, acting as a DeviceConnection for the
 * escposprinter library. The constructor settles the host and port. connect opens the socket and
 * gives its stream to the inherited outputStream, send delegates to the superclass's send, and
 * disconnect drops the stream and the socket. connect and send both go through offMainThread, so
 * they can be called from the UI thread.
 */
package cz.welrario.pos.connection.tcp;

import android.os.Looper;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Raw TCP connection to a network (LAN) receipt printer, usually on port 9100. An address written
 * as "host:port" (the printer's stored IPv4 address) overrides the given port.
 */
public class TcpConnection extends DeviceConnection {
    protected Socket socket = null;
    protected String address;
    protected int port;
    /**
     * Milliseconds to wait for the printer to accept the connection.
     */
    protected int timeout;

    public TcpConnection(String address, int port, int timeout) {
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) {
            // A non-numeric suffix, as in "host:abc", makes the constructor throw
            // NumberFormatException.
            port = Integer.parseInt(address.substring(colon + 1).trim());
            address = address.substring(0, colon);
        }
        this.address = address.trim();
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    public TcpConnection connect() throws EscPosConnectionException {
        // When isConnected reports true, the existing socket is kept and nothing is reset.
        if (isConnected()) {
            return this;
        }
        offMainThread(() -> {
            try {
                // Each attempt gets a new socket; the timeout limits only the connect handshake,
                // not later writes.
                socket = new Socket();
                socket.connect(new InetSocketAddress(address, port), timeout);
                outputStream = socket.getOutputStream();
                // data is reset only after a successful connect, so content queued before
                // connecting is not carried over to this socket.
                data.reset();
            } catch (IOException e) {
                // Closes the half-open socket so the object is left disconnected before the
                // failure propagates; the message gives host:port followed by the IOException's
                // text in parentheses.
                disconnect();
                throw new EscPosConnectionException("Unable to connect to " + address + ":" + port + " (" + e.getMessage() + ")");
            }
        });
        return this;
    }

    @Override
    public void send() throws EscPosConnectionException {
        offMainThread(super::send);
    }

    protected interface IoCall {
        void run() throws EscPosConnectionException;
    }

    /**
     * Android refuses sockets on the main thread, where the sales report and the cash drawer print
     * from: there the call runs on a thread of its own, which the caller waits for.
     */
    protected static void offMainThread(IoCall call) throws EscPosConnectionException {
        // Off the UI thread, including on threads with no Looper at all, where myLooper returns
        // null, the call runs inline with no extra thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            call.run();
            return;
        }
        // A one-element array lets the lambda, which can capture only effectively final locals,
        // pass its checked failure back to the waiting caller.
        final EscPosConnectionException[] failure = new EscPosConnectionException[1];
        Thread thread = new Thread(() -> {
            try {
                call.run();
            } catch (EscPosConnectionException e) {
                failure[0] = e;
            }
        });
        thread.start();
        try {
            // join blocks the UI thread for the whole call, up to the connect timeout or the
            // length of the write, and it makes the worker's writes to failure[0] and the fields
            // visible here.
            thread.join();
        } catch (InterruptedException e) {
            // On interruption the flag is restored and waiting stops early; a failure the worker
            // records after that point is not reported.
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    @Override
    public TcpConnection disconnect() {
        // Works on an already closed connection: the buffer and stream are cleared again and the
        // socket step is skipped. A close failure is only printed, and the socket reference is
        // dropped either way.
        data.reset();
        outputStream = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        return this;
    }
}
