/*
 * Sends a print job and follows it until the printer reports an outcome. run first probes the port
 * and reconnects if it gives no reply, sends the job bytes, and then asks for a 4-byte job id.
 * With that id it polls the job state in rounds of up to ten queries, checking printer status
 * between rounds. After at most ten rounds it reports one result through the optional callback.
 */
package com.sunmi.externalprinterlibrary2.task;

import android.os.SystemClock;

import com.sunmi.externalprinterlibrary2.ResultCallback;
import com.sunmi.externalprinterlibrary2.io.DevicePort;
import com.sunmi.externalprinterlibrary2.style.CloudPrinterStatus;
import com.sunmi.externalprinterlibrary2.utils.EscUtil;

public class TransTask extends BaseTask {
    private final ResultCallback callback;

    public TransTask(DevicePort devicePort, byte[] sendData, ResultCallback callback) {
        super(devicePort, sendData, Priority.LOW);
        this.callback = callback;
    }

    @Override
    public void run() {
        updatePrinter();
        devicePort.sendData(sendData);
        byte[] id = getPrintId();
        if (id == null) {
            if (callback != null) callback.onFailed(CloudPrinterStatus.UNKNOWN);
            return;
        }
        // Each of the 10 rounds makes up to 10 polls, each preceded by a 100 ms sleep, plus one
        // status check. That is about 11 s of sleeping before the loop ends by count.
        int tryTaskTimes = 10;
        int waitTime;
        while (tryTaskTimes > 0) {
            waitTime = 10;
            while (waitTime > 0) {
                // A job state of 0 reports failure with RUNNING, 1 and 2 mean still in progress
                // and use up one poll, and 3 means done. The -1 from a failed query, or any other
                // value, ends with UNKNOWN.
                switch (checkTask(id)) {
                    case 0:
                        if (callback != null) callback.onFailed(CloudPrinterStatus.RUNNING);
                        return;
                    case 1:
                    case 2:
                        waitTime--;
                        continue;
                    case 3:
                        if (callback != null) callback.onComplete();
                        return;
                    default:
                        if (callback != null) callback.onFailed(CloudPrinterStatus.UNKNOWN);
                        return;
                }
            }
            // After ten in-progress polls, the printer's own status decides: anything other than
            // RUNNING ends the job with that status.
            CloudPrinterStatus status = checkPrinter();
            if (status != CloudPrinterStatus.RUNNING) {
                if (callback != null) callback.onFailed(status);
                return;
            }
            tryTaskTimes--;
        }
        // This is reached only when all ten rounds stayed in progress while the printer kept
        // reporting RUNNING, and it reports completion.
        if (callback != null) {
            callback.onComplete();
        }
    }

    private void updatePrinter() {
        byte[] update = {0x10, 0x04, 0x01};
        byte[] response = new byte[128];
        // A send or receive that yields no bytes counts as a dead link and triggers reconnect.
        if (devicePort.sendData(update) <= 0 || devicePort.recvData(response) <= 0) {
            devicePort.reconnect();
        }
    }

    private byte[] getPrintId() {
        // Waits 600 ms, then makes up to three attempts, each of which needs exactly four bytes
        // back; if none succeeds it returns null.
        SystemClock.sleep(600);
        byte[] response = new byte[4];
        int i = 3;
        while (i > 0) {
            if (devicePort.sendData(EscUtil.customGetId()) > 0
                    && devicePort.recvData(response) == response.length) {
                return response;
            }
            i--;
        }
        return null;
    }

    private int checkTask(byte[] id) {
        byte[] response = new byte[1];
        SystemClock.sleep(100);
        if (devicePort.sendData(EscUtil.customQueryId(id)) > 0
                && devicePort.recvData(response) == response.length) {
            // The signed byte widens to int, so a state of 0x80 or above comes back negative and
            // falls to the default case in run.
            return response[0];
        } else {
            return -1;
        }
    }

    private CloudPrinterStatus checkPrinter() {
        byte[] status = new byte[1];
        SystemClock.sleep(100);
        if (devicePort.sendData(EscUtil.customQueryStatus()) > 0
                && devicePort.recvData(status) == status.length) {
            // Uses the same bit mapping as StatusTask, but a failed query yields UNKNOWN rather
            // than checking the connection.
            if (((status[0] >> 1) & 0x01) == 1) {
                return CloudPrinterStatus.OUT_PAPER;
            } else if (((status[0] >> 3) & 0x01) == 1) {
                return CloudPrinterStatus.JAM_PAPER;
            } else if (((status[0] >> 4) & 0x01) == 1) {
                return CloudPrinterStatus.PICK_PAPER;
            } else if (((status[0] >> 5) & 0x01) == 1) {
                return CloudPrinterStatus.COVER;
            } else if (((status[0] >> 6) & 0x01) == 1) {
                return CloudPrinterStatus.OVER_HOT;
            } else if (((status[0] >> 7) & 0x01) == 1) {
                return CloudPrinterStatus.MOTOR_HOT;
            } else if (status[0] == 0x04 || status[0] == 0x05) {
                return CloudPrinterStatus.NEAR_OUT_PAPER;
            } else if (status[0] == 0x00 || status[0] == 0x01) {
                return CloudPrinterStatus.RUNNING;
            } else {
                return CloudPrinterStatus.UNKNOWN;
            }
        } else {
            return CloudPrinterStatus.UNKNOWN;
        }
    }
}
