/*
 * Abstract base for printer jobs run on PriorityExecutor: it holds the port, the bytes to send and
 * a priority, plus a sequence number that the executor stamps for queue ordering.
 */
package com.sunmi.externalprinterlibrary2.task;

import com.sunmi.externalprinterlibrary2.io.DevicePort;

public abstract class BaseTask implements Runnable {
    protected final DevicePort devicePort;
    protected final byte[] sendData;
    long SEQ;
    public final Priority priority;

    public BaseTask(DevicePort devicePort, byte[] sendData, Priority priority) {
        this.devicePort = devicePort;
        this.sendData = sendData;
        this.priority = priority;
    }

}
