/*
 * Opens a USB serial device through the usb-serial driver library, chosen by vendor and product
 * id, and runs a SerialInputOutputManager on a single-thread executor to receive its data.
 * Incoming bytes go either to a caller-supplied listener or into a 4096-byte buffer that read
 * drains from the front under the object's monitor. A successful open is needed before write or
 * read can do anything: write returns -1 while no port is set. close stops the IO manager, drops
 * DTR and releases the port, and open can then be called again.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.synerio.android.usbserial.driver.CdcAcmSerialDriver;
import com.synerio.android.usbserial.driver.ProbeTable;
import com.synerio.android.usbserial.driver.UsbSerialDriver;
import com.synerio.android.usbserial.driver.UsbSerialPort;
import com.synerio.android.usbserial.driver.UsbSerialProber;
import com.synerio.android.usbserial.util.HexDump;
import com.synerio.android.usbserial.util.SerialInputOutputManager;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialImpl implements UsbSerial {

    private static final String TAG = "usbcdc";

    private UsbManager mUsbManager;
    private UsbSerialPort mUsbPort = null;

    /**
     * One thread only, so a newly submitted IO manager cannot run until the previous one's run has
     * returned.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Current reader for mUsbPort; null when none is running.
     */
    private SerialInputOutputManager mSerialIoManager;

    /**
     * Set only by open(UsbSerialCfgEntity, ...); when null, received data is buffered for read
     * instead of delivered.
     */
    private OnUsbSerialReadListener readListener;


    private Context mContext;

    public UsbSerialImpl(Context context) {
        mContext = context;
    }

    /*用于接收数据的缓冲区*/
    private volatile byte[] rcvData = new byte[4096];
    /**
     * Count of valid bytes in rcvData; read lowers it by what it consumes and clrBuffer resets it to 0.
     */
    private volatile int rcvLen = 0;

    /**
     * Both callbacks run on the executor thread. onRunError only logs: mUsbPort and the buffer are
     * left as they are.
     */
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

                @Override
                public void onRunError(Exception e) {
                    Log.d(TAG, "Runner stopped.");
                }

                @Override
                public void onNewData(final byte[] data) {
                    Log.d(TAG, "new data = " + ByteUtils.byteArray2HexString(data));
                    // Listener mode bypasses rcvData entirely, so read keeps returning -1.
                    if (readListener != null) {
                        readListener.onReadResult(data);
                    } else synchronized (UsbSerialImpl.this) {
                        byte[] buf = rcvData;
                        int offset = rcvLen;
                        // Only what fits is kept. With rcvLen 4000 and 200 new bytes, copyLen is
                        // 96 and rcvLen becomes 4096; the other 104 bytes are discarded, and the
                        // warning below is only logged when nothing fits at all.
                        int copyLen = Math.min(data.length, buf.length - offset);
                        if (copyLen > 0) {
                            System.arraycopy(data, 0, buf, offset, copyLen);
                            rcvLen = offset + copyLen;
                        } else {
                            Log.w(TAG, "receive buffer full, " + data.length + " bytes dropped");
                        }
                    }

                }
            };

    /**
     * Returns -2 for a null config, -1 when no port is found or it cannot be opened or configured,
     * and 0 once the port is open and reading.
     */
    @Override
    public int open(UsbSerialCfgEntity usbSerialCfgEntity, OnUsbSerialReadListener readListener) {
        if (usbSerialCfgEntity == null) {
            return -2;
        }
        // Stored before the device search, so the listener stays set even if this open fails.
        this.readListener = readListener;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        int vid = usbSerialCfgEntity.getVid();
        int pid = usbSerialCfgEntity.getPid();
        SentryLogcatAdapter.e(TAG, "open input :vid = " + usbSerialCfgEntity.getVid() + "  pid = " + usbSerialCfgEntity.getPid());
        // Find all available drivers from attached devices.
        List<UsbSerialDriver> usbSerialDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
        LogUtils.debug("usbSerialDrivers.size:{}",usbSerialDrivers.size());
        boolean found = false;
        if (usbSerialDrivers.isEmpty()) {
            LogUtils.debug("未找到任何USB设备，需要增加USB设备");
        } else {
            LogUtils.debug("遍历找到的USB设备，对比是否有需要的VID和PID");
            for (UsbSerialDriver driver : usbSerialDrivers) {
                // This match only decides whether the CDC fallback below replaces the list; the
                // port itself is chosen later.
                if (driver.getDevice().getVendorId() == usbSerialCfgEntity.getVid() && driver.getDevice().getProductId() == usbSerialCfgEntity.getPid()) {
                    found = true;
                    LogUtils.debug("找到匹配USB设备, 不需要增加USB设备");
                    break;
                }
            }
        }
        // No matching device: probe the requested VID/PID as a CDC ACM device
        if (!found) {
            LogUtils.debug("没有匹配的USB设备，添加USB设备");
            ProbeTable cdcProbeTable = new ProbeTable();
            cdcProbeTable.addProduct(vid, pid, CdcAcmSerialDriver.class);
            UsbSerialProber prober = new UsbSerialProber(cdcProbeTable);
            // Replaces the whole list, so devices found by the default prober that did not match
            // are no longer candidates.
            usbSerialDrivers = prober.findAllDrivers(mUsbManager);
            LogUtils.error("add usb cdc device ");
        }

        LogUtils.debug("再次 usbSerialDrivers.size:{}",usbSerialDrivers.size());
        if (usbSerialDrivers.isEmpty()) {
            SentryLogcatAdapter.e(TAG, "find device failed");
            return -1;
        }
        final List<UsbSerialPort> result = new ArrayList<>();
        for (final UsbSerialDriver driver : usbSerialDrivers) {
            LogUtils.debug("driver vid:{} pid:{}", driver.getDevice().getVendorId(), driver.getDevice().getProductId());
            final List<UsbSerialPort> ports = driver.getPorts();
            Log.d(TAG, String.format("**** %s: %s port%s",
                    driver, Integer.valueOf(ports.size()), ports.size() == 1 ? "" : "s"));
            result.addAll(ports);
        }

        // Takes the first port in driver order whose device matches; with vid and pid both 0, the
        // very first port is taken. For a multi-port driver that is its first port.
        for (UsbSerialPort perport : result) {

            UsbDevice debice = perport.getDriver().getDevice();
            SentryLogcatAdapter.e(TAG, "usb debice:vid = " + debice.getVendorId() + "  pid = " + debice.getProductId());

            if (vid == 0 && pid == 0) {
                // The short cast keeps the hex text to four digits, since USB ids are 16-bit.
                SentryLogcatAdapter.e(TAG, "vid = " + HexDump.toHexString((short) debice.getVendorId()) + "  pid = " + HexDump.toHexString((short) debice.getProductId()));
                mUsbPort = perport;
                break;
            } else if (debice.getVendorId() == vid && debice.getProductId() == pid) {
                mUsbPort = perport;
                break;
            }
        }

        if (mUsbPort != null) {
            SentryLogcatAdapter.e(TAG, "mUsbPort :" + mUsbPort.getDriver().getDevice() + "");
            // openDevice returns null when the device cannot be opened; the port is then cleared.
            UsbDeviceConnection connection = mUsbManager.openDevice(mUsbPort.getDriver().getDevice());
            if (connection == null) {
                mUsbPort = null;
                SentryLogcatAdapter.e(TAG, "connect device failed");
                return -1;
            }

            try {
                mUsbPort.open(connection);
                mUsbPort.setParameters(usbSerialCfgEntity.getBaudRate(), usbSerialCfgEntity.getDataBits(), usbSerialCfgEntity.getStopBits(), usbSerialCfgEntity.getParity());
                // DTR is raised after the line parameters are set; the other open overload does
                // not raise it.
                mUsbPort.setDTR(true);
            } catch (IOException e) {
                SentryLogcatAdapter.e(TAG, "Error setting up device: " + e.getMessage(), e);
                try {
                    // Close errors are ignored; clearing mUsbPort makes later write calls return
                    // -1.
                    mUsbPort.close();
                } catch (IOException ignored) {
                }
                mUsbPort = null;
                SentryLogcatAdapter.e(TAG, "Opening device failed");
                return -1;
            }
            // Reading starts only after the port is open and configured.
            onDeviceStateChange();
            return 0;
        } else {
            SentryLogcatAdapter.e(TAG, "no device: ");
            return -1;
        }

    }

    /**
     * Always returns 0, even when no port was open.
     */
    @Override
    public int close() {
        // The reader is stopped before DTR is dropped and the port closed.
        stopIoManager();
        Log.d(TAG, "usb close");
        if (mUsbPort != null) {
            try {
                mUsbPort.setDTR(false);
                mUsbPort.close();
            } catch (IOException ignored) {
            }
            mUsbPort = null;
        }
        return 0;
    }

    @Override
    public int write(byte[] pbuf, int len) {
        // The first len bytes of pbuf (all of it if len is larger) are sent with a 1000 ms timeout.
        if (mUsbPort != null && pbuf != null) {
            try {
                // Copies only when len is shorter; a len at or above pbuf.length sends the whole
                // array.
                mUsbPort.write(len < pbuf.length ? Arrays.copyOf(pbuf, len) : pbuf, 1000); // 默认发送成功
                return 0;
            } catch (IOException e) {
                SentryLogcatAdapter.e(TAG, "send error " + e.getMessage(), e);
                return -1;
            }
        }
        return -1;
    }

    @Override
    public int write(byte[] pbuf, int len, int timeout) {
        if (mUsbPort != null && pbuf != null) {
            try {
                mUsbPort.write(len < pbuf.length ? Arrays.copyOf(pbuf, len) : pbuf, timeout);
                return 0;
            } catch (Exception e) {
                SentryLogcatAdapter.e(TAG, "send error " + e.getMessage(), e);
                return -1;
            }
        }
        return -1;
    }

    @Override
    public synchronized int read(byte[] pbuf, int len) {
        int wantLen = 0;
        // Copies at most len bytes and returns that count. With 300 buffered and len 100, 100 are
        // copied and returned and the other 200 stay buffered for the next read.
        if (rcvLen != 0) {
            wantLen = (rcvLen < len ? rcvLen : len);
            System.arraycopy(rcvData, 0, pbuf, 0, wantLen);
            // Shifts the unread tail to the front: with 300 buffered and wantLen 100, bytes
            // 100..299 move to 0..199 and rcvLen becomes 200.
            System.arraycopy(rcvData, wantLen, rcvData, 0, rcvLen - wantLen);
            rcvLen -= wantLen;
        }
        // -1 means nothing was copied, either because the buffer was empty or because len was 0.
        return wantLen != 0 ? wantLen : -1;
    }

    @Override
    public synchronized void clrBuffer() {
        // rcvLen must be zeroed inside the lock so onNewData cannot append at a stale offset.
        rcvLen = 0;
        // A new array instead of zeroing.
        rcvData = new byte[4096];
    }


    /**
     * Unlike the config-based open, the CDC fallback is tried only when the default prober finds
     * no device at all, not when none matches; the read listener is left as it was and DTR is not
     * raised.
     */
    public int open(int vid, int pid, int baudRate, int dataBits, int stopBits, int parity) {

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        SentryLogcatAdapter.e(TAG, "open input :vid = " + vid + "  pid = " + pid);
        // Find all available drivers from attached devices.
        List<UsbSerialDriver> usbSerialDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

        // If some unrelated device is found, the requested ids are never probed as CDC and the
        // search below can end with no port.
        if (usbSerialDrivers.isEmpty()) {
            ProbeTable cdcProbeTable = new ProbeTable();
            cdcProbeTable.addProduct(vid, pid, CdcAcmSerialDriver.class);
            UsbSerialProber prober = new UsbSerialProber(cdcProbeTable);
            usbSerialDrivers = prober.findAllDrivers(mUsbManager);
            SentryLogcatAdapter.e(TAG, "add usb cdc device");
        }
        if (usbSerialDrivers.isEmpty()) {
            SentryLogcatAdapter.e(TAG, "find device failed");
            return -1;
        }

        final List<UsbSerialPort> result = new ArrayList<>();
        for (final UsbSerialDriver driver : usbSerialDrivers) {
            final List<UsbSerialPort> ports = driver.getPorts();
            Log.d(TAG, String.format("**** %s: %s port%s",
                    driver, Integer.valueOf(ports.size()), ports.size() == 1 ? "" : "s"));
            result.addAll(ports);
        }

        for (UsbSerialPort perport : result) {

            UsbDevice debice = perport.getDriver().getDevice();
            SentryLogcatAdapter.e(TAG, "usb debice:vid = " + debice.getVendorId() + "  pid = " + debice.getProductId());

            if (vid == 0 && pid == 0) {
                SentryLogcatAdapter.e(TAG, "vid = " + HexDump.toHexString((short) debice.getVendorId()) + "  pid = " + HexDump.toHexString((short) debice.getProductId()));
                mUsbPort = perport;
                break;
            } else if (debice.getVendorId() == vid && debice.getProductId() == pid) {
                mUsbPort = perport;
                break;
            }
        }

        if (mUsbPort != null) {
            SentryLogcatAdapter.e(TAG, "mUsbPort :" + mUsbPort.getDriver().getDevice() + "");
            UsbDeviceConnection connection = mUsbManager.openDevice(mUsbPort.getDriver().getDevice());
            if (connection == null) {
                mUsbPort = null;
                SentryLogcatAdapter.e(TAG, "connect device failed");
                return -1;
            }

            try {
                mUsbPort.open(connection);
                mUsbPort.setParameters(baudRate, dataBits, stopBits, parity);
            } catch (IOException e) {
                SentryLogcatAdapter.e(TAG, "Error setting up device: " + e.getMessage(), e);
                try {
                    mUsbPort.close();
                } catch (IOException ignored) {
                }
                mUsbPort = null;
                SentryLogcatAdapter.e(TAG, "Opening device failed");
                return -1;
            }
            onDeviceStateChange();
            return 0;
        } else {
            SentryLogcatAdapter.e(TAG, "no device: ");
            return -1;
        }

    }

    /**
     * Sends the whole array with a 1000 ms timeout; returns 0 on success and -1 when no port is
     * open, pbuf is null or the write fails.
     */
    public int write(byte[] pbuf) {
        if (mUsbPort != null && pbuf != null) {
            try {
                mUsbPort.write(pbuf, 1000); // 默认发送成功
                return 0;
            } catch (IOException e) {
                SentryLogcatAdapter.e(TAG, "send error " + e.getMessage(), e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns 0, not -1, when nothing is buffered; bytes beyond pbuf.length stay buffered.
     */
    public synchronized int read(byte[] pbuf) {
        // Maps read's -1 to 0; the lock is re-entrant, so the nested synchronized call does not
        // block.
        return Math.max(read(pbuf, pbuf.length), 0);
    }


    /**
     * Restarts the IO manager for the current port.
     */
    private void onDeviceStateChange() {
        // Stopping first keeps a single manager bound to mListener; otherwise an old reader could
        // keep delivering into the same buffer or listener.
        stopIoManager();
        startIoManager();
    }

    /**
     * Does nothing when no port is open.
     */
    private void startIoManager() {
        if (mUsbPort != null) {

            Log.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(mUsbPort, mListener);
            // Runs on mExecutor until stopIoManager calls stop.
            mExecutor.submit(mSerialIoManager);

        }
    }

    private void stopIoManager() {

        if (mSerialIoManager != null) {

            Log.i(TAG, "Stopping io manager ..");
            // stop only asks the manager to end; clearing the field lets the next start create a
            // fresh one.
            mSerialIoManager.stop();
            mSerialIoManager = null;

        }
    }


}
