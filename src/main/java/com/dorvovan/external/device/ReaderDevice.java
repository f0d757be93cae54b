/*
 * Drives a card reader as one process-wide instance over a CommInterface channel. open() binds
 * either a USB CDC channel looked up by vendor and product id or one passed in, and wraps it in a
 * ZeroOneSubject that hands incoming frames to registered observers. Blocking commands such as
 * powerOn, exchangeApdu and beeper go through the six-argument execCmd, which sends a frame, waits
 * on a latch and reads the reply back from mRespList. startScan, searchCert and readCert use the
 * four-argument execCmd, which waits on its own thread and reports through an OnFrameListener;
 * cancel() releases those waits through countSet. Each command first checks isDeviceClosed(), so a
 * successful open must come before it, and close() resets the state.
 */
package com.dorvovan.external.device;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ZeroOneObserver;
import com.dorvovan.external.comm.ZeroOneSubject;
import com.dorvovan.external.protocol.FrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ReaderDevice implements Device {
    private Context mContext = null;
    /**
     * Latest response frame per command, keyed by the binary-string form of cmd1. getRespFrame
     * consumes an entry by overwriting it with null, so one reply is never returned twice.
     */
    private Map<String, FrameData> mRespList = new HashMap<>();
    private ZeroOneSubject mSubject;
    private CommInterface mCommInterface;
    /**
     * Channel found by open(Context). While it is non-null, open(Context) returns 0 without
     * searching or reopening.
     */
    private CommInterface mUsbCdc = null;
    /**
     * Default ids used by open(Context) until setUsbConfig replaces them.
     */
    private int mPid = 0xB601;
    private int mVid = 0x294A;
    /**
     * Created eagerly. The constructor is private, so getInstance is the only way to reach the
     * object.
     */
    private static ReaderDevice instance = new ReaderDevice();

    private ReaderDevice() {

    }

    public static ReaderDevice getInstance() {
        return instance;
    }

    /**
     * Takes effect only on a later open(Context) that finds mUsbCdc null, that is, before the
     * first successful open or after close().
     */
    public void setUsbConfig(int vid, int pid) {
        mPid = pid;
        mVid = vid;
    }

    /**
     * Returns -1 when no channel matches the ids, otherwise the result of open(CommInterface). On
     * a non-zero result mUsbCdc is cleared, so the next call searches again.
     */
    public int open(Context context) {
        mContext = context;
        if (mUsbCdc == null) {
            mUsbCdc = DeviceHelper.getUsbCdc(context, mVid, mPid);

            if (mUsbCdc == null)
                return -1;

            int ret = open(mUsbCdc);

            if (ret != 0) {
                mUsbCdc = null;
            }

            return ret;
        }
        return 0;
    }

    @Override
    public int open(CommInterface commInterface) {
        if (commInterface == null) {
            LogUtils.debug("commInterface null");
            return -2;
        }

        mCommInterface = commInterface;

        // The channel is closed before commOpen, so reopening an already bound channel goes
        // through a full close and open.
        mCommInterface.commClose();
        int ret = mCommInterface.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen err = {}", ret);
            return ret;
        }

        // Drops replies left over from an earlier session so they cannot satisfy a new command.
        mRespList.clear();

        // A fresh subject for each successful open. isDeviceClosed treats a null subject as
        // closed.
        mSubject = new ZeroOneSubject(mCommInterface);

        mSubject.setDelayTimer(5, 5);
        return ret;
    }


    /**
     * Bit 0x04 enables contact and bit 0x01 enables contactless. For example, both true gives 0x05
     * and contact only gives 0x04. Returns the reply bytes trimmed to their length, or null if the
     * device is closed or execCmd fails.
     */
    public byte[] powerOn(int waitingTime, boolean contactEnable, boolean contactlessEnable) {
        byte[] outdata = new byte[128];
        if (isDeviceClosed()) {
            return null;
        }
        byte ctrlFlag = 0;
        if (contactEnable) {
            ctrlFlag |= 0x04;
        }

        if (contactlessEnable) {
            ctrlFlag |= 0x01;
        } else {
            ctrlFlag &= (~0x01);
        }
        byte[] indata = new byte[]{0x40, 0x03, ctrlFlag};
        LogUtils.error("Enter powerOn");
        // With retType 3, execCmd ignores frames whose cmd1 is 0x20 and keeps waiting.
        int ret = execCmd(3, (byte) 0x12, (byte) 0xdb, indata, outdata, waitingTime);
        LogUtils.debug("", ret);
        if (ret < 0) {
            return null;
        }
        // ret is the number of bytes copied, capped at 128 by the length of outdata.
        return Arrays.copyOf(outdata, ret);
    }

    public int powerOff() {
        byte[] outdata = new byte[128];
        LogUtils.error("Enter powerOff");
        if (isDeviceClosed()) {
            return -1;
        }

        // Any non-negative result, including zero bytes, counts as success and gives 0.
        int ret = execCmd(2, (byte) 0x12, (byte) 0xdb, new byte[]{}, outdata, 1000);
        LogUtils.debug("powerOff ret = {}", ret);

        if (ret < 0) {
            return -1;
        }

        return 0;
    }

    public byte[] active() {
        byte[] outdata = new byte[128];
        LogUtils.error("Enter active");
        if (isDeviceClosed()) {
            return null;
        }

        int ret = execCmd(2, (byte) 0x12, (byte) 0xdb, new byte[]{}, outdata, 1000);
        LogUtils.debug("active {}", ret);

        if (ret < 0) {
            return null;
        }

        return Arrays.copyOf(outdata, ret);
    }

    //exchange APDU
    public int exchangeApdu(byte[] capdu, byte[] rapdu, int[] lenth, int timeout) {
        byte[] indata = new byte[384];
        byte[] outdata = new byte[320];
        if (isDeviceClosed()) {
            return -1;
        }
        int index = 0;
        indata[index++] = 0x42;
        indata[index++] = 0x00;
        System.arraycopy(capdu, 0, indata, index, capdu.length);
        index += capdu.length;
        // Trims the frame to exactly prefix plus capdu so no trailing zero bytes are sent.
        indata = Arrays.copyOf(indata, index);
        int ret = execCmd(2, (byte) 0x15, (byte) 0xdb, indata, outdata, timeout);
        LogUtils.debug("After exchangeApdu ret = {}", ret);
        if (ret < 0) {
            LogUtils.debug("search ret = {}", ret);
            return ret;
        }

        // The ret < 3 test guarantees the two header bytes and the skipped third byte are present
        // before they are read.
        if (ret < 3 || outdata[0] != 0x42 || outdata[1] != 0x00) {
            return -1;
        }
        if (ret - 3 > rapdu.length) {
            LogUtils.debug("rapdu buffer too small, need {}", ret - 3);
            return -1;
        }
        index = 0;
        index += 3;
        lenth[0] = ret - 3;
        System.arraycopy(outdata, index, rapdu, 0, lenth[0]);
        LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(outdata, 3, ret)));
        return 0;
    }

    /**
     * Sends an empty 0x12/0xdb frame and passes execCmd's result straight through: a byte count or
     * a negative code.
     */
    public int controlLed(boolean blue, boolean yellow, boolean green, boolean flag) {
        byte[] outdata = new byte[128];
        LogUtils.error("Enter controlLed");
        if (isDeviceClosed()) {
            return -1;
        }

        int ret = execCmd(2, (byte) 0x12, (byte) 0xdb, new byte[]{}, outdata,
                1000);
        LogUtils.debug("controlLed {}", ret);

        if (ret < 0) {
            LogUtils.error("", ret);
            return ret;
        }
        return ret;
    }

    /**
     * Returns -1 while a scan is running. isScanning is cleared only by the stop callback o1, by
     * cancel() or by close(). The timeout is in seconds. Otherwise it returns 0 once the worker
     * thread has started.
     */
    public int startScan(final int timeout, final OnFrameListener listener) {

        LogUtils.error("Enter startScan");

        if (isDeviceClosed()) {
            return -1;
        }

        if (isScanning) {
            LogUtils.error("Scanning...");
            return -1;
        }
        isScanning = true;
        // Runs once the first wait ends, whether on a reply or on a -3 timeout. It sends the same
        // empty 0x15/0xdc frame again with retType 1 and 500 ms, and that wait's callback clears
        // isScanning.
        final OnFrameListener o = new OnFrameListener() {
            @Override
            public void onCommResult(int ret, byte[] data) {
                LogUtils.debug("wake = {}", ret);
                LogUtils.debug("data = {}", ByteUtils.byteArray2HexString(data));
                FrameData frame;

                OnFrameListener o1 = new OnFrameListener() {
                    @Override
                    public void onCommResult(int ret, byte[] data) {
                        isScanning = false;
                        LogUtils.debug("close = {}", ret);
                    }
                };
                frame = initFrameData((byte) 0x15, (byte) 0xdc, new byte[]{});
                execCmd(1, frame, 500, o1);

                // The first six bytes are stripped. For example, 10 bytes gives 4 to the listener,
                // while null or six bytes or fewer gives null.
                if (data != null && data.length > 6) {
                    listener.onCommResult(ret,
                            Arrays.copyOfRange(data, 6, data.length));
                } else {
                    listener.onCommResult(ret, null);
                }
            }
        };
        FrameData frame = initFrameData((byte) 0x15, (byte) 0xdc, new byte[]{});
        int ret = execCmd(2, frame, timeout * 1000, o);
        LogUtils.debug("start = {}", ret);
        return ret;
    }

    /**
     * The timeout is in seconds. timeout * 1000 overflows int above 2147483. The listener gets 0
     * only for a reply of exactly 7 bytes whose last byte is zero, and -1 otherwise, including on
     * timeout.
     */
    public int searchCert(final int timeout, final OnFrameListener listener) {
        int timeoutMs = timeout * 1000;
        byte[] outdata = new byte[36];
        LogUtils.error("Enter searchCert");
        if (isDeviceClosed()) {
            return -1;
        }
        final OnFrameListener o = new OnFrameListener() {
            @Override
            public void onCommResult(int ret, byte[] data) {
                int errCode = ret;
                LogUtils.debug("searchCert | onFrameListener = {}", ret);
                if (data == null || data.length != 7) {
                    listener.onCommResult(-1, null);
                    return;
                }

                LogUtils.debug("data = {}", ByteUtils.byteArray2HexString(data));
                //search_Cert
                errCode = data[6] != 0 ? -1 : 0;
                listener.onCommResult(errCode, null);
            }
        };

        int index = 0;
        outdata[index++] = (byte) 0x01;
        outdata[index++] = (byte) 0x12;
        outdata[index++] = 0x00;
        outdata[index++] = 0x03;
        outdata[index++] = 0x00;
        outdata[index++] = (byte) 0x04;
        // The millisecond timeout is appended big-endian. For example, 3 s gives 3000, which is 00
        // 00 0B B8, making a 10-byte payload.
        outdata[index++] = (byte) ((timeoutMs >> 24) & 0xFF);
        outdata[index++] = (byte) ((timeoutMs >> 16) & 0xFF);
        outdata[index++] = (byte) ((timeoutMs >> 8) & 0xFF);
        outdata[index++] = (byte) ((timeoutMs) & 0xFF);

        FrameData frame = initFrameData((byte) 0x15, (byte) 0xdc, Arrays.copyOf(outdata, index));
        int ret = execCmd(2, frame, timeoutMs, o);

        LogUtils.debug("start searchCert = {}", ret);

        return ret;
    }

    public int readCert(final int timeout, final OnFrameListener listener) {
        byte[] outdata = new byte[36];
        LogUtils.error("Enter readCert");

        if (isDeviceClosed()) {
            return -1;
        }

        final OnFrameListener o = new OnFrameListener() {
            @Override
            public void onCommResult(int ret, byte[] data) {
                LogUtils.debug("readCert | onFrameListener = {}", ret);
                // A reply counts only if it is longer than 512 bytes. For example, 600 bytes
                // passes 594 to the listener after the 6-byte header is stripped.
                if (data == null || data.length <= 512) {
                    listener.onCommResult(-1, null);
                    return;
                }

                LogUtils.debug("data = {}", ByteUtils.byteArray2HexString(data));
                listener.onCommResult(0, Arrays.copyOfRange(data, 6, data.length));
            }
        };

        int index = 0;

        outdata[index++] = (byte) 0x01;
        outdata[index++] = (byte) 0x12;
        outdata[index++] = 0x00;
        outdata[index++] = 0x05;
        outdata[index++] = 0x00;
        outdata[index++] = 0x01;
        outdata[index++] = (byte) 0x00;

        FrameData frame = initFrameData((byte) 0x15, (byte) 0xdc, Arrays.copyOf(outdata, index));

        // Returns 0 once the worker thread has started, or -2 if the listener is null or no
        // channel is bound.
        int ret = execCmd(2, frame, timeout * 1000, o);

        LogUtils.debug("start readCert = {}", ret);

        if (ret < 0) {
            LogUtils.error("readCert ret {}", ret);
        }

        return ret;
    }

    /**
     * The payload is six bytes ending in mode, followed by mode copies of 0x21. For example, mode
     * 2 gives 8 bytes ending 02 21 21. outdata holds 36 bytes, so a mode above 30 throws, and a
     * negative mode (byte is signed) adds none.
     */
    public int beeper(byte mode) {
        byte[] outdata = new byte[36];
        byte[] indata = new byte[2048];
        LogUtils.error("Enter beeper");
        if (isDeviceClosed()) {
            return -1;
        }
        // Waits up to 30 s for the reply.
        int waiting_time = 30000;
        int index = 0;
        outdata[index++] = (byte) 0x01;
        outdata[index++] = (byte) 0x10;
        outdata[index++] = (byte) 0x10;
        outdata[index++] = (byte) 0x12;
        outdata[index++] = 0x01;
        outdata[index++] = mode;
        for (int i = 0; i < mode; i++) {
            outdata[index++] = 0x21;
        }
        int ret = execCmd(2, (byte) 0x15, (byte) 0xdc,
                Arrays.copyOf(outdata, index), indata, waiting_time);
        LogUtils.debug("play {}", ret);

        if (ret < 0) {
            LogUtils.error("", ret);
            return -1;
        }
        return 0;
    }

    public void cancel() {
        byte[] indata = new byte[128];
        byte[] outdata = null;
        // Cleared before the closed check, so the flag is reset even on a closed device.
        isScanning = false;
        if (isDeviceClosed()) {
            return;
        }

        LogUtils.error("Enter cancel");
        // Counting down each pending latch wakes every asynchronous waiter with a true await
        // result, so none of them reports -3.
        Iterator<CountDownLatch> iterator = countSet.iterator();
        while (iterator.hasNext()) {
            try {
                iterator.next().countDown();
            } catch (NullPointerException e) {
                LogUtils.debug("countDownLatch a null object reference");
            }
        }

        // Sends a 0x13/0x8c frame with null data and waits 100 ms. The result is only logged.
        int ret = execCmd(0, (byte) 0x13, (byte) 0x8c, outdata, indata, 100);
        LogUtils.debug("cancel ret = {}", ret);
        // Also drops observers of blocking execCmd calls still waiting, which then run until their
        // own timeout.
        mSubject.removeAllObserver();
    }

    /**
     * Blocks the caller up to timeout ms. A retType of 0 lets a cmd1 0x20 frame serve as the
     * reply. Returns -1 on send failure or a 0xf3 reply, -3 on timeout, interrupt or no stored
     * frame, and otherwise the number of bytes copied into retBuff.
     */
    private int execCmd(final int retType, byte frameId, byte cmd1, byte[] sendBuff, byte[] retBuff, int timeout) {
        int ret = 0;
        LogUtils.debug("timeout = {}", timeout);
        // Key into mRespList, so commands with the same cmd1 share one slot.
        final String strCmd = ByteUtils.byte2BinaryString(cmd1);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        LogUtils.debug("currentThread = {}, Priority {}", Thread.currentThread(), Thread.currentThread().getPriority());
        ZeroOneObserver o = new ZeroOneObserver(mCommInterface) {
            @Override
            public void notifyMessage(FrameData frame) {
                if (frame.cmd1 == 0x20) {
                    if (retType == 0) {
                        setRespFrame(strCmd, frame);
                        countDownLatch.countDown();
                    }
                }

                else if (frame.cmd1 == (byte) 0x2f) {
                    LogUtils.error("response Data error");
                    // Wakes the waiter without storing a frame, so the caller gets -3 unless the
                    // slot already held one.
                    countDownLatch.countDown();
                }
                /**
                 * 接收 上电
                 */
                else if (frame.cmd2 == 0x40 && frame.data[1] == 0) {
                    LogUtils.error("上电正确，正在寻卡");
                }
                /**
                 * 执行命令ok
                 */
                else if (frame.cmd2 == 0x46) {
                    LogUtils.error("cmd exec ok");
                    setRespFrame(strCmd, frame);
                    countDownLatch.countDown();
                } else {
                    /**
                     * 其他响应
                     */
                    setRespFrame(strCmd, frame);
                    countDownLatch.countDown();
                }
            }
        };

        ret = o.sendData(initFrameData(frameId, cmd1, sendBuff));

        if (ret < 0) {
            LogUtils.debug("sendData err = {}", ret);
            mSubject.removeObserver(o);
            return -1;
        }

        // Registered only after a successful send. From here on, notifyMessage may store a frame
        // before await returns.
        mSubject.registerObserver(o);


        try {
            // ret holds only a woke/timed-out flag here and is reused below as the byte count.
            ret = countDownLatch.await(timeout, TimeUnit.MILLISECONDS) ? 1 : 0;
        } catch (InterruptedException e) {
            ret = 0;
            e.printStackTrace();
        }
        // Removed on every path after the wait, so later frames cannot reach this spent latch.
        mSubject.removeObserver(o);

        FrameData respFrame = getRespFrame(strCmd);

        if (ret == 0 || respFrame == null) {
            LogUtils.debug("time out");
            return -3;
        }

        if (respFrame.cmd1 == (byte) 0xf3) {
            return -1;
        }

        if (respFrame.data != null && retBuff != null) {
            // Copies no more than retBuff holds. For example, 10 data bytes into an 8-byte buffer
            // copies and returns 8.
            ret = (retBuff.length >= respFrame.data.length) ? respFrame.data.length : retBuff.length;
            System.arraycopy(respFrame.data, 0, retBuff, 0, ret);
        } else {
            ret = 0;
        }

        return ret;
    }


    /**
     * Latches of asynchronous waits still pending, so cancel() can release them.
     */
    private Set<CountDownLatch> countSet = new HashSet<>();
    /**
     * Guards startScan against overlapping scans.
     */
    private boolean isScanning = false;

    /**
     * Returns -2 on a null argument or no channel. Otherwise it returns 0 at once, and each call
     * starts its own thread. The listener is called from notifyMessage for replies, and from the
     * worker with -1 on send failure or -3 on timeout.
     */
    private int execCmd(final int retType, final FrameData sendMsg, final int timeout, final OnFrameListener onFrameListener) {
        if (sendMsg == null || onFrameListener == null || mCommInterface == null) {
            return -2;
        }
        LogUtils.debug("timeout = {}", timeout);

        Thread thread = new Thread() {
            int ret;
            boolean isZero = false;
            // Each thread has its own latch, so one reply or cancel releases only this wait.
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            @Override
            public void run() {
                super.run();

                ZeroOneObserver o = new ZeroOneObserver(mCommInterface) {
                    @Override
                    public void notifyMessage(FrameData frame) {
                        // Frames with cmd1 0x20 are only logged, and waiting continues.
                        if (frame.cmd1 == 0x20) {
                            LogUtils.debug("notifyMessage Ok data");
                            /* 唤醒 */
                        } else if (frame.cmd1 == (byte) 0xdc
                                && frame.data != null && frame.data.length == 7) {
                            if (Arrays.equals(ByteUtils.hexString2ByteArray(""), frame.data)) {
                                LogUtils.error("response scan ack");
                                if (retType == 1) {
                                    onFrameListener.onCommResult(0, null);
                                    countDownLatch.countDown();
                                }
                            } else if (Arrays.equals(ByteUtils.hexString2ByteArray(""), frame.data)) {
                                LogUtils.error("response read cert");
                                onFrameListener.onCommResult(0, frame.data);
                                countDownLatch.countDown();
                            } else {
                                // A 7-byte 0xdc frame that matches neither pattern reports -1 and
                                // ends the wait.
                                onFrameListener.onCommResult(-1, null);
                                countDownLatch.countDown();
                            }
                        }
                        /**
                         * 接收 上电
                         */
                        else if (frame.cmd2 == 0x40 && frame.data != null && frame.data[1] == 0) {
                            LogUtils.error("上电正确，正在寻卡");
                        }
                        /**
                         * 执行命令ok
                         */
                        else if (frame.cmd2 == 0x46) {
                            LogUtils.error("cmd exec ok");
                            onFrameListener.onCommResult(0, frame.data);
                            countDownLatch.countDown();
                        }
                        /**
                         * 其他响应
                         */
                        else {
                            // Any other frame counts as success, so searchCert and readCert check
                            // the data length themselves.
                            onFrameListener.onCommResult(0, frame.data);
                            countDownLatch.countDown();
                        }
                    }
                };
                ret = o.sendData(sendMsg);

                if (ret < 0) {
                    LogUtils.debug("sendData err = {}", ret);
                    onFrameListener.onCommResult(-1, null);
                    return;
                }
                // Added only after a successful send, so cancel() touches only waits that are
                // really pending.
                countSet.add(countDownLatch);
                try {
                    mSubject.registerObserver(o);

                    try {
                        isZero = countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e1) {
                        LogUtils.debug("countDownLatch InterruptedException");
                        // An interrupt ends the thread with no listener callback.
                        return;
                    }
                    countSet.remove(countDownLatch);
                    mSubject.removeObserver(o);
                } catch (NullPointerException e) {
                    LogUtils.debug("mSubject a null object reference");
                    return;
                }

                // isZero is false only when the wait timed out, so -3 means no reply and no
                // cancel.
                if (!isZero) {
                    onFrameListener.onCommResult(-3, null);
                }
            }
        };
        thread.start();

        return 0;
    }


    @Override
    public void close() {
        // After close(), isDeviceClosed reports true. Because mUsbCdc is null, the next
        // open(Context) searches for the device again.
        isScanning = false;
        if (mCommInterface != null) {
            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
        }
        mUsbCdc = null;
        mCommInterface = null;
        if (mSubject != null) {
            mSubject.removeAllObserver();
        }
        mSubject = null;
        mRespList.clear();
    }

    @Override
    public boolean isDeviceClosed() {
        // Both must be set, which happens only after a successful open(CommInterface).
        if (mCommInterface == null || mSubject == null) {
            LogUtils.debug("Device is closed!");
            return true;
        }

        return false;
    }

    /**
     * Every outgoing frame gets header 1 and end 3. cmd2 is left at FrameData's default.
     */
    private FrameData initFrameData(byte id, byte cmd1, byte[] data) {
        FrameData frameData = new FrameData();

        frameData.header = 1;
        frameData.end = 3;
        frameData.cmd1 = cmd1;
        frameData.frameId = id;
        frameData.data = data;
        return frameData;
    }

    /**
     * Reading consumes the entry: it is replaced with null, so a second read returns null until a
     * new reply is stored.
     */
    private FrameData getRespFrame(String cmd1) {
        FrameData respData = mRespList.get(cmd1);

        if (respData != null) {
            mRespList.put(cmd1, null);
        }
        return respData;
    }

    private void setRespFrame(String cmd1, FrameData frame) {
        mRespList.put(cmd1, frame);
    }
}
