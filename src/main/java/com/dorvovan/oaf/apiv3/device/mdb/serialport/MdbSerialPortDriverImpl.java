package com.dorvovan.oaf.apiv3.device.mdb.serialport;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.obmelio.ddiinterface.Ddi;

public class MdbSerialPortDriverImpl implements MdbSerialPortDriver {
    private static final String MODEL_UN20 = "";
    private static final String MODEL_N62 = "";
    private static final String UN20_CORE_VERSION = "";
    private static final int mSlotMaster = 0;
    private static final int mSlotSlave = 2;
    private static int mMdbSlot =  mSlotSlave;
    private static MdbDeviceTypeEnum mMdbDeviceType = MdbDeviceTypeEnum.CASHLESS_DEVICE_1;  // By default, VMC acts as a cashless device.
    private  static MdbACKModeEnum mMdbACKModeEnum = MdbACKModeEnum.ACK_RESPONSE_KERNEL;
    private boolean isMdbOpen = false;
    private String spCoreVersion = "";
    private String deviceModel = "";

    /**
     * DDI normal interface handle - MDB open
     */
    private static final int MGR_MDB_OPEN = 0x6C70;

    /**
     * DDI normal interface handle - MDB close
     */
    private static final int MGR_MDB_CLOSE = 0x6C71;

    /**
     * DDI normal interface handle - MDB write
     */
    private static final int MGR_MDB_WRITE = 0x6C72;

    /**
     * DDI normal interface handle - MDB read
     */
    private static final int MGR_MDB_READ = 0x6C73;

    /**
     * DDI normal interface handle - MDB clear
     */
    private static final int MGR_MDB_CLEAR = 0x6C74;

    /**
     * DDI normal interface handle - MDB ioctl
     */
    private static final int MGR_MDB_IOCTL = 0x6C75;

    /**
     * DDI normal interface handle - MDB ioctl, set Log Level
     */
    private static final int MGR_MDB_IOCTL_SET_LOG_LEVEL = 0x0000;

    /**
     * DDI normal interface handle - MDB ioctl, set Capture Log
     */
    private static final int MGR_MDB_IOCTL_SET_CAPTURE_LOG = 0x0001;

    /**
     * DDI normal interface handle - MDB ioctl, get Log
     */
    private static final int MGR_MDB_IOCTL_GET_LOG = 0x0002;

    private static final int MDB_MAX_BUF = 128;

    /**
     * MDB log buffer size
     */
    private static final int MDB_LOG_MAX_BUF = 128;

    MdbSerialPortDriverImpl(Context context) {
        deviceModel = Model.getModel();
        spCoreVersion = getK21CoreVersion();
        LogUtils.debug("MdbSerialPortDriverImpl, deviceModel:" + deviceModel);
        LogUtils.debug("MdbSerialPortDriverImpl, spCoreVersion:" + spCoreVersion);
    }

    private byte[] IntToByte(int iSource) {
        byte[] desByteArray = {};

        return desByteArray;
    }

    private int spi_ddi_mgr_mdb_open(int slot) {
        int ret;

        byte[] byteBuf = IntToByte(slot);
        int[] wSendLen = new int[1];
        byte[] SendBuf = new byte[MDB_MAX_BUF];
        int[] wRecvLen = new int[1];
        ret = Ddi.ddi_general_interface(MGR_MDB_OPEN, byteBuf.length, byteBuf, wSendLen, SendBuf, wRecvLen);
        if (ret != 0) {
            LogUtils.debug("" + ret);
            return -4001;
        }

        return 0;
    }

    private int spi_ddi_mgr_mdb_close(int slot) {
        int ret;
        byte[] byteBuf = IntToByte(slot);
        int[] wSendLen = new int[1];
        byte[] SendBuf = new byte[MDB_MAX_BUF];
        int[] wRecvLen = new int[1];
        ret = Ddi.ddi_general_interface(MGR_MDB_CLOSE, byteBuf.length, byteBuf, wSendLen, SendBuf, wRecvLen);
        if (ret != 0) {
            LogUtils.debug("" + ret);
            return -4005;
        }
        return 0;
    }

