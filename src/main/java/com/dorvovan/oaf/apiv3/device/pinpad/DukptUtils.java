/*
 * Wraps the device's native DUKPT interface so the pinpad layer can inject DUKPT keys, step and
 * read the key serial number (KSN), encrypt and decrypt data, build PIN blocks, compute MACs and
 * delete keys. Most methods map the caller's enum choices onto numeric mode, algorithm-type and
 * usage bytes, and split a flat key index into a group and a slot. Each then brackets one native
 * call between ddi_dukpt_open and ddi_dukpt_close, passing the same mode value to all three.
 * dukptCalculatePinP2PE instead calls Ddi directly with no open or close. The 2TDEA and 3TDEA key
 * types select the DES algorithm type and every other key type selects an AES type; results come
 * back as native status codes, where 0 means success, or as byte arrays that are null on failure.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;

import java.util.Arrays;

public class DukptUtils {
    /**
     * Mode value passed to open, close and the native call by dukptKeyInject, dukptKsnIncrease and
     * dukptCurrentKsn, unlike the other methods, which derive their mode from the key type or calc
     * mode.
     */
    private final static byte X98 = 0;
    /**
     * MAC algorithm ids sent to ddi_dukpt_calculate_mac: ECB is 3, CBC is 4, X9_19 is 5 and
     * AES_CMAC is 6; dukptCalculateMac picks one per MacAlgorithmModeEnum.
     */
    private final static int X9_19 = 5;
    private final static byte ECB1 = 0;
    private final static int ECB2 = 1;
    private final static int ECB3 = 2;
    private final static int CBC = 4;
    private final static int ECB = 3;
    /**
     * Calc-mode byte for data operations; anything other than DesAlgorithmModeEnum.ECB becomes
     * CBC.
     */
    private final static byte DUKPT_CALC_MODE_ECB = 0;
    private final static int DUKPT_CALC_MODE_CBC = 1;
    private final static int DES_DUKPT_KSN_LEN = 10;
    /**
     * Algorithm-type codes; DES is chosen for the 2TDEA and 3TDEA key types, AES_NORMAL for other
     * key types, and AES_COMPATIBILITY only during injection when the KSN is not 12 bytes long.
     */
    private final static int DUKPT_ALGTYPE_DES = 0;
    private final static int DUKPT_ALGTYPE_AES_NORMAL = 1;
    private final static int DUKPT_ALGTYPE_AES_COMPATIBILITY = 2;
    private final static int AES_DUKPT_COMPATIBILITY_KSN_LEN = 10;
    /**
     * Only this 12-byte length is tested, in dukptKeyInject, to tell the normal AES layout from
     * the 10-byte compatibility layout.
     */
    private final static int AES_DUKPT_NORMAL_KSN_LEN = 12;
    private final static int IPEK_TYPE = 1;
    private final static int BDK_TYPE = 2;
    private final static int OTHER_PIN = 1;
    private final static int DES_REQUEST_MODE = 0;
    private final static int DES_RESPONSE_MODE = 1;
    private final static int AES_CMAC = 6;
    /**
     * Usage bytes for AES MAC requests: REQUEST maps to 0x02, RESPONSE to 0x03 and any other key
     * mode to 0x04.
     */
    private final static byte AES_USAGE_MESS_AUTH_GENER = 0x02;
    private final static byte AES_USAGE_MESS_AUTH_VERIF = 0x03;
    private final static byte AES_USAGE_MESS_AUTH_BOTH_WAYS = 0x04;
    private final static byte AES_USAGE_DATA_ENC = 0x05;
    private final static byte AES_USAGE_DATA_BOTH = 0x07;
    private final static int DUKPT_MODE_CARD_TYPE_PAN_8 = 0x00000000;
    private final static int DUKPT_MODE_CARD_TYPE_PAN_6 = 0x40000000;
    private final static int DUKPT_ALGOID_TYPE_IPEK = 1;
    private final static int DUKPT_ALGOID_TYPE_BDK = 2;
    /**
     * PIN-block format codes sit in bits 8 to 10 (steps of 0x100), so they can be ORed with the
     * key-type value and the card-type bit into one mode word.
     */
    final static int DUKPT_MODE_PIN_FORMAT_PINBLOCK0 = 0x00000000;
    final static int DUKPT_MODE_PIN_FORMAT_PINBLOCK1 = 0x00000100;
    final static int DUKPT_MODE_PIN_FORMAT_PINBLOCK2 = 0x00000200;
    final static int DUKPT_MODE_PIN_FORMAT_PINBLOCK3 = 0x00000300;
    final static int DUKPT_MODE_PIN_FORMAT_PINBLOCK4 = 0x00000400;
    /**
     * Sets bit 31, which makes the combined mode word negative as a Java int; it is added when the
     * card number is not 8 bytes long.
     */
    final static int DUKPT_MODE_CARD_TYPE_PAN_ALL = 0x80000000;


    /**
     * AES dukpt key inject
     *
     * @param mKeyIdx  key group index
     * @param keyIndex key index
     * @param key      key
     * @param ksn      ksn
     */
    static int dukptKeyInject(int mKeyIdx, int keyIndex, DukptKeyTypeEnum keyTypeEnum, byte[] key, int algId, byte[] ksn, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        LogUtils.debug("AES dukpt key inject");
        // algoid tells the native layer whether the supplied key is a BDK (2) or an IPEK (1); any
        // type other than BDK is treated as an IPEK.
        int algoid = 0x00;
        int algType = 0;
        int mMode = X98;
        if (keyTypeEnum == DukptKeyTypeEnum.BDK) {
            algoid = BDK_TYPE;
        } else {
            algoid = IPEK_TYPE;
        }
        //data dukpt algorithm  If not then calculate according to KSN length or algorithm type.
        byte dukptType = (byte) generateKeyTypeEnum.getValue();
        // Algorithm type is chosen in order: a DES key type wins, then a 12-byte KSN gives AES
        // normal, and any other KSN length (for example 10) gives AES compatibility.
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algType = DUKPT_ALGTYPE_DES;
        } else if (ksn.length == AES_DUKPT_NORMAL_KSN_LEN) {
            algType = DUKPT_ALGTYPE_AES_NORMAL;
        } else {
            algType = DUKPT_ALGTYPE_AES_COMPATIBILITY;
        }
        GeneralDdi.ddi_dukpt_open(mMode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} algoid:{} keytype:{}", mMode, algType, mKeyIdx, keyIndex, (byte) algoid, dukptType);
        // Group, index, algoid, key type, algId and KSN length are all narrowed to bytes; the KSN
        // length is taken from the array itself, so ksn must be non-null and shorter than 128
        // bytes to stay positive.
        int result = GeneralDdi.ddi_dukpt_inject_key(mMode, algType, (byte) mKeyIdx, (byte) keyIndex, (byte) algoid, dukptType, (byte) algId, (byte) ksn.length, key, ksn);
        GeneralDdi.ddi_dukpt_close(mMode);
        // Returns the native status unchanged; the close above runs only if the inject call
        // returns normally.
        return result;
    }

    /**
     * DUKPT key KSN increase
     *
     * @param mKeyIdx dukpt key index
     */
    static int dukptKsnIncrease(int mKeyIdx, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        int keyIndex;
        int index;
        int result = -1;
        try {
            // Flat indexes below 10 address group 0 with the same slot; 10 and above address group
            // 1 at slot minus 10, so 13 becomes group 1, slot 3.
            if (mKeyIdx < 10) {
                keyIndex = 0;
                index = mKeyIdx;
            } else {
                index = mKeyIdx - 10;
                keyIndex = 1;
            }
            int algType = DUKPT_ALGTYPE_AES_NORMAL;
            if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
                algType = DUKPT_ALGTYPE_DES;
            }
            GeneralDdi.ddi_dukpt_open(X98);
            // The final argument steps the KSN forward by one.
            result = GeneralDdi.ddi_dukpt_add_ksn(X98, algType, (byte) keyIndex, (byte) index, 1);
            GeneralDdi.ddi_dukpt_close(X98);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get current DUKPT key KSN
     *
     * @param mKeyIdx dukpt key index
     * @return current KSN, null when error occurs
     */
    static byte[] dukptCurrentKsn(int mKeyIdx, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        byte[] currentKsn = null;
        int keyIndex;
        // 16 bytes covers both the 10-byte and 12-byte KSN layouts; the native call reports the
        // real length in outKsnLen[0].
        byte[] outKsn = new byte[16];
        int[] outKsnLen = new int[1];
        int index;
        if (mKeyIdx < 10) {
            keyIndex = 0;
            index = mKeyIdx;
        } else {
            index = mKeyIdx - 10;
            keyIndex = 1;
        }
        int algType = DUKPT_ALGTYPE_AES_NORMAL;
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algType = DUKPT_ALGTYPE_DES;
        }
        GeneralDdi.ddi_dukpt_open(X98);
        int result = GeneralDdi.ddi_dukpt_get_ksn(X98, algType, (byte) keyIndex, (byte) index, outKsnLen, outKsn);
        LogUtils.debug("ddi_dukpt_get_ksn result:{} ksnLen:{}", result, outKsnLen[0]);
        GeneralDdi.ddi_dukpt_close(X98);

        if (result == 0) {
            // Trims the buffer to the reported length, so a 12-byte AES KSN returns exactly 12
            // bytes; any non-zero result leaves the method returning null.
            currentKsn = Arrays.copyOfRange(outKsn, 0, outKsnLen[0]);
        }
        return currentKsn;
    }

    /**
     * DUKPT encrypt or decrypt data
     *
     * @param mKeyIdx          key index
     * @param keyMode          DUKPT key usage mode {@link DukptKeyModeEnum}
     * @param data             the data to be encrypted or decrypted
     * @param dataLen          input data Length
     * @param generateKeyTypeEnum dukpt generate key mode
     * @return encrypted or decrypted data
     */
    static byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desAlgorithmMode, byte[] iv, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        // The key-type enum value doubles as the mode for open, calculate and close.
        int mMode = generateKeyTypeEnum.getValue();
        int keyIndex;
        byte index;
        if (mKeyIdx < 10) {
            keyIndex = 0;
            index = (byte) mKeyIdx;
        } else {
            index = (byte) (mKeyIdx - 10);
            keyIndex = 1;
        }
        LogUtils.debug("AES encrypt iv:{}", ByteUtils.byteArray2HexString(iv));
        int algType;
        int mDukptCalcMode = DUKPT_CALC_MODE_ECB;
        // A null algorithm mode fails the ECB equality test and is treated as CBC.
        if (!DesAlgorithmModeEnum.ECB.equals(desAlgorithmMode)) {
            mDukptCalcMode = DUKPT_CALC_MODE_CBC;
        }
        // the outdata length should as the same as the indata.
        int forenc_out_len = (dataLen + 15) / 16 * 16;
        byte[] outData = new byte[forenc_out_len];
        byte[] inTemp = new byte[forenc_out_len];
        int[] outLen = new int[1];
        System.arraycopy(data, 0, inTemp, 0, dataLen);
        byte requestMode;
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algType = DUKPT_ALGTYPE_DES;
            // DES keys use usage byte 0 for REQUEST and 1 otherwise; AES keys use 5 and 7, the
            // same values as AES_USAGE_DATA_ENC and AES_USAGE_DATA_BOTH.
            requestMode = (byte) (DukptKeyModeEnum.REQUEST.equals(keyMode) ? 0 : 1);
        } else {
            algType = DUKPT_ALGTYPE_AES_NORMAL;
            requestMode = (byte) (DukptKeyModeEnum.REQUEST.equals(keyMode) ? 5 : 7);
        }

        GeneralDdi.ddi_dukpt_open(mMode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} request_mode:{} calc_mode:{}", mMode, algType, (byte) keyIndex, index, requestMode, (byte) mDukptCalcMode);
        int result = GeneralDdi.ddi_dukpt_calculate_data(mMode, algType, (byte) keyIndex, index, requestMode, (byte) mDukptCalcMode, iv, forenc_out_len, inTemp, outLen, outData);
        GeneralDdi.ddi_dukpt_close(mMode);
        LogUtils.debug("ddi_dukpt_calculate_data result:{} outLen:{}", result, outLen[0]);
        if (result == 0) {
            // Returns the whole padded buffer; outLen[0] is only logged, so callers receive
            // forenc_out_len bytes.
            return outData;
        } else {
            return null;
        }
    }

    /**
     * decrypt data
     *
     * @param ksnMode                key index
     * @param keyMode                DUKPT key usage mode
     * @param data                   data for decrypt
     * @param dataLen                data length for decrypt
     * @param desAlgorithmModeEnum dukpt generate key mode {@link DukptAESGenerateKeyTypeEnum}
     * @param iv                     input vector data
     * @param desAlgorithmMode       des algorithm mode
     * @return decrypted data, null when error occurs
     */
    static byte[] dukptDecrypt(int ksnMode, DesAlgorithmModeEnum desAlgorithmMode, DukptKeyModeEnum keyMode, byte[] data, int dataLen, byte[] iv, DukptAESGenerateKeyTypeEnum desAlgorithmModeEnum) {
        int algType;
        int calcMode = DUKPT_CALC_MODE_ECB;
        if (!DesAlgorithmModeEnum.ECB.equals(desAlgorithmMode)) {
            calcMode = DUKPT_CALC_MODE_CBC;
        }
        // Here the mode for open and close is the calc mode (0 for ECB, 1 for CBC), not the
        // key-type value used by the encrypt method.
        int mode = calcMode;
        int keyIndex;
        byte index;
        if (ksnMode < 10) {
            keyIndex = 0;
            index = (byte) ksnMode;
        } else {
            index = (byte) (ksnMode - 10);
            keyIndex = 1;
        }

        LogUtils.debug("dukptDecrypt iv:{}", ByteUtils.byteArray2HexString(iv));
        byte[] tempIn;
        byte[] tempOut;
        byte xkeyUsed;
        // The key-type branch sets only the padding size and the usage byte; ddi_dukpt_decrypt
        // takes no algorithm-type argument, so algType is used only in the debug log.
        if (desAlgorithmModeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || desAlgorithmModeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algType = DUKPT_ALGTYPE_DES;
            // DES rounds up to 8-byte blocks and AES to 16-byte blocks: a 10-byte input becomes 16
            // bytes in both cases, while 17 bytes becomes 24 for DES and 32 for AES.
            int outLen = (dataLen + 8 - 1) / 8 * 8;
            tempIn = new byte[outLen];
            tempOut = new byte[outLen];
            xkeyUsed = (byte) (DukptKeyModeEnum.REQUEST.equals(keyMode) ? 0 : 1);
        } else {
            algType = DUKPT_ALGTYPE_AES_NORMAL;
            int request_mode = DukptKeyModeEnum.REQUEST.equals(keyMode) ? 5 : 7;
            int out_len = (dataLen + 16 - 1) / 16 * 16;
            tempIn = new byte[out_len];
            tempOut = new byte[out_len];
            xkeyUsed = (byte) request_mode;
        }
        System.arraycopy(data, 0, tempIn, 0, dataLen);
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} request_mode:{}", mode, algType, (byte) keyIndex, index, xkeyUsed);
        // Passes the padded length, so the native call decrypts the trailing zero padding too; the
        // full padded tempOut is returned on success.
        int result = GeneralDdi.ddi_dukpt_decrypt(keyIndex, index, (byte) calcMode, iv, xkeyUsed, tempIn, tempIn.length, tempOut);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_decrypt result:{}", result);
        if (result == 0) {
            return tempOut;
        } else {
            return null;
        }
    }

    /**
     * decrypt data
     *
     * @param mKeyIdx                  key index
     * @param keyMode                  key usage mode
     * @param data                     data for decrypt
     * @param dataLen                  data length for decrypt
     * @param desAlgorithmModeEnum     {@link DesAlgorithmModeEnum}
     * @param iv                       input vector data
     * @param generateKeyTypeEnum      {@link DukptAESGenerateKeyTypeEnum}
     * @return decrypted data, null when error occurs
     */
    static byte[] dukptDecrypt2(int mKeyIdx, DesAlgorithmModeEnum desAlgorithmModeEnum, DukptKeyModeEnum keyMode, byte[] data, int dataLen, byte[] iv, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        int mMode = generateKeyTypeEnum.getValue();
        int keyIndex;
        byte index;
        int algType;
        if (mKeyIdx < 10) {
            keyIndex = 0;
            index = (byte) mKeyIdx;
        } else {
            index = (byte) (mKeyIdx - 10);
            keyIndex = 1;
        }
        LogUtils.debug("AES encrypt iv:{}", ByteUtils.byteArray2HexString(iv));
        int mDukptCalcMode = DUKPT_CALC_MODE_ECB;
        if (!DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum)) {
            mDukptCalcMode = DUKPT_CALC_MODE_CBC;
        }
        // the outdata length should as the same as the indata.
        int blockLen = (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) ? 8 : 16;
        int forenc_out_len = (dataLen + blockLen - 1) / blockLen * blockLen;
        byte[] outData = new byte[forenc_out_len];
        byte[] inTemp = new byte[forenc_out_len];
        int[] outLen = new int[1];
        System.arraycopy(data, 0, inTemp, 0, dataLen);
        byte requestMode;
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algType = DUKPT_ALGTYPE_DES;
            requestMode = (byte) (DukptKeyModeEnum.REQUEST.equals(keyMode) ? 0 : 1);
        } else {
            algType = DUKPT_ALGTYPE_AES_NORMAL;
            requestMode = (byte) (DukptKeyModeEnum.REQUEST.equals(keyMode) ? 5 : 7);
        }

        GeneralDdi.ddi_dukpt_open(mMode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} request_mode:{} calc_mode:{}", mMode, algType, (byte) keyIndex, index, requestMode, (byte) mDukptCalcMode);
        // Same argument layout as ddi_dukpt_calculate_data in dukptEncrypt, including the key-type
        // value as mode and the algorithm type, but routed to ddi_dukpt_decrypt2.
        int result = GeneralDdi.ddi_dukpt_decrypt2(mMode, algType, (byte) keyIndex, index, requestMode, (byte) mDukptCalcMode, iv, forenc_out_len, inTemp, outLen, outData);
        GeneralDdi.ddi_dukpt_close(mMode);
        LogUtils.debug("ddi_dukpt_calculate_data result:{} outLen:{}", result, outLen[0]);
        if (result == 0) {
            return outData;
        } else {
            return null;
        }
    }

    /**
     * DUKPT calculate PIN
     * @param mKeyIdx key group index
     * @param keyIndex key index
     * @param dukptAlgorithmMode  PIN block format {@link PinAlgorithmModeEnum}
     * @param generateKeyTypeEnum dukpt generate key mode  {@link DukptAESGenerateKeyTypeEnum}
     * @param cardNo card No.
     * @param pinBlock calculate pin after get the result pin block value
     * @return result code of the pin block calculation, 0 on success
     */
    static int dukptCalculatePin(int mKeyIdx, int keyIndex, PinAlgorithmModeEnum dukptAlgorithmMode, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, DukptAlgorithmModeEnum sred, byte[] cardNo, byte[] pinBlock) {
        LogUtils.debug("dukptCalculatePin PinAlgorithmModeEnum:{}", dukptAlgorithmMode);
        int mPinBlockFormat = 0;
        // A null format skips the switch and keeps 0, which equals
        // DUKPT_MODE_PIN_FORMAT_PINBLOCK0, the same result as the default branch.
        if (dukptAlgorithmMode != null) {
            switch (dukptAlgorithmMode) {
                case ISO9564FMT1:
                    mPinBlockFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK1;
                    break;
                case ISO9564FMT2:
                    mPinBlockFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK2;
                    break;
                case ISO9564FMT3:
                    mPinBlockFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK3;
                    break;
                case ISO9564FMT4:
                    mPinBlockFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK4;
                    break;
                default:
                    mPinBlockFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;
                    break;
            }
        }
        // mode combines the PIN block format, the key type and the card number type
        int mode = 0x0;
        // DUKPT_MODE_CARD_TYPE_PAN_8 is zero, so an 8-byte card number yields just format plus key
        // type; any other length adds bit 31, giving for example 0x80000300 plus the key-type
        // value for ISO9564FMT3.
        if (cardNo.length == 8) {
            mode = DUKPT_MODE_CARD_TYPE_PAN_8 | mPinBlockFormat | generateKeyTypeEnum.getValue();
        } else {
            mode = mPinBlockFormat | generateKeyTypeEnum.getValue();
            mode = mode | DUKPT_MODE_CARD_TYPE_PAN_ALL;
        }

        int[] outPinBlockLen = new int[1];
        byte pinAlgorithm = 0;
        int algType;
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algType = DUKPT_ALGTYPE_DES;
        } else {
            algType = DUKPT_ALGTYPE_AES_NORMAL;
        }
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} pin_algorithm:{}", mode, algType, mKeyIdx, keyIndex, pinAlgorithm);
        LogUtils.debug("cardnolen:{}", cardNo.length);
        GeneralDdi.ddi_dukpt_open(mode);
        // mKeyIdx and keyIndex are passed straight through as group and slot, without the below-10
        // split the data methods apply; the native layer writes the block into the caller's
        // pinBlock array and its length into outPinBlockLen.
        int result = GeneralDdi.ddi_dukpt_calculate_pinblock(mode, algType, (byte) mKeyIdx, (byte) keyIndex, pinAlgorithm, cardNo.length, cardNo, outPinBlockLen, pinBlock);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_pinblock result:{} pinBlockLen:{}", result, outPinBlockLen[0]);
        return result;
    }

    static int dukptCalculatePinP2PE(int mKeyIdx, int keyIndex, PinAlgorithmModeEnum dukptAlgorithmMode, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, DukptAlgorithmModeEnum sred, byte[] pinBlock) {
        LogUtils.debug("dukptCalculatePin PinAlgorithmModeEnum:{}", dukptAlgorithmMode);
        int mPinBlockFormat = 0;
        if (dukptAlgorithmMode != null) {
            switch (dukptAlgorithmMode) {
                case ISO9564FMT1:
                    mPinBlockFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK1;
                    break;
                case ISO9564FMT2:
                    mPinBlockFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK2;
                    break;
                case ISO9564FMT3:
                    mPinBlockFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK3;
                    break;
                case ISO9564FMT4:
                    mPinBlockFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK4;
                    break;
                default:
                    mPinBlockFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;
                    break;
            }
        }
        // The mode carries only key type and PIN format, with no card-type bit, because no card
        // number is supplied.
        int mode = generateKeyTypeEnum.getValue() | mPinBlockFormat;

        int[] outPinBlockLen = new int[1];
        byte pinAlgorithm = 0;//algorithm and padding mode
        int algType;
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algType = DUKPT_ALGTYPE_DES;
        } else {
            algType = DUKPT_ALGTYPE_AES_NORMAL;
        }
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} pin_algorithm:{}", mode, algType, mKeyIdx, keyIndex, pinAlgorithm);
        LogUtils.debug("==========SRED PINBLOCK==========");
        int result = 0;
        try {
            // Calls Ddi rather than GeneralDdi, without open or close, and passes a zero length
            // and null card number so the native side forms the block on its own.
            result = Ddi.ddi_dukpt_calculate_pinblock(mode, algType, (byte) mKeyIdx, (byte) keyIndex, pinAlgorithm, 0, null, outPinBlockLen, pinBlock);
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
            result = -1;
        }
        LogUtils.debug("ddi_dukpt_calculate_pinblock result:{} pinBlockLen:{}", result, outPinBlockLen[0]);
        return result;
    }

    /**
     * dukpt calculate mac
     *
     * @param mKeyIdx              key index
     * @param keyMode              dukpt key usage mode
     * @param data                 input data for mac
     * @param macMode              mac calculation algorithm mode {@link MacAlgorithmModeEnum}
     * @param generateKeyTypeEnum  dukpt generate key mode {@link DukptAESGenerateKeyTypeEnum}
     * @return mac value when calculate success, null when error occurs
     */
    static byte[] dukptCalculateMac(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, MacAlgorithmModeEnum macMode
            , DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        LogUtils.debug("dukptCalculateMac mKeyIdx:{} keyMode:{} macMode:{} generateKeyTypeEnum:{}", mKeyIdx, keyMode, macMode, generateKeyTypeEnum);
        int mMode = generateKeyTypeEnum.getValue();
        int keyIndex;
        byte index;
        int algType;
        int mac_Algorithm;
        if (mKeyIdx < 10) {
            keyIndex = 0;
            index = (byte) mKeyIdx;
        } else {
            index = (byte) (mKeyIdx - 10);
            keyIndex = 1;
        }
        // Switching on a null macMode throws NullPointerException; any value not listed falls back
        // to the ECB algorithm id 3.
        switch (macMode) {
            case X919:
                mac_Algorithm = X9_19;
                break;
            case CBC:
                mac_Algorithm = CBC;
                break;
            case AES_CMAC:
                mac_Algorithm = AES_CMAC;
                break;
            default:
                mac_Algorithm = ECB;
                break;
        }
        byte requestMode;
        byte outMac[];
        // DES keys produce an 8-byte MAC with usage 0 or 1, and AES keys a 16-byte MAC with a
        // message-authentication usage byte; the buffer is returned whole on success.
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algType = DUKPT_ALGTYPE_DES;
            outMac = new byte[8];
            requestMode = (byte) (DukptKeyModeEnum.REQUEST.equals(keyMode) ? 0 : 1);
        } else {
            algType = DUKPT_ALGTYPE_AES_NORMAL;
            outMac = new byte[16];
            // With an AES key a null keyMode throws NullPointerException in this switch, while the
            // DES branch above treats null as a non-REQUEST mode and uses 1.
            switch (keyMode) {
                case REQUEST:
                    requestMode = AES_USAGE_MESS_AUTH_GENER;
                    break;
                case RESPONSE:
                    requestMode = AES_USAGE_MESS_AUTH_VERIF;
                    break;
                default:
                    requestMode = AES_USAGE_MESS_AUTH_BOTH_WAYS;
                    break;
            }
        }
        GeneralDdi.ddi_dukpt_open(mMode);
        LogUtils.debug("mode:{} algtype:{} keyIdx:{} mac_algorithm:{} request_mode:{}", mMode, algType, index, (byte) mac_Algorithm, requestMode);
        // The MAC covers all of data.length; there is no separate length parameter and no padding
        // step here.
        int result = GeneralDdi.ddi_dukpt_calculate_mac(mMode, algType, (byte) keyIndex, index, (byte) mac_Algorithm, requestMode, data.length, data, outMac);
        GeneralDdi.ddi_dukpt_close(mMode);
        LogUtils.debug("ddi_dukpt_calculate_data result:{}", result);
        if (result == 0) {
            return outMac;
        } else {
            return null;
        }
    }

    /**
     * delete DUKPT key
     *
     * @param isDeleteAllKey is delete all key
     * @param mKeyIdx        key index
     */
    static int dukptDeleteKey(boolean isDeleteAllKey, int mKeyIdx) {
        LogUtils.debug("dukptDeleteKey isDeleteAllKey:{} mKeyIdx:{} ", isDeleteAllKey, mKeyIdx);
        byte keyIndex;
        int groupIndex;
        // The group and slot are computed even when every key is deleted; in that case the native
        // call receives them along with mode 1.
        if (mKeyIdx < 10) {
            groupIndex = 0;
            keyIndex = (byte) mKeyIdx;
        } else {
            keyIndex = (byte) (mKeyIdx - 10);
            groupIndex = 1;
        }
        try {
            // The delete flag selects the mode, 1 for all keys and 0 for one key, and the same
            // value goes to open, delete and close.
            GeneralDdi.ddi_dukpt_open(isDeleteAllKey ? 1 : 0);
            int result = GeneralDdi.ddi_dukpt_delete_key(isDeleteAllKey ? 1 : 0, (byte) groupIndex, keyIndex);
            GeneralDdi.ddi_dukpt_close(isDeleteAllKey ? 1 : 0);
            LogUtils.debug("ddi_dukpt_delete_key result:{}", result);
            return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("dukptDeleteKey error", e);
        }
        return -1;
    }
}
