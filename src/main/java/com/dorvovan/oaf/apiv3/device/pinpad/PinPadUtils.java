package com.dorvovan.oaf.apiv3.device.pinpad;

import android.os.Build;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PinPadUtils {
    // KeyType :To distinguish MKey or WKey
    public static final int KEY_TYPE_MKEY = 0;
    public static final int KEY_TYPE_WKEY = 1;
    // KeyLength :To show SingleKey or DoubleKey
    public static final int KEY_LENGTH_SINGLE = 0;
    public static final int KEY_LENGTH_DOUBLE = 1;
    // Work key index offsets
    public static final int TAK_INDEX_OFFSET = 0;
    public static final int TPK_INDEX_OFFSET = 1;
    public static final int TDK_INDEX_OFFSET = 2;
    public static final int TEK_INDEX_OFFSET = 3;
    public static final int PLAINKEY_INDEX_OFFSET = 80;
    public static final int EACH_WKEY_BLOCK_OF_MKEY = 4;

    // Master and work key index ranges
    private static final int MKEY_EXTERNAL_MAX_INDEX_OLD = 20;
    private static final int MKEY_EXTERNAL_MAX_INDEX_NEW = 100;
    public static final int MKEY_EXTERNAL_MAX_INDEX = !PinPadUtils.isSupportNewInterface() ?
            MKEY_EXTERNAL_MAX_INDEX_OLD : MKEY_EXTERNAL_MAX_INDEX_NEW;
    public static final int MKEY_INDEX_SINGLE_HEAD = 0;
    public static final int MKEY_INDEX_SINGLE_END = 101;
    public static final int MKEY_INDEX_DOUBLE_HEAD = 100 + MKEY_INDEX_SINGLE_HEAD + 2;
    public static final int MKEY_INDEX_DOUBLE_END = 203;
    public static final int WKEY_INDEX_SINGLE_HEAD = 0;
    public static final int WKEY_INDEX_SINGLE_END = 127;
    public static final int WKEY_INDEX_TMP = WKEY_INDEX_SINGLE_END;
    public static final int WKEY_INDEX_DOUBLE_HEAD = WKEY_INDEX_SINGLE_END + 1;
    public static final int WKEY_INDEX_DOUBLE_END = 255;

    // Double-length keys are stored after the single-length range
    static int getRealIndex(int keyType, int keyLength, int index) {
        final int UNIFIED_MKEY_INDEX_TMP = MKEY_INDEX_DOUBLE_HEAD;
        index = (keyType == KEY_TYPE_MKEY && keyLength == KEY_LENGTH_DOUBLE) ?
                index + UNIFIED_MKEY_INDEX_TMP : index;
        index = (keyType == KEY_TYPE_WKEY && keyLength == KEY_LENGTH_DOUBLE) ?
                index + WKEY_INDEX_SINGLE_END + 1 : index;
        LogUtils.debug("getRealIndex keyType is {},keyLength is {},in index = {},out index = {}", keyType == KEY_TYPE_MKEY ? "mkey" : "wkey", keyLength == KEY_LENGTH_SINGLE ? "DES" : "3DES", index - ((keyType == KEY_TYPE_MKEY && keyLength == KEY_LENGTH_DOUBLE) ? UNIFIED_MKEY_INDEX_TMP : 0) - ((keyType == KEY_TYPE_WKEY && keyLength == KEY_LENGTH_DOUBLE) ? WKEY_INDEX_SINGLE_END + 1 : 0), index);

        return index;
    }

    static int getKeyLengthByRealIndex(int keyType, int realIndex) {
        int keyLength = KEY_LENGTH_SINGLE;
        //keyLen: DES 0 TDES 1
        LogUtils.debug("getKeyLength keyType is {},in realIndex = {}", keyType == KEY_TYPE_MKEY ? "mkey" : "wkey", realIndex);

        if (keyType == KEY_TYPE_MKEY) {
            if (realIndex >= MKEY_INDEX_DOUBLE_HEAD) {
                keyLength = KEY_LENGTH_DOUBLE;
            }
        } else {
            if (realIndex >= WKEY_INDEX_DOUBLE_HEAD) {
                keyLength = KEY_LENGTH_DOUBLE;
            }
        }

        LogUtils.debug("getKeyLength keyType is {},in realIndex = {}", keyType == KEY_TYPE_MKEY ? "mkey" : "wkey", realIndex);
        return keyLength;
    }

    // Firmware dated 170306 or later supports the new interface
    public static boolean isSupportNewInterface() {
        boolean result = true;
        try {
            byte[] firmwareVer = new byte[64];
            int ret = 0;
            if (Build.MODEL.equalsIgnoreCase("N3")) {
                return true;
            }
            ret = Ddi.ddi_sys_get_firmwarever(firmwareVer, 2);
            if (ret == 0) {
                byte[] firmwareVersion = new byte[17];
                System.arraycopy(firmwareVer, 0, firmwareVersion, 0, 17);
                byte[] date = Arrays.copyOfRange(firmwareVersion, 8, 14);
                String versionDate = new String(date, StandardCharsets.UTF_8);
                result = Integer.parseInt(versionDate) >= 170306;
            }
        } catch (Exception | Error e) {
            LogUtils.error("isSupportNewInterface error: {}", e.getMessage());
        }
        return result;
    }

    /**
     * Parsing Worker Key Tlv Data
     *
     * @param rxTlvData
     * @return Map
     */
    static Map<Byte, String> parseDealCmdTlvData(byte[] rxTlvData) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
        byteBuffer.put(rxTlvData);

        byte tag = 0x00;
        int status = 0;
        byte[] rxLen = new byte[4];
        byte[] value = null;
        int upCounter = 0;
        int valueLen = 0;
        Map<Byte, String> rxCmdValues = new HashMap<>();
        ((Buffer) byteBuffer).flip();
        while (byteBuffer.hasRemaining()) {
            byte rxDate = byteBuffer.get();
            switch (status) {
                case 0:
                    tag = rxDate;
                    status++;
                    upCounter = 0;
                    break;
                case 1:
                    rxLen[upCounter] = rxDate;
                    upCounter++;
                    if (upCounter < 2) {
                        continue;
                    }

                    valueLen = ByteUtils.byte2int(rxLen[0], rxLen[1]);
                    LogUtils.debug("rxLen = {}", valueLen);

                    status++;
                    upCounter = 0;
                    value = new byte[valueLen];
                    break;
                case 2:
                    if (null == value || value.length == 0) {
                        LogUtils.debug("value is null");
                        return rxCmdValues;
                    }

                    value[upCounter] = rxDate;
                    upCounter++;
                    if (upCounter < valueLen) {
                        continue;
                    }

                    String data = ByteUtils.byteArray2HexString(value);
                    rxCmdValues.put(tag, data);

                    status = 0;
                    upCounter = 0;
                    valueLen = 0;
                    break;
                default:
                    break;
            }
        }
        return rxCmdValues;
    }

    public static final byte TR31_KEY_USAGE_TYPE_TMK = 0;
    public static final byte TR31_KEY_USAGE_TYPE_IPEK = 1;
    public static final byte TR31_KEY_USAGE_TYPE_CVK = 2;
    public static final byte TR31_KEY_USAGE_TYPE_TDK = 3;
    public static final byte TR31_KEY_USAGE_TYPE_TR31_KBPK = 4;
    public static final byte TR31_KEY_USAGE_TYPE_MAC1_TDES = 5;
    public static final byte TR31_KEY_USAGE_TYPE_MAC1 = 6;
    public static final byte TR31_KEY_USAGE_TYPE_MAC2 = 7;
    public static final byte TR31_KEY_USAGE_TYPE_MAC3 = 8;
    public static final byte TR31_KEY_USAGE_TYPE_MAC4 = 9;
    public static final byte TR31_KEY_USAGE_TYPE_MAC5 = 10;
    public static final byte TR31_KEY_USAGE_TYPE_MAC6 = 11;
    public static final byte TR31_KEY_USAGE_TYPE_CMAC = 12;
    public static final byte TR31_KEY_USAGE_TYPE_HMAC = 13;
    public static final byte TR31_KEY_USAGE_TYPE_TPK = 14;
    public static final byte TR31_KEY_USAGE_TYPE_BDK = 15;

    // Maps a key usage type to its code byte; unknown types give 0
    public static byte keyCodeConvert(int keyUsage) {
        byte keyCode = 0;
        switch (keyUsage) {
            case TR31_KEY_USAGE_TYPE_IPEK:
            case TR31_KEY_USAGE_TYPE_CVK:
            case TR31_KEY_USAGE_TYPE_TDK:
            case TR31_KEY_USAGE_TYPE_TR31_KBPK:
            case TR31_KEY_USAGE_TYPE_MAC1_TDES:
            case TR31_KEY_USAGE_TYPE_MAC1:
            case TR31_KEY_USAGE_TYPE_MAC2:
            case TR31_KEY_USAGE_TYPE_MAC3:
            case TR31_KEY_USAGE_TYPE_MAC4:
                keyCode = (byte) (keyUsage + 48);
                break;
            case TR31_KEY_USAGE_TYPE_MAC5:
                keyCode = 42;
                break;
            case TR31_KEY_USAGE_TYPE_MAC6:
                keyCode = 48;
                break;
            case TR31_KEY_USAGE_TYPE_CMAC:
                keyCode = 35;
                break;
            case TR31_KEY_USAGE_TYPE_HMAC:
                keyCode = 24;
                break;
            case TR31_KEY_USAGE_TYPE_TPK:
                keyCode = -2;
                break;
            case TR31_KEY_USAGE_TYPE_BDK:
                keyCode = 13;
        }

        return keyCode;
    }
}
