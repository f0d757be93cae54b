package com.dorvovan.oaf.apiv3.device.usbserial;

public interface UsbSerial {

    /**
     * Parity codes 0 to 4, passed unchanged to the port's setParameters.
     */
    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    /**
     * Stop-bit codes rather than counts: one and a half stop bits is code 3.
     */
    int STOPBITS_1 = 1;
    int STOPBITS_2 = 2;
    int STOPBITS_1_5 = 3;

    /**
     * Data-bit codes equal the actual bit count.
     */
    int DATABITS_5 = 5;
    int DATABITS_6 = 6;
    int DATABITS_7 = 7;
    int DATABITS_8 = 8;

    /**
     * 打开USB串口
     *
     * @param usbSerialCfgEntity 串口配置参数
     * @param readListener       数据接收回调，为null时接收数据存入缓冲区，由read接口读取
     */
    int open(UsbSerialCfgEntity usbSerialCfgEntity, OnUsbSerialReadListener readListener);

    /**
     * 关闭USB串口
     */
    int close();

    /**
     * USB串口发送
     *
     * @param pbuf 待发数据;
     * @param len  缓冲区总大小;
     * @return = 0; 发送成功<br>
     * = -1; 发送失败;<br>
     */
    int write(byte[] pbuf, int len);

    /**
     * USB串口发送(带超时机制)
     *
     * @param pbuf    待发数据;
     * @param len     缓冲区总大小;
     * @param timeout 超时时间;
     * @return >=0;发送成功<br>
     * <0;发送失败;<br>
     */
    int write(byte[] pbuf, int len, int timeout);

    /**
     * USB串口接收
     *
     * @param pbuf 接收缓冲区;
     * @param len  缓冲区总大小;
     * @return >0;实际接收到数据长度<br>
     * -1;无接收到数据;<br>
     */
    int read(byte[] pbuf, int len);

    /**
     * 清除串口缓冲区,主要是接收缓冲区
     */
    void clrBuffer();


}