    private byte[] byteMergerAll(byte[]... values) {
        int length_byte = 0;
        for (int i = 0; i < values.length; i++) {
            length_byte += values[i].length;
        }
        byte[] all_byte = new byte[length_byte];
        int countLength = 0;
        for (int i = 0; i < values.length; i++) {
            byte[] b = values[i];
            System.arraycopy(b, 0, all_byte, countLength, b.length);
            countLength += b.length;
        }
        return all_byte;
    }

    private int spi_ddi_mgr_mdb_write(int slot, byte[] sendBuf) {
        int ret;

        if ((sendBuf == null) || (sendBuf.length == 0)) {
            return -2;
        }

        byte[] slotBuff = IntToByte(slot);
        byte[] pBuffer = IntToByte(sendBuf.length);
        byte[] sendBufNew = byteMergerAll(slotBuff, pBuffer, sendBuf);

        int[] wSendLen = new int[1];
        byte[] SendBuf = new byte[MDB_MAX_BUF];
        int[] wRecvLen = new int[1];
        ret = Ddi.ddi_general_interface(MGR_MDB_WRITE, sendBufNew.length, sendBufNew, wSendLen, SendBuf, wRecvLen);
        if (ret != 0) {
            LogUtils.debug("" + ret);
            return -4002;
        }

        return 0;
    }

    private int spi_ddi_mgr_mdb_read(int slot, byte[] buffer) {
        int ret;
        byte[] slotBuff = IntToByte(slot);
        byte[] pBuffer = IntToByte(buffer.length);
        byte[] sendBufNew = byteMergerAll(slotBuff, pBuffer);

        int[] wSendLen = new int[1];
        int[] wRecvLen = new int[1];
        ret = Ddi.ddi_general_interface(MGR_MDB_READ, sendBufNew.length, sendBufNew, wSendLen, buffer, wRecvLen);
        if (ret != 0) {
            LogUtils.debug("" + ret);
            if (ret == -7)
            {
                LogUtils.debug("===========MDB closed===============");
                return -4004;
            }
            else
                return -4002;
        }

        return wSendLen[0];
    }

    private int spi_ddi_mgr_mdb_clearBuffer(int slot) {
        int ret;
        byte[] byteBuf = IntToByte(slot);
        int[] wSendLen = new int[1];
        byte[] SendBuf = new byte[MDB_MAX_BUF];
        int[] wRecvLen = new int[1];
        ret = Ddi.ddi_general_interface(MGR_MDB_CLEAR, byteBuf.length, byteBuf, wSendLen, SendBuf, wRecvLen);
        if (ret != 0) {
            LogUtils.debug("" + ret);
            return -4999;
        }
        return 0;
    }

    private int spi_ddi_mgr_mdb_ioctl(byte[] ucCommand, byte[] pParameter) {
        int ret;

        if ((ucCommand == null) || (ucCommand.length == 0) || (pParameter == null) || (pParameter.length == 0)) {
            return -2;
        }

        int[] wSendLen = new int[1];
        int[] wRecvLen = new int[1];
        byte[] Param = byteMergerAll(ucCommand, pParameter);
        int dlen = Param.length;
        byte[] outData = new byte[MDB_MAX_BUF];
        LogUtils.debug("" + ByteUtils.byteArray2HexString(Param));
        LogUtils.debug("" + dlen);

        ret = Ddi.ddi_general_interface(MGR_MDB_IOCTL, dlen, Param, wSendLen, outData, wRecvLen);
        LogUtils.debug("" + ret);
        if (ret != 0) {
            return -4999;
        }

        return 0;
    }

