/*
 * Reads the printer's one-byte status and reports it through the callback. After a 100 ms pause it
 * sends the status query, reads exactly one byte and maps it to a CloudPrinterStatus. If the send
 * or the read fails, the port's connection state decides between UNKNOWN and OFFLINE.
 */
package com.sunmi.externalprinterlibrary2.task;

import android.os.SystemClock;

import com.sunmi.externalprinterlibrary2.StatusCallback;
import com.sunmi.externalprinterlibrary2.io.DevicePort;
import com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus;
import com.sunmi.externalprinterlibrary2.utils.EscUtil;

public class StatusTask extends BaseTask {
    private final StatusCallback callback;

    public StatusTask(DevicePort devicePort, StatusCallback callback) {
        super(devicePort, EscUtil.customQueryStatus(), Priority.HIGH);
        this.callback = callback;
    }

    @Override
    public void run() {
        byte[] status = new byte[1];
        SystemClock.sleep(100);
        if (devicePort.sendData(sendData) > 0) {
            if (devicePort.recvData(status) == status.length) {
                // Bits are tested in the order 1, 3, 4, 5, 6, 7, and the first set bit wins. For
                // example, 0x22 has bits 1 and 5 set and reports OUT_PAPER.
                if (((status[0] >> 1) & 0x01) == 1) {
                    callback.onResult(CloudPrinterStatus.OUT_PAPER);
                } else if (((status[0] >> 3) & 0x01) == 1) {
                    callback.onResult(CloudPrinterStatus.JAM_PAPER);
                } else if (((status[0] >> 4) & 0x01) == 1) {
                    callback.onResult(CloudPrinterStatus.PICK_PAPER);
                } else if (((status[0] >> 5) & 0x01) == 1) {
                    callback.onResult(CloudPrinterStatus.COVER);
                } else if (((status[0] >> 6) & 0x01) == 1) {
                    callback.onResult(CloudPrinterStatus.OVER_HOT);
                } else if (((status[0] >> 7) & 0x01) == 1) {
                    callback.onResult(CloudPrinterStatus.MOTOR_HOT);
                } else if (status[0] == 0x04 || status[0] == 0x05) {
                    callback.onResult(CloudPrinterStatus.NEAR_OUT_PAPER);
                } else if (status[0] == 0x00 || status[0] == 0x01) {
                    callback.onResult(CloudPrinterStatus.RUNNING);
                } else {
                    callback.onResult(CloudPrinterStatus.UNKNOWN);
                }
                // Returning here keeps the connection fallback below from sending a second result.
                return;
            }
        }
        if (devicePort.isConnected()) {
            callback.onResult(CloudPrinterStatus.UNKNOWN);
        } else {
            callback.onResult(CloudPrinterStatus.OFFLINE);
        }
    }
}
