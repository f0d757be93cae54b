/*
 * Queries the printer serial number. It sends EscUtil's query bytes and reads up to 20 bytes, then
 * reports the trimmed reply with underscores removed. A short send or an empty read reports an
 * empty string.
 */
package com.sunmi.externalprinterlibrary2.task;

import com.sunmi.externalprinterlibrary2.PropCallback;
import com.sunmi.externalprinterlibrary2.io.DevicePort;
import com.sunmi.externalprinterlibrary2.utils.EscUtil;

public class SnTask extends BaseTask {
    private final PropCallback propCallback;

    public SnTask(DevicePort devicePort, PropCallback propCallback) {
        super(devicePort, EscUtil.customQuerySn(), Priority.NORMAL);
        this.propCallback = propCallback;
    }

    @Override
    public void run() {
        byte[] response = new byte[20];
        if (devicePort.sendData(sendData) == sendData.length
                && devicePort.recvData(response) > 0) {
            String sn = new String(response).trim().replace("_", "");
            propCallback.onProperty(sn);
        } else {
            propCallback.onProperty("");
        }
    }
}