    private int spi_ddi_mgr_mdb_ioctl(byte[] ucCommand, byte[] pParameter, byte[] outData) {
        int ret;

        if ((ucCommand == null) || (ucCommand.length == 0) || (pParameter == null) || (pParameter.length == 0)) {
            return -2;
        }

        int[] wSendLen = new int[1];
        int[] wRecvLen = new int[1];
        byte[] Param = byteMergerAll(ucCommand, pParameter);
        int dlen = Param.length;
        LogUtils.debug("" + ByteUtils.byteArray2HexString(Param));
        LogUtils.debug("" + dlen);

        ret = Ddi.ddi_general_interface(MGR_MDB_IOCTL, dlen, Param, wSendLen, outData, wRecvLen);
        LogUtils.debug("" + ret);
        LogUtils.debug("" + wSendLen[0]);
        if (ret != 0) {
            return -4999;
        }

        return wSendLen[0];
    }


    /**
     * MDB open
     *
     * @param mdbMode MDB mode
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbOpen(MdbModeEnum mdbMode) {
                if (mdbMode == null) {
                    return -2;
                }

                if (mdbMode==MdbModeEnum.MDB_MODE_MASTER)
                {
                    mMdbSlot = mSlotMaster;
                }
                else
                {
                    mMdbSlot = mSlotSlave;
                }
        LogUtils.debug("" + mdbMode);
        LogUtils.debug("" + mMdbSlot);
        LogUtils.debug("" + mMdbDeviceType);

        int ret = spi_ddi_mgr_mdb_open(mMdbSlot);
                if (ret != 0) {
                    return ret;
                }
        if (mdbMode == MdbModeEnum.MDB_MODE_MASTER)
        {
            return 0;
        }

        ret = spi_ddi_mgr_mdb_clearBuffer(getMdbSlot(mdbMode));

        if ( (deviceModel.equalsIgnoreCase(MODEL_UN20) && (spCoreVersion.compareTo(UN20_CORE_VERSION) < 0)) || mMdbACKModeEnum == MdbACKModeEnum.ACK_RESPONSE_APP)
                {
                    LogUtils.debug("=========ACK process by App=========");
                    return 0;
                } else {
                    byte[] Aidbuf = {};
                    if (mMdbDeviceType == MdbDeviceTypeEnum.CASHLESS_DEVICE_2) {     // Cashless Device 2
                        Aidbuf = new byte[]{};
                        ret = spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), Aidbuf);
                    } else if (mMdbDeviceType == MdbDeviceTypeEnum.COIN_CHANGER) {  // Coin Changer
                        Aidbuf = new byte[]{};
                        ret = spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), Aidbuf);
                    } else if (mMdbDeviceType == MdbDeviceTypeEnum.BILL_VALIDATOR) {  // Bill Validator
                        Aidbuf = new byte[]{};
                        ret = spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), Aidbuf);
                    } else {  // Cashless Device 1
                        Aidbuf = new byte[]{};
                        ret = spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), Aidbuf);
                    }
                }
                return ret;
            }


    /**
     * MDB merger write
     *
     * @param buf the buffer for MDB data to send
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbMergerWrite(byte[] buf) {
        int ret;

        if ((buf == null) || (buf.length == 0)){
            return -2;
        }

        int pos = 0;
        int dataLen = buf.length;
        byte[] blockBuf = new byte[2*dataLen];
        LogUtils.debug("mdbMergerWrite:" + ByteUtils.byteArray2HexString(buf));

        // each data byte is preceded by a flag byte that is set only for the last byte
        for(int i=0;i<dataLen;i++) {
            if(i == dataLen-1){
                blockBuf[pos++] = 1;
            }else {
                blockBuf[pos++] = 0;
            }
            blockBuf[pos++] = buf[i];
        }
        ret = spi_ddi_mgr_mdb_write(mMdbSlot, blockBuf);
        if (ret != 0) {
            return ret;
        }

        return 0;
    }


    /**
     * MDB write
     *
     * @param buf the buffer for MDB data to send
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbWrite(byte[] buf) {
        int ret;
        if ((buf == null) || (buf.length == 0)) {
            return -2;
        }

        LogUtils.debug("mdbWrite buf:{} ", ByteUtils.byteArray2HexString(buf));

        ret = spi_ddi_mgr_mdb_write(mMdbSlot, buf);
        return ret;
    }

    /**
     * MDB read
     *
     * @param buf MDB data to receive
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbRead(byte[] buf) {
        int recvLength = 0;

        if (buf == null || buf.length == 0){
            return -2;
        }
        LogUtils.debug("");

        recvLength = spi_ddi_mgr_mdb_read(mMdbSlot, buf);
        return recvLength;
    }

    /**
     * MDB close
     *
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbClose() {
        LogUtils.debug("mdbClose");
        return spi_ddi_mgr_mdb_close(mMdbSlot);
    }




    /**
     * MDB clear buffer
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbClearBuffer() {
        LogUtils.debug("mdbClearBuffer");
        return spi_ddi_mgr_mdb_clearBuffer(mMdbSlot);
    }

    /**
     * MDB merger write
     * @param mdbMode MDB mode
     * @param buf the buffer for MDB data to send
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbMergerWrite(MdbModeEnum mdbMode, byte[] buf) {
        if ((buf == null) || (buf.length == 0)){
            return -2;
        }

        int pos = 0;
        int dataLen = buf.length;
        byte[] blockBuf = new byte[2*dataLen];
        LogUtils.debug("mdbMergerWrite:" + ByteUtils.byteArray2HexString(buf));

        // each data byte is preceded by a flag byte that is set only for the last byte
        for(int i=0;i<dataLen;i++) {
            if(i == dataLen-1){
                blockBuf[pos++] = 1;
            }else {
                blockBuf[pos++] = 0;
            }
            blockBuf[pos++] = buf[i];
        }
        if (mdbMode == MdbModeEnum.MDB_MODE_MASTER)
        {
            return spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), blockBuf);

        }
        else
        {
            if ( (deviceModel.equalsIgnoreCase(MODEL_UN20) && (spCoreVersion.compareTo(UN20_CORE_VERSION) < 0)) || mMdbACKModeEnum == MdbACKModeEnum.ACK_RESPONSE_APP)
            {
                LogUtils.debug("=========ACK process by App=========");
                return spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), blockBuf);
            }
            else
            {
                // frame header, device type and data length, followed by the data
                byte[] tempBuff = new byte[5 + dataLen * 2];
                tempBuff[0] = (byte) 0xAA;
                tempBuff[1] = (byte) 0x55;
                tempBuff[2] = (byte) 0xAA;
                if (mMdbDeviceType == MdbDeviceTypeEnum.CASHLESS_DEVICE_2) {     // Cashless Device 2
                    tempBuff[3] = (byte) 0xF5;
                } else if (mMdbDeviceType == MdbDeviceTypeEnum.COIN_CHANGER) {  // Coin Changer
                    tempBuff[3] = (byte) 0xF3;
                } else if (mMdbDeviceType == MdbDeviceTypeEnum.BILL_VALIDATOR) {  // Bill Validator
                    tempBuff[3] = (byte) 0xF4;
                } else {  // Cashless Device 1
                    tempBuff[3] = (byte) 0xF2;
                }
                tempBuff[4] = (byte) (dataLen * 2);
                System.arraycopy(blockBuf, 0, tempBuff, 5, dataLen * 2);
                LogUtils.debug("mdbWrite buf:{} ", ByteUtils.byteArray2HexString(tempBuff));

                return spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), tempBuff);
            }
        }
    }

    /**
     * MDB write
     *
     * @param mdbMode MDB mode
     * @param buf the buffer for MDB data to send
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbWrite(MdbModeEnum mdbMode, byte[] buf) {
        int ret;
        if ((buf == null) || (buf.length == 0)) {
            return -2;
        }

        LogUtils.debug("mdbWrite buf:{} ", ByteUtils.byteArray2HexString(buf));
        LogUtils.debug("" + mMdbSlot);
        LogUtils.debug("" + mMdbDeviceType);



        if (mdbMode == MdbModeEnum.MDB_MODE_MASTER)
        {
            ret = spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), buf);
        }
        else
        {
            if ( (deviceModel.equalsIgnoreCase(MODEL_UN20) && (spCoreVersion.compareTo(UN20_CORE_VERSION) < 0)) || mMdbACKModeEnum == MdbACKModeEnum.ACK_RESPONSE_APP)
            {
                LogUtils.debug("=========ACK process by App=========");
                ret = spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), buf);
            }
            else
            {
                // frame header, device type and data length, followed by the data
                int dataLen = buf.length;
                byte[] tempBuff = new byte[5 + dataLen];
                tempBuff[0] = (byte) 0xAA;
                tempBuff[1] = (byte) 0x55;
                tempBuff[2] = (byte) 0xAA;
                if (mMdbDeviceType == MdbDeviceTypeEnum.CASHLESS_DEVICE_2) {     // Cashless Device 2
                    tempBuff[3] = (byte) 0xF5;
                } else if (mMdbDeviceType == MdbDeviceTypeEnum.COIN_CHANGER) {  // Coin Changer
                    tempBuff[3] = (byte) 0xF3;
                } else if (mMdbDeviceType == MdbDeviceTypeEnum.BILL_VALIDATOR) {  // Bill Validator
                    tempBuff[3] = (byte) 0xF4;
                } else {  // Cashless Device 1
                    tempBuff[3] = (byte) 0xF2;
                }
                tempBuff[4] = (byte) (dataLen);
                System.arraycopy(buf, 0, tempBuff, 5, dataLen);
                LogUtils.debug("mdbWrite buf:{} ", ByteUtils.byteArray2HexString(tempBuff));

                ret = spi_ddi_mgr_mdb_write(getMdbSlot(mdbMode), tempBuff);
            }
        }

        return ret;
    }

    /**
     * MDB read
     *
     * @param mdbMode MDB mode
     * @param buf MDB data to receive
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbRead(MdbModeEnum mdbMode, byte[] buf) {
        if (buf == null || buf.length == 0){
            return -2;
        }
        LogUtils.debug("");

        int recvLength = spi_ddi_mgr_mdb_read(getMdbSlot(mdbMode), buf);
        if (recvLength == -4004)
        {
            // the port was closed, reopen it
            return mdbOpen(mdbMode);
        }

        return recvLength;
    }

    /**
     * MDB close
     *
     * @param mdbMode MDB mode
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbClose(MdbModeEnum mdbMode) {
        LogUtils.debug("mdbClose");
        return spi_ddi_mgr_mdb_close(getMdbSlot(mdbMode));
    }

    /**
     * MDB clear buffer
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbClearBuffer(MdbModeEnum mdbMode) {
        LogUtils.debug("mdbClearBuffer");
        return spi_ddi_mgr_mdb_clearBuffer(getMdbSlot(mdbMode));
    }

    /***
     * getMdbSlot
     * @param mdbMode mdb mode
     * @return slot number
     */
    private int getMdbSlot(MdbModeEnum mdbMode) {
        int ret = mSlotSlave;

        if (mdbMode==MdbModeEnum.MDB_MODE_MASTER)
        {
            ret = mSlotMaster;
        }
        else
        {
            ret = mSlotSlave;
        }

        LogUtils.debug("getMdbSlot, mdbMode:" + mdbMode);
        LogUtils.debug("getMdbSlot, mMdbSlot:" + mMdbSlot);
        return ret;
    }


