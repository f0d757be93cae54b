/*
 * Drives an external contactless card reader over a comm channel shared with ExtPinPadImpl, using
 * ExternalComm to frame each command. Every command is sent with the same two header values (18
 * and 0xDB), and the first payload byte selects the operation. powerOn sends a search and then
 * reads an ack, a text frame and the response frame. exchangeApdu sends an APDU and reads its
 * response frame. active makes a single request and response through sectionFrameData, and
 * powerOff sends its command and reads a text frame. Results are 0 on success and negative on
 * failure, or whatever the frame layer returned.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;

import java.util.Arrays;

public class ExternalReader {
    /**
     * The reader and ExtPinPadImpl use the same interface object, so commClose and commClearBuffer
     * here act on the channel the pin pad code also holds.
     */
    private final CommInterface mCommInterface = ExtPinPadImpl.mCommInterface;
    private final ExternalComm mReaderFrame = new ExternalComm(mCommInterface);

    public int powerOn(int timeout, byte[] cardInfo) {
        byte[] data = new byte[8];
        byte[] responseData = new byte[16];
        byte[] UID = new byte[4];
        int ret = -1;
        int result = 0;

        data[0] = 0x40;     // 寻卡模式
        data[1] = 0x03;     // PHY_CARDAUTO_RATS

        // Only the first two bytes of the 8-byte buffer are sent.
        ret = mReaderFrame.sendFrameData((byte) 18, (byte) (0xDB & 0xFF), Arrays.copyOf(data, 2));
        LogUtils.debug("sendFrameData ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("sendFrameData err {}", ret);
            return -1;
        }

        // The ack wait uses a fixed 100 rather than the caller's timeout.
        ret = mReaderFrame.receiveAckFrame(100);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        //接收文本
        ret = mReaderFrame.receiveTextFrame(timeout, 12);
        LogUtils.debug("powerOn ret:{}", ret);
        // A nonzero text-frame result is returned as is, and the response frame is not read.
        if (ret != 0) {
            return ret;
        }

        //接收响应数据
        ret = mReaderFrame.receiveFrameData(responseData, timeout);
        // receiveFrameData gives a byte count, or a negative error that becomes the result.
        if (ret < 0) {
            LogUtils.debug("search ret = {}", ret);
            result = ret;
        } else {
            LogUtils.debug("search card ret:{} response data:{}", ret, ByteUtils.byteArray2HexString(responseData));
            // 检查是否找到卡类
            if (responseData[0] != 0x46 || ret < 2 || ret > responseData.length || ret - 2 > cardInfo.length) {
                result = -1;
            } else {
                // Response layout: byte 1 is the status, byte 2 the cid, byte 3 the card type,
                // bytes 4 to 7 the UID, and the last byte the sak.
                byte status = responseData[1];
                byte cid = responseData[2];
                byte cardType = responseData[3];
                System.arraycopy(responseData, 4, UID, 0, 4);
                byte sak = responseData[ret - 1];
                LogUtils.debug("search status = {}, cid = {}, cardType = {}, sak = {}, data = {}", status, cid, cardType, sak, ByteUtils.byteArray2HexString(UID));

                // cardInfo gets ret-2 bytes starting at the cid byte; for example, ret 10 copies
                // responseData[2..9] into cardInfo[0..7].
                ret -= 2;
                cardInfo[0] = (byte) ret;
                System.arraycopy(responseData, 2, cardInfo, 0, ret);
            }
        }
        mCommInterface.commClose();
        return result;
    }

    /**
     * Sends the single byte 0x41 with a 1000 timeout and returns the sectionFrameData result
     * unchanged; the response is only logged, and only its first 32 bytes.
     */
    public int active() {
        byte[] data = new byte[8];
        byte[] responseData = new byte[64];

        data[0] = (byte) 0x41;
        int ret = mReaderFrame.sectionFrameData((byte) 18, (byte) (0xDB & 0xFF), Arrays.copyOf(data, 1),
                responseData, 1000);
        LogUtils.debug("active {}", ret);
        LogUtils.debug("active response data:{}", ByteUtils.byteArray2HexString(Arrays.copyOf(responseData, 32)));
        return ret;
    }

    public int powerOff() {
        byte[] data = new byte[1];

        // Unlike powerOn and exchangeApdu, this does not close the comm interface.
        data[0] = 0x43;
        int ret = -1;

        ret = mReaderFrame.sendFrameData((byte) 18, (byte) (0xDB & 0xFF), data);
        LogUtils.debug("powerOff {}", ret);
        if (ret != 0) {
            LogUtils.debug("sendFrameData err {}", ret);
            return -1;
        }

        //接收文本
        ret = mReaderFrame.receiveTextFrame(200, 12);
        LogUtils.debug("powerOff ret:{}", ret);
        return ret;
    }

    /**
     * The APDU is sent after two prefix bytes in a 512-byte buffer, so an APDU longer than 510
     * bytes makes arraycopy throw.
     */
    public int exchangeApdu(byte[] sendApdu, byte[] recvData, int[] recvDataLen, int timeout) {
        byte[] data = new byte[512];
        byte[] responseData = new byte[512];

        data[0] = 0x42;     // 发送 APDU
        data[1] = 0x00;     // 保留
        System.arraycopy(sendApdu, 0, data, 2, sendApdu.length);
        int ret = -1;
        int total_len = 2 + sendApdu.length;

        ret = mReaderFrame.sendFrameData((byte) 18, (byte) (0xDB & 0xFF), Arrays.copyOf(data, total_len));
        int result = -1;
        if (ret != 0) {
            LogUtils.debug("exchangeApdu err {}", ret);
            return -1;
        }

        //接收响应数据
        ret = mReaderFrame.receiveFrameData(responseData, timeout);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        if (ret < 0) {
            LogUtils.debug("search ret = {}", ret);
            result = ret;
        } else if (ret >= 3 && ret <= responseData.length && ret - 3 <= recvData.length
                && responseData[0] == 0x42 && responseData[1] == 0x00) {
            //表明是APDU响应数据
            recvDataLen[0] = ret - 3;
            // An accepted response has at least 3 bytes and starts with 0x42 0x00, and its payload
            // begins at index 3; ret 5 gives recvDataLen[0] = 2 from responseData[3..4]. A
            // nonnegative response that fails these checks leaves the result at -1.
            System.arraycopy(responseData, 3, recvData, 0, recvDataLen[0]);
            LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(responseData, 3, ret)));
            result = 0;
        }
        // clear buffer
        LogUtils.debug("before clear buffer");
        // The buffer is cleared and the channel closed after both a successful and a failed read,
        // but not when the send fails.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        LogUtils.debug("after clear buffer");

        return result;
    }
}
