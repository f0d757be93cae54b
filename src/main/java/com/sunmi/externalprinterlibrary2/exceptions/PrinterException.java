/*
 * Unchecked exception with a fixed set of runtime error texts: bad data, command or parameter, no
 * printer connection, network setup attempted over the wrong link, and a full data buffer.
 */
package com.sunmi.externalprinterlibrary2.exceptions;

/**
 * @Desc 打印Runtime错误
 */
public class PrinterException extends RuntimeException {

    public static final String RT_DATA = "Invalid print data!";
    public static final String RT_API = "Invalid print command!";
    public static final String RT_DIS = "The printer is not connected yet!";
    public static final String RT_SET_WIFI = "The printer network can only be configured via Bluetooth!";
    public static final String RT_OOM = "Data buffer exceeded, please wait!";
    public static final String RT_PARAM = "Invalid print param!";

    /**
     * Unchecked, so callers are not forced to catch it.
     */
    public PrinterException(String message) {
        super(message);
    }
}