    /**
     * set MDB as Cashless Device
     *
     * @param cashlessDeviceType Cashless1, Cashless2
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbConfigDeviceType(MdbDeviceTypeEnum cashlessDeviceType) {
        if (cashlessDeviceType == null) {
            return -2;
        }

        mMdbDeviceType = cashlessDeviceType;
        LogUtils.debug("mdbConfigCashlessDevice, mdbCashlessDeviceType:" + mMdbDeviceType);

        return 0;
    }

    /**
     * set MDB Log level
     *
     * @param mdbLogLevel Log Level
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbSetLogLevel(MdbLogLevelEnum mdbLogLevel) {
        if (mdbLogLevel == null) {
            return -2;
        }

        LogUtils.debug("mdbSetLogLevel, mdbLogLevel:" + mdbLogLevel);
        byte[] ucCommand = IntToByte(MGR_MDB_IOCTL_SET_LOG_LEVEL);
        byte[] pParameter = IntToByte(mdbLogLevel.ordinal());
        return spi_ddi_mgr_mdb_ioctl(ucCommand, pParameter);
    }

    /**
     * capture Log
     *
     * @param mdbCaptureLog Capture Log
     * @return please refer to the definition of {@link SdkResult}
     */

    @Override
    public int mdbSetCaptureLog(MdbCaptureLogEnum mdbCaptureLog) {
        if (mdbCaptureLog == null) {
            return -2;
        }

        LogUtils.debug("mdbSetCaptureLog, mdbCaptureLog:" + mdbCaptureLog);
        byte[] ucCommand = IntToByte(MGR_MDB_IOCTL_SET_CAPTURE_LOG);
        byte[] pParameter = IntToByte(mdbCaptureLog.ordinal());
        return spi_ddi_mgr_mdb_ioctl(ucCommand, pParameter);
    }

