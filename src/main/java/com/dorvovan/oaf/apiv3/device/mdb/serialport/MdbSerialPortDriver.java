package com.dorvovan.oaf.apiv3.device.mdb.serialport;

/**
 * defines interfaces that fetch MDB serial port data.
 *
 */
public interface MdbSerialPortDriver {

    /**
     * MDB write
     *
     * @param buf the buffer for MDB data to send
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbWrite(byte[] buf);

    /**
     * MDB read
     *
     * @param buf MDB data to receive
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbRead(byte[] buf);

    /**
     * MDB close
     *
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbClose();

    /**
     * MDB clear buffer
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbClearBuffer();

    /**
     * MDB merger write
     * @param data the buffer for MDB data to send
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbMergerWrite(byte[] data);

    /**
     * MDB open
     *
     * @param mdbMode MDB mode
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbOpen(MdbModeEnum mdbMode);

    /**
     * MDB write
     *
     * @param mdbMode MDB mode
     * @param buf the buffer for MDB data to send
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbWrite(MdbModeEnum mdbMode, byte[] buf);

    /**
     * MDB read
     *
     * @param mdbMode MDB mode
     * @param buf MDB data to receive
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbRead(MdbModeEnum mdbMode, byte[] buf);

    /**
     * MDB close
     *
     * @param mdbMode MDB mode
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbClose(MdbModeEnum mdbMode);

    /**
     * MDB clear buffer
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbClearBuffer(MdbModeEnum mdbMode);

    /**
     * MDB merger write
     * @param mdbMode MDB mode
     * @param data the buffer for MDB data to send
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbMergerWrite(MdbModeEnum mdbMode, byte[] data);

    /**
     * set MDB work as Cashless1/Cashless2/Coin/Bill
     *
     * @param cashlessDeviceType Cash-less1/Cash-less2/Coin/Bill
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbConfigDeviceType(MdbDeviceTypeEnum cashlessDeviceType);

    /**
     * set MDB Log level
     *
     * @param mdbLogLevel log level
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbSetLogLevel(MdbLogLevelEnum mdbLogLevel);

    /**
     * capture Log
     *
     * @param mdbCaptureLog enable or disable the capture log
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbSetCaptureLog(MdbCaptureLogEnum mdbCaptureLog);

    /**
     * get log from MDB module with an index and a given length
     *
     * @param lStartIndex start index
     * @param lEndIndex   end index
     * @param lpBlock     the buffer to save the log
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbGetLog(int lStartIndex, int lEndIndex, byte[] lpBlock);

    /**
     * set MDB ACK mode
     *
     * @param mdbAckMode MDB ACK mode
     * @return please refer to the definition of {@link SdkResult}
     */
    int mdbSetACKMode(MdbACKModeEnum mdbAckMode);
}
