package com.sunmi.externalprinterlibrary2.io;

import android.content.Context;

import com.sunmi.externalprinterlibrary2.ConnectCallback;

/**
 * @Desc 物理通信抽象接口
 */

public abstract class DevicePort {

    /**
     * Set by connect and cleared by release in each port; package-private so subclasses here can
     * use it. While it is null, no connection events are reported.
     */
    ConnectCallback callback;


    /**
     * Determine if the connection is successful
     *
     * @return -
     */
    public abstract boolean isConnected();

    /**
     * Connect device
     *
     * @param context  -
     * @param callback -
     */
    public abstract void connect(Context context, ConnectCallback callback);

    /**
     * Reconnect device
     */
    public abstract void reconnect();

    /**
     * Release device
     *
     * @param context
     */
    public abstract void release(Context context);

    /**
     * send data
     *
     * @param data -
     * @return -
     */
    public abstract int sendData(byte[] data);

    /**
     * recv data
     *
     * @param buf -
     * @return -
     */
    public abstract int recvData(byte[] buf);
}
