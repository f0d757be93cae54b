package com.dorvovan.oaf.apiv3.device.serialport;

/**
 * Contract for a serial port driver; every call except clrBuffer reports its outcome as an int
 * status.
 */
public interface SerialPortDriver {


    /**
     * 连接串口设备
     *
     * @param serialCfgEntity 串口配置参数
     */
    public int connect(SerialCfgEntity serialCfgEntity);

    /**
     * 断开串口设备连接
     */
    public int disconnect();

    /**
     * 清空接收缓冲区
     */
    public void clrBuffer();

    /**
     * 串口发送
     *
     * @param pbuf 待发数据
     * @param len  缓冲区总大小
     */
    public int send(byte[] pbuf, int len);

    /**
     * 串口发送
     *
     * @param pbuf 待发数据
     * @param len  缓冲区总大小
     */
    public int sendEx(byte[] pbuf, int len);

    /**
     * 串口接收
     *
     * @param pbuf     接收缓冲区
     * @param len      缓冲区总大小
     * @param timeouts 接收超时时长
     */
    public int recv(byte[] pbuf, int len, long timeouts);

    /**
     * Receive variant with no timeout argument; how long it waits is up to the implementation.
     */
    public int recv(byte[] pbuf, int len);

}
