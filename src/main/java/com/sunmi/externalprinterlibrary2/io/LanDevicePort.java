/*
 * Sends and receives printer bytes over a plain TCP socket to a fixed host and port. connect and
 * reconnect build the socket with the blocking Socket constructor, so they wait on the network
 * before returning. Reads give up after LONG_TIMEOUT milliseconds. sendData and recvData return -1
 * when there is no socket or an I/O error occurs, and release closes the socket and fires
 * onDisConnect once.
 */
package com.sunmi.externalprinterlibrary2.io;

import android.content.Context;
import android.os.NetworkOnMainThreadException;

import com.sunmi.externalprinterlibrary2.ConnectCallback;

import java.io.IOException;
import java.net.Socket;

/**
 * @Desc LAN方式通信
 */

public class LanDevicePort extends DevicePort {

    /**
     * Read timeout set through setSoTimeout. A read waiting longer than this throws
     * SocketTimeoutException, which recvData turns into -1.
     */
    public static final int LONG_TIMEOUT = 2000;//ms
    private Socket client;
    private final String address;
    private final int port;

    public LanDevicePort(String address, int port) {
        this.port = port;
        this.address = address;
    }


    @Override
    public boolean isConnected() {
        // Socket.isConnected only says that the socket was once connected, so a peer hang-up shows
        // up only when a write or read fails.
        return client != null && client.isConnected();
    }

    @Override
    public void connect(Context context, ConnectCallback callback) {
        this.callback = callback;
        try {
            if (!isConnected()) {
                // The constructor resolves the host and connects in one step, with no connect
                // timeout.
                client = new Socket(address, port);
                client.setSoTimeout(LONG_TIMEOUT);
            }
            // After this point client is non-null, because a failed constructor jumps to the catch
            // block.
            if (client.isConnected() && callback != null) {
                callback.onConnect();
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailed(e.getMessage());
            }
        }
    }

    @Override
    public void reconnect() {
        // The old socket is always closed first, so reconnect always opens a fresh one instead of
        // keeping a stale one.
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            client = null;
        }
        try {
            // client was just set to null, so this check is always true here. A failure is only
            // printed and leaves client null.
            if (!isConnected()) {
                client = new Socket(address, port);
                client.setSoTimeout(LONG_TIMEOUT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release(Context context) {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            client = null;
        }
        if (callback != null) {
            callback.onDisConnect();
            callback = null;
        }
    }

    @Override
    public int sendData(byte[] data) {
        if (isConnected()) {
            try {
                client.getOutputStream().write(data);
            } catch (IOException | NetworkOnMainThreadException e) {
                e.printStackTrace();
                return -1;
            }
            // write sends all bytes or throws, so data.length is the count written.
            return data.length;
        }
        return -1;
    }

    @Override
    public int recvData(byte[] buf) {
        if (isConnected()) {
            try {
                // Returns -1 both at end of stream and on timeout or error, so the caller cannot
                // tell these apart.
                return client.getInputStream().read(buf);
            } catch (IOException | NetworkOnMainThreadException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }
}