    /**
     * get log from MDB module with an index and a given length
     *
     * @param lStartIndex start index
     * @param lEndIndex   end index
     * @param lpBlock     the buffer to save the log
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbGetLog(int lStartIndex, int lEndIndex, byte[] lpBlock) {
        if ((lpBlock == null) || (lpBlock.length == 0) || (lStartIndex >= lEndIndex) || (lStartIndex < 0)) {
            return -2;
        }

        LogUtils.debug("mdbGetLog, startPosition:" + lStartIndex);
        LogUtils.debug("mdbGetLog, endPosition:" + lEndIndex);
        byte[] ucCommand = IntToByte(MGR_MDB_IOCTL_GET_LOG);
        byte[] byteBuf0 = IntToByte(lStartIndex);
        byte[] byteBuf1 = IntToByte(lEndIndex);
        byte[] pParameter = byteMergerAll(byteBuf0, byteBuf1);
        return spi_ddi_mgr_mdb_ioctl(ucCommand, pParameter, lpBlock);
    }

    /**
     * set MDB ACK mode, either RESPONSE by App or RESPONSE by SDK
     *
     * @param mdbAckMode ACK mode
     * @return please refer to the definition of {@link SdkResult}
     */
    @Override
    public int mdbSetACKMode(MdbACKModeEnum mdbAckMode) {
        if (mdbAckMode == null) {
            return -2;
        }

        mMdbACKModeEnum = mdbAckMode;
        return 0;
    }



    private String getK21CoreVersion()
    {
        byte[] bVerBuff = new byte[50];
        String k21CoreVersion = "";
        // sometime failed to get core version,so retry it.
        if (Ddi.ddi_sys_get_firmwarever(bVerBuff,2) == -2){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                LogUtils.error("getK21CoreVersion error", e);
                Thread.currentThread().interrupt();
            }
            Ddi.ddi_sys_get_firmwarever(bVerBuff,2);
        }
        k21CoreVersion = bytearrayToCharString(bVerBuff);
        LogUtils.debug("k21CoreVersion:{}", k21CoreVersion);
        return k21CoreVersion;
    }

    private String bytearrayToCharString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < bytes.length; i++) {
            char c = 0;
            if (bytes[i] == 0) {
                break;
            } else {
                c = (char) (bytes[i]);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
