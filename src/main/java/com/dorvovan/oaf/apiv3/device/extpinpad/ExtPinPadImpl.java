/*
 * Drives a PIN pad attached to a serial port. Each public operation packs a command into a byte
 * buffer and sends it through the ExternalComm frame layer, waits for an optional ACK frame and
 * then a response frame, then clears and closes the port before it decodes a status byte and
 * payload. All traffic goes through the static mCommInterface, which uses the port number in mCom
 * and the settings in mComCfg, so these two static fields are shared by every instance and are set
 * by the constructor or by initExtPinPad. Working keys sit at slots derived from their master key
 * index by getWorkIdxByMasterIdx, and DUKPT slots are split into a low and a high zone of ten.
 * TR31 and KBPK operations travel as TLV envelopes inside customizedSecurityFunc, while PIN,
 * amount, text and key-echo entry either block the caller or run on an ExecutorFactory worker and
 * report through a listener.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.OnFrameListener;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.KBPKTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the external PIN pad, driven over a serial port.
 */
public class ExtPinPadImpl implements ExtPinPad {
    /**
     * @description 机型配置
     */
    public static int mCom;
    /**
     * Serial settings passed to the Ddi layer on every commOpen. The field is static, so a later
     * initExtPinPad or constructor call on any instance replaces the settings for all instances.
     */
    private static StrComAttr mComCfg = new StrComAttr();
    /**
     * Data transmission console instance
     */
    private ExternalComm mPinPadFrame;

    /**
     * Master key index range
     */
    private static final int MASTER_KEY_MAX_IDX = 112;
    /**
     * Key length constant
     */
    private static final int DES_LEN = 8;          //DES 密钥长度 8个字节
    /**
     * getAlgType tells DES key sizes apart by these lengths: 8 bytes gives code 0, TDES_LEN (16)
     * gives code 1 and TRIPLE_DES_LEN (24) gives code 2, and any other DES length is rejected with
     * -2.
     */
    private static final int TRIPLE_DES_LEN = 24;  //3DES 密钥长度 24个字节
    private static final int TDES_LEN = 16;        //Triple-DES 密钥长度 16个字节
    private static final byte[] gTran_key = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * @description 初始化外置密码键盘配置
     */
    private void initConCfg() {
        // The default link is 38400 baud, 8 data bits and 1 stop bit, with parity code 0, which is
        // the same code initExtPinPad writes for the parity character 'n'.
        mComCfg.setBaud(38400);
        mComCfg.setParity(0);
        mComCfg.setDatabits(8);
        mComCfg.setStopbits(1);

        // The model string comes from the ro.xgd.type property, then from ro.product.model, then
        // an empty string. Only the port number depends on the model; the serial settings above
        // stay the same for every model.
        String machineType = Utils.getProperty("ro.xgd.type", Utils.getProperty("ro.product.model", ""));
        LogUtils.debug("current model:{}", machineType);
        // One model string selects port 101 and two others select port 1. Every other value, the
        // empty string included, uses port 0.
        if ("N86".equals(machineType)) {
            mCom = 101;
        } else if ("N82".equals(machineType) || "CT20".equals(machineType)) {
            mCom = 1;
        } else {
            mCom = 0;
        }
    }

    /**
     * @description 外置密码键盘构造函数
     */
    public ExtPinPadImpl(Context context) {
        // The defaults are set first so that mCom and mComCfg hold a port and settings before any
        // command built on the new ExternalComm can reach mCommInterface.
        initConCfg();
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    /**
     * Reconfigures the shared static port. A null config restores the initConCfg defaults.
     * Otherwise baud, data bits and stop bits are copied and the parity character is mapped: 'e'
     * to 2, 'n' to 0, any other character to 1. The com argument always overrides the model-based
     * port that initConCfg may have just chosen. A new ExternalComm replaces the old one, so this
     * instance drops whatever state the previous frame object held.
     */
    @Override
    public void initExtPinPad(int com, SerialCfgEntity serialCfgEntity) {
        if (serialCfgEntity == null) {
            initConCfg();
        } else {
            mComCfg.setBaud(serialCfgEntity.getBaudRate());
            switch (serialCfgEntity.getParity()) {
                case 'e':
                    mComCfg.setParity(0x02);
                    break;
                case 'n':
                    mComCfg.setParity(0x00);
                    break;
                default:
                    mComCfg.setParity(0x01);
                    break;
            }
            mComCfg.setDatabits(serialCfgEntity.getDataBits());
            mComCfg.setStopbits(serialCfgEntity.getStopBits());
        }
        mCom = com;
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    /**
     * Static adapter between ExternalComm and the Ddi serial calls. Every method reads mCom at
     * call time, and commOpen also reads mComCfg, so they always use the latest configuration set
     * by any instance.
     */
    public static final CommInterface mCommInterface = new CommInterface() {
        @Override
        public int commOpen() {
            LogUtils.debug("mCon =  {}", mCom);
            return Ddi.ddi_com_open(mCom, mComCfg);
        }

        @Override
        public int commWrite(byte[] buffer, int offset) {
            return Ddi.ddi_com_write(mCom, buffer, offset);
        }

        @Override
        public int commRead(byte[] buf, int byteCount) {
            // The Ddi read result is remapped for the frame layer. -1 becomes 0, meaning nothing
            // read; any other value of zero or less becomes -1; a positive byte count passes
            // through. For example, a Ddi return of 0 reaches ExternalComm as -1, while a Ddi
            // return of -1 reaches it as 0.
            int readLen = Ddi.ddi_com_read(mCom, buf, byteCount);
            if (readLen == -1) {
                return 0;
            } else if (readLen <= 0) {
                return -1;
            } else {
                return readLen;
            }
        }

        @Override
        public void commClearBuffer() {
            LogUtils.debug("clear buffer");
            Ddi.ddi_com_clear(mCom);
        }

        @Override
        public void commClose() {
            Ddi.ddi_com_close(mCom);
        }
    };

    /**
     * Write a master key
     *
     * @param mKeyIdx Master key index, value range 0~112
     * @param keyAlgTypeEnum Master key algorithm type
     * @param data Master key data to be downloaded
     * @return -1 Operation failed
     *          0 Download successful
     *         -2 Parameter error
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, byte[] data) {
        // Loads a plaintext master key. It checks the index (0..112 inclusive) and the algorithm,
        // lets getAlgType turn the key length into an algorithm code, sends a 4-byte header plus
        // the key, and waits up to 3 seconds for one reply whose first byte is the status.
        // Negative receive results are returned unchanged, so callers can see codes besides 0, -1
        // and -2.
        int ret;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[32];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || keyAlgTypeEnum == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (data == null) {
            LogUtils.debug("mk null");
            return -2;
        }
        int keyLen = data.length;
        // getAlgType rejects lengths that do not match the algorithm, such as a 20-byte DES key,
        // and its -2 is returned as is. Every accepted length is at most 24 bytes, so the 4-byte
        // header plus the key always fits in txData.
        int algType = getAlgType(keyAlgTypeEnum, keyLen);
        if (algType < 0) {
            return algType;
        }
        txData[0] = (byte) 0x90;    //命令
        txData[1] = (byte) algType; //算法类型
        txData[2] = (byte) mKeyIdx; //索引
        txData[3] = (byte) keyLen;  //密钥长度
        System.arraycopy(data, 0, txData, 4, keyLen);

        // The request is trimmed to header plus key, for example 4 + 16 = 20 bytes for a
        // double-length DES key. The frame type pair is the one shared by all the key and DUKPT
        // commands here.
        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(txData, 4 + keyLen));
        if (ret != 0) {
            LogUtils.debug("writeMasterKey err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveFrameData(rxData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        // The port is cleared and closed after every exchange that reaches this point, successful
        // or not, so leftover bytes cannot be read as the reply to the next command.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOf(rxData, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(response));
            // Only the first reply byte is examined. 0 is success and any other status becomes -1.
            if (response[0] == 0) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }

    /**
     * Write an encrypted master key, decrypted on the pin pad by an existing key
     *
     * @param mKeyIdx Index of the master key to be written, value range 0~112
     * @param keyAlgTypeEnum Key algorithm type
     * @param cipherModeEnum Cipher mode used for decryption
     * @param tmkIdx Index of the existing key used for decryption
     * @param iv Initial vector, used in CBC mode
     * @param data Encrypted key data
     * @return 0 Download successful
     *         -2 Parameter error
     *         -1 Operation failed
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum,
            int tmkIdx, byte[] iv, byte[] data) {
        // Loads a master key supplied in encrypted form by running the pad's decrypt command.
        // tmkIdx becomes the decrypting key index and mKeyIdx goes in the second index byte as the
        // target. Here tmkIdx is only checked for being non-negative; an index above 112 is
        // rejected inside decryptByKey and surfaces as -1, not -2.
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || tmkIdx < 0 || keyAlgTypeEnum == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (data == null) {
            LogUtils.debug("mk is null");
            return -2;
        }

        // The bytes returned by the pad are not used. A non-null result is the only success
        // signal, so any reply with status 0 counts as a successful write.
        byte[] encryptKey = decryptByKey(tmkIdx, mKeyIdx, keyAlgTypeEnum, null, cipherModeEnum, iv, data);
        if (encryptKey != null) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Variant that puts a TEK index in byte 2 and the master key index in byte 3 of an 8-byte
     * header. The IV length byte is always 0, so no IV is ever sent. The length check runs on the
     * encrypted data, so the ciphertext must be 8, 16 or 24 bytes for DES, 16 for SM4 and 16 or 24
     * for AES. Reply handling matches writeMasterKey: status 0 gives 0, any other status gives -1,
     * and receive errors pass through.
     */
    private int writeMasterKeyByTEK(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, int tekIdx,
            byte[] encryptData) {
        int ret;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[32];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || tekIdx < 0 || keyAlgTypeEnum == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (encryptData == null) {
            LogUtils.debug("mk null");
            return -2;
        }
        int keyLen = encryptData.length;
        int algType = getAlgType(keyAlgTypeEnum, keyLen);
        if (algType < 0) {
            return algType;
        }
        txData[0] = (byte) 0xA0;    //命令
        txData[1] = (byte) algType; //算法类型
        txData[2] = (byte) tekIdx; //TEK索引
        txData[3] = (byte) mKeyIdx; //主密钥索引
        // Any cipher mode other than CBC, null included, is sent as 0.
        txData[4] = cipherModeEnum == ExtPinPadCipherModeEnum.CBC ? (byte) 1 : 0; //加密算法
        txData[5] = (byte) keyLen;  //密钥长度
        txData[6] = 0x00; //保留
        txData[7] = 0x00; //初始化向量长度
        // The ciphertext follows the fixed 8-byte header directly, so a 16-byte key gives a
        // 24-byte request.
        System.arraycopy(encryptData, 0, txData, 8, keyLen);

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(txData, 8 + keyLen));
        if (ret != 0) {
            LogUtils.debug("writeMasterKey err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveFrameData(rxData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOf(rxData, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(response));
            if (response[0] == 0) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }


    /**
     * Write a working key
     *
     * @param mkIdx Master key index, value range 0~112
     * @param workKeyTypeEnum Working key type
     * @param keyAlgTypeEnum Working key algorithm type
     * @param cipherModeEnum Cipher mode, CBC or ECB
     * @param iv Initial vector, used in CBC mode
     * @param data Working key data to be downloaded
     * @return -1 Operation failed,
     * 0 Download successful
     * -2 Parameter or mode error
     */
    @Override
    public int writeWorkKey(int mkIdx, WorkKeyTypeEnum workKeyTypeEnum, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum,
            ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        // Loads a working key under a master key. The key length picks the algorithm code, the
        // working key slot is derived from the master index, and an optional IV is inserted
        // between the 8-byte header and the key. The reply rules match writeMasterKey.
        int ret;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[32];
        if (mkIdx > MASTER_KEY_MAX_IDX || mkIdx < 0 || keyAlgTypeEnum == null) {
            LogUtils.debug("mKeyIdx err {}", mkIdx);
            return -2;
        }
        if (data == null) {
            LogUtils.debug("wk is null");
            return -2;
        }
        int keyLen = data.length;
        int algType = getAlgType(keyAlgTypeEnum, keyLen);
        if (algType < 0) {
            return algType;
        }
        //处理工作密钥id
        int realIndex = getWorkIdxByMasterIdx(mkIdx, workKeyTypeEnum, true);
        LogUtils.debug("WKey realIndex:{}", realIndex);
        // Slots are mkIdx * 4 plus 0..3, so only master indices up to 63 fit the one-byte slot
        // field: 63 * 4 + 3 = 255 passes, while 64 * 4 = 256 is refused. An unsupported work key
        // type makes getWorkIdxByMasterIdx return -2, which this same test refuses.
        if (realIndex < 0 || realIndex > 255) {
            LogUtils.error("realIndex err {}", realIndex);
            return -2;
        }

        txData[0] = (byte) 0x91; //命令
        txData[1] = (byte) algType;//算法类型
        txData[2] = (byte) mkIdx;//主密钥id
        txData[3] = (byte) realIndex;//工作密钥id
        // Any mode other than CBC, null included, is sent as 0.
        txData[4] = cipherModeEnum == ExtPinPadCipherModeEnum.CBC ? (byte) 1 : (byte) 0; // 加密算法

        txData[5] = (byte) keyLen; // 密钥长度
        txData[6] = 0;//校验数据类型
        int pos = 8;
        // The IV is sent only when it is non-empty and the mode is not ECB, with its length in
        // byte 7. An 8-byte IV, for example, moves the key to offset 16. With an IV of up to 16
        // bytes and a key of up to 24, the request stays within the 128-byte buffer.
        if (iv != null && iv.length != 0 && cipherModeEnum != ExtPinPadCipherModeEnum.ECB) {
            txData[7] = (byte) iv.length;
            System.arraycopy(iv, 0, txData, pos, iv.length);
            pos += iv.length;
        } else {
            txData[7] = 0;
        }
        System.arraycopy(data, 0, txData, pos, keyLen);   //密钥
        pos += keyLen;
        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(txData, pos));
        if (ret != 0) {
            LogUtils.debug("writeWorkKey err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveFrameData(rxData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOf(rxData, ret);
            LogUtils.debug("writeWorkKey返回数据:{}", ByteUtils.byteArray2HexString(response));
            if (response[0] == 0) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }

    /**
     * Check if key exists
     *
     * @param mKeyIdx Top-level key index, value range 0~112
     * @param workKeyEnum Working key type, if detecting top-level key, parameter can be null
     * @return true key exists
     * false key does not exist or detection failed
     */
    @Override
    public boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum workKeyEnum) {
        // Asks the pad whether a key slot holds a key. For a working key the slot is first mapped
        // from the master index, then the index goes out as four bytes, so derived slots above 255
        // are not shortened. A send failure, a timeout and a non-zero status all give false, so
        // false does not distinguish a missing key from a link error.
        LogUtils.debug("isKeyExist mKeyIdx:{} WorkKeyTypeEnum:{}", mKeyIdx, workKeyEnum);
        int ret;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[32];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return false;
        }

        if (workKeyEnum != null) {
            //处理工作密钥id
            mKeyIdx = getWorkIdxByMasterIdx(mKeyIdx, workKeyEnum, true);
            LogUtils.debug("{} realIdx:{}", workKeyEnum, mKeyIdx);
        }

        byte[] tmkByte = ByteUtils.intToBytes2(mKeyIdx);
        txData[0] = (byte) 0x9f;    //命令
        txData[1] = 0;              //算法类型 0:主密钥 1：DUKPT
        txData[2] = 0;              //DUKPT 保留；KEK模式的KEK主密钥（0：TDES 1：AES）
        txData[3] = 0;              //保留
        txData[4] = 1;              //校验类型 0：无 1：KCV 2：Cobra
        txData[5] = 8;              //长度字段
        txData[6] = 0;              //保留
        txData[7] = 0;              //保留
        txData[8] = 0;              //保留
        // Byte 9 is the only header field that differs between a top-level query and a working-key
        // query.
        txData[9] = (byte) (workKeyEnum == null ? 0 : 0x01);              //是否工作密钥
        System.arraycopy(tmkByte, 0, txData, 10, 4); //密钥索引
        // The request is always 14 bytes: a 10-byte header followed by the four index bytes
        // produced by ByteUtils.intToBytes2.
        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(txData, 14));
        if (ret != 0) {
            LogUtils.debug("send data err: {}", ret);
            return false;
        }

        // This query waits only 1 second for the reply, against 3 seconds for the key-loading
        // commands.
        ret = mPinPadFrame.receiveFrameData(rxData, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        boolean isExist = false;
        if (ret > 0) {
            byte[] response = Arrays.copyOf(rxData, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(response));
            // Only status 0 in the first reply byte is reported as an existing key.
            if (response[0] == 0) {
                isExist = true;
            }
        }
        return isExist;
    }

    /**
     * Use top-level key to encrypt data
     *
     * @param mkIdx Master key index, value range 0~112
     * @param keyAlgTypeEnum Master key algorithm type
     * @param cipherModeEnum Cipher mode, CBC or ECB
     * @param iv Initial vector, used in CBC mode
     * @param data Data to be calculated
     * @return For encrypted data, if encryption fails, null is returned
     */
    @Override
    public byte[] calcByMasterKey(int mkIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum,
            byte[] iv, byte[] data) {
        // Master-key encryption only: encryptByKey gets a null work key type, so the raw master
        // index is sent and the request's work-key flag is 0.
        return encryptByKey(mkIdx, null, keyAlgTypeEnum, cipherModeEnum, iv, data);
    }

    /**
     * Use working key to encrypt/decrypt data
     *
     * @param mkIdx Master key index, value range 0~112
     * @param workKeyEnum Working key type
     * @param keyAlgTypeEnum Key algorithm type
     * @param cipherModeEnum Cipher mode, CBC or ECB
     * @param iv Initial vector, used in CBC mode
     * @param data Data to be calculated
     * @param encdec Indicates encryption, pass CalcMode.ENCRYPT; indicates decryption, pass CalcMode.DECRYPT
     * @return Result data, if calculation fails, null is returned.
     */
    @Override
    public byte[] calcByWorkKey(int mkIdx, WorkKeyTypeEnum workKeyEnum, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum,
            ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data, CalcModeEnum encdec) {
        // Unlike calcByMasterKey, a work key type and a cipher mode are mandatory here. Only
        // CalcModeEnum.ENCRYPT encrypts; every other value, null included, takes the decrypt path
        // with the second index byte set to 0.
        if (data == null || workKeyEnum == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }
        if (encdec == CalcModeEnum.ENCRYPT) {//加密
            return encryptByKey(mkIdx, workKeyEnum, keyAlgTypeEnum, cipherModeEnum, iv, data);
        } else {
            return decryptByKey(mkIdx, 0, keyAlgTypeEnum, workKeyEnum, cipherModeEnum, iv, data);
        }
    }

    /**
     * Encrypt data with key
     *
     * @param mkIdx Master key index, value range 0~112
     * @param workKeyEnum Working key type, top-level key parameter pass null
     * @param cipherModeEnum Cipher mode, CBC or ECB
     * @param iv Initial vector, used in CBC mode
     * @param data Data to be calculated
     * @return For encrypted data, if encryption fails, null is returned
     */
    private byte[] encryptByKey(int mkIdx, WorkKeyTypeEnum workKeyEnum, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum,
            ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        // Pads the input with zeros to the cipher block size, maps a working key type to its slot,
        // and builds the command with a mode byte, a 2-byte data length and an optional IV. It
        // returns as many bytes as were sent, read from just after the reply's status byte.
        int ret;
        if (mkIdx > MASTER_KEY_MAX_IDX || mkIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mkIdx);
            return null;
        }

        if (data == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }
        //按密钥类型，将数据补齐为8或16字节的整数倍
        byte[] srcData;
        // Padding example: 13 bytes become 16 for both AES and DES, while 17 bytes become 32 for
        // AES but 24 for DES. Empty input stays empty and is still sent with length 0.
        if (keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            int realLen = ((data.length + 15) / 16 * 16);
            srcData = new byte[realLen];
        } else {//DES 3-DES
            int realLen = ((data.length + 7) / 8 * 8);
            srcData = new byte[realLen];
        }
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(srcData));

        // Both buffers hold the padded data plus 32 bytes, which leaves room for the header and an
        // IV of up to 16 bytes.
        byte[] tx_data = new byte[srcData.length + 32];    //发送数据缓冲区
        byte[] rx_data = new byte[srcData.length + 32];   //接收数据缓冲区
        if (workKeyEnum != null) {
            //处理工作密钥id
            mkIdx = getWorkIdxByMasterIdx(mkIdx, workKeyEnum, true);
            LogUtils.debug("{} realIdx:{}", workKeyEnum, mkIdx);
        }

        // AES uses its own command byte and requires a 16-byte IV when one is given. The DES
        // branch does no IV length check at this point.
        if (keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            tx_data[0] = (byte) 0x94;//命令
            if (iv != null && iv.length != 16) {
                LogUtils.error("iv length error");
                return null;
            }
        } else {
            tx_data[0] = (byte) 0x92; //命令
        }
        tx_data[1] = (byte) (workKeyEnum == null ? 0 : 1);//WorkKeyEnum 是否申请工作密钥 执行加解密操作
        tx_data[2] = (byte) mkIdx;//主密钥索引
        int pos = 3;

        switch (cipherModeEnum) {
            case ECB:
                tx_data[pos++] = 0x00;// 加密算法
                //ECB 模式下 CBC要求的初始化变量要清空
                iv = null;
                break;
            case CBC:
                tx_data[pos++] = 0x01;// 加密算法
                break;
            default:
                break;
        }
        // The padded length is sent as the two bytes returned by short2ByteArrayHigh. The cast to
        // short limits the data to 32767 bytes.
        byte[] input_nums = ByteUtils.short2ByteArrayHigh((short) srcData.length);
        tx_data[pos++] = input_nums[0];//输入数据长度
        tx_data[pos++] = input_nums[1];//输入数据长度
        if (iv == null) {
            tx_data[pos++] = 0x00;//IV长度
        } else {
            // The IV length field is fixed by algorithm, 16 for AES and 8 otherwise, and is not
            // taken from iv.length. A DES IV therefore needs at least 8 bytes, and only its first
            // 8 bytes are sent.
            int ivLen = keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES ? 16 : 8;
            tx_data[pos++] = (byte) ivLen;  //IV长度
            System.arraycopy(iv, 0, tx_data, pos, ivLen); //IV向量
            pos += ivLen;
        }
        System.arraycopy(srcData, 0, tx_data, pos, srcData.length);   //需要加密的数据
        pos += srcData.length;

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(tx_data, pos));
        if (ret != 0) {
            LogUtils.debug("desEncryptByKey err {}", ret);
            return null;
        }
        ret = mPinPadFrame.receiveFrameData(rx_data, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOf(rx_data, ret);
            LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(response));
            //响应码
            if (response[0] == 0) {
                // The result length comes from the request, not the reply. For example, 16 padded
                // bytes in gives 16 bytes copied from rx_data[1..16].
                byte[] encryptData = new byte[srcData.length];
                System.arraycopy(rx_data, 1, encryptData, 0, encryptData.length);
                return encryptData;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Decrypt using key
     * @param mkIdx key index used for decryption, value range 0-112
     * @param tmkIdx second key index sent with the command
     * @param keyAlgTypeEnum key algorithm type
     * @param workKeyEnum working key type, pass null to use the top-level key
     * @param cipherModeEnum cipher mode, CBC or ECB
     * @param iv initial vector, used in CBC mode
     * @param data data to be calculated
     * @return decrypted data; decryption failed, return null
     */
    private byte[] decryptByKey(int mkIdx, int tmkIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, WorkKeyTypeEnum workKeyEnum,
            ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        // Mirror of encryptByKey for the decrypt commands, with one extra index byte (tmkIdx)
        // after the key index. writeMasterKey passes the target master index there; calcByWorkKey
        // passes 0.
        int ret;
        if (mkIdx > MASTER_KEY_MAX_IDX || mkIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mkIdx);
            return null;
        }

        if (data == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }
        //按密钥类型，将数据补齐为8或16字节的整数倍
        byte[] srcData;
        // Same block padding as encryptByKey: a 20-byte ciphertext is sent as 24 bytes for DES or
        // 32 bytes for AES.
        if (keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            int realLen = ((data.length + 15) / 16 * 16);
            srcData = new byte[realLen];
        } else {//DES 3-DES
            int realLen = ((data.length + 7) / 8 * 8);
            srcData = new byte[realLen];
        }
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(srcData));

        byte[] tx_data = new byte[srcData.length + 32];    //发送数据缓冲区
        byte[] rx_data = new byte[srcData.length + 32];   //接收数据缓冲区
        if (workKeyEnum != null) {
            //处理工作密钥id
            mkIdx = getWorkIdxByMasterIdx(mkIdx, workKeyEnum, true);
            LogUtils.debug("{} realIdx:{}", workKeyEnum, mkIdx);
        }

        // As in encryptByKey, AES refuses any supplied IV that is not 16 bytes long.
        if (keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            tx_data[0] = (byte) 0x95;//命令
            if (iv != null && iv.length != 16) {
                LogUtils.error("iv length error");
                return null;
            }
        } else {
            tx_data[0] = (byte) 0x93; //命令
        }
        tx_data[1] = (byte) (workKeyEnum == null ? 0 : 1);//WorkKeyEnum 是否申请工作密钥 执行加解密操作
        tx_data[2] = (byte) mkIdx;  //密钥索引
        tx_data[3] = (byte) tmkIdx;  //主密钥索引
        int pos = 4;

        switch (cipherModeEnum) {
            case ECB:
                tx_data[pos++] = 0x00;// 加密算法
                //ECB 模式下 CBC要求的初始化变量要清空
                iv = null;
                break;
            case CBC:
                tx_data[pos++] = 0x01;// 加密算法
                break;
            default:
                break;
        }
        byte[] input_nums = ByteUtils.short2ByteArrayHigh((short) srcData.length);
        tx_data[pos++] = input_nums[0];//输入数据长度
        tx_data[pos++] = input_nums[1];//输入数据长度
        if (iv == null) {
            tx_data[pos++] = 0x00;//IV长度
        } else {
            // Unlike encryptByKey, the IV length byte here is iv.length itself, so a DES IV of any
            // length is forwarded unchanged.
            tx_data[pos++] = (byte) iv.length;  //IV长度
            System.arraycopy(iv, 0, tx_data, pos, iv.length); //IV向量
            pos += iv.length;
        }
        System.arraycopy(srcData, 0, tx_data, pos, srcData.length);   //需要解密的数据
        pos += srcData.length;

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(tx_data, pos));
        if (ret != 0) {
            LogUtils.debug("desEncryptByKey err {}", ret);
            return null;
        }
        ret = mPinPadFrame.receiveFrameData(rx_data, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOf(rx_data, ret);
            LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(response));
            //响应码
            if (response[0] == 0) {
                // The returned length equals the padded input length, copied from just after the
                // status byte.
                byte[] encryptData = new byte[srcData.length];
                System.arraycopy(rx_data, 1, encryptData, 0, encryptData.length);
                return encryptData;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Compute MAC value
     *
     * @param mkIdx master key index of the MAC key
     * @param macAlgModeEnum mac algorithm, only supports CBC and X919
     * @param cipherModeEnum encryption algorithm, CBC is not supported yet
     * @param iv initial vector (not used)
     * @param data data to be calculated
     * @return mac value; calculation failed, return null
     */
    @Override
    public byte[] calcMac(int mkIdx, MacAlgorithmModeEnum macAlgModeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv,
            byte[] data) {
        // Computes a MAC with the MAC working key of master index mkIdx, which is slot mkIdx * 4,
        // over data zero-padded to a multiple of 8. This command uses the second frame type pair,
        // and an ACK frame is awaited before the reply. The result is everything from byte 5
        // onward of a reply longer than 8 bytes.
        LogUtils.debug("calcMac mKeyIdx:{} macAlgMode:{}", mkIdx, macAlgModeEnum);

        if (macAlgModeEnum == null || data == null) {
            LogUtils.error("parameter is null");
            return null;
        }

        // Only cipher mode CBC is refused. ECB and null both proceed, and the cipher mode is never
        // written into the request.
        if (cipherModeEnum == ExtPinPadCipherModeEnum.CBC) {
            LogUtils.error("So far don't support CBC");
            return null;
        }
        //将数据补齐为8字节的整数倍
        int realLen = ((data.length + 7) / 8 * 8);
        // Example: 10 data bytes are padded to 16, so the request is 10 header bytes plus 16 data
        // bytes.
        byte[] srcData = new byte[realLen];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(srcData));

        byte[] txData = new byte[srcData.length + 32];    //发送数据缓冲区
        //处理工作密钥id
        mkIdx = getWorkIdxByMasterIdx(mkIdx, WorkKeyTypeEnum.MACKEY, true);
        LogUtils.debug("MACKEY realIdx:{}", mkIdx);

        // The four leading bytes select the command group and operation. dukptCalcMac and
        // customizedSecurityFunc build the same four-byte prefix shape and differ only in the last
        // byte.
        txData[0] = 0x01; //命令
        txData[1] = 0x11; //子命令
        txData[2] = 0x10; //校验字段OP1 密钥校验
        txData[3] = 0x32; //校验字段OP2 MAC计算
        txData[4] = (byte) mkIdx;//密钥索引

        switch (macAlgModeEnum) {
            case CBC:
                txData[5] = 0x00;// CBC标准
                break;
            case X919:
                txData[5] = 0x01;// X9.19标准
                break;
            default:
                LogUtils.error("{} don't support", macAlgModeEnum);
                return null;
        }
        txData[6] = 0x00;// IV长度

        byte[] mac_nums = ByteUtils.short2ByteArrayHigh((short) srcData.length);
        txData[7] = mac_nums[0];//输入数据长度H
        txData[8] = mac_nums[1];//输入数据长度L
        txData[9] = 0x00;       //专用字段长度
        //Datas.要计算MAC的数据
        System.arraycopy(srcData, 0, txData, 10, srcData.length);

        int ret = ExtPinPadImpl.this.mPinPadFrame.sendFrameData((byte) 21, (byte) -36, Arrays.copyOf(txData, 10 + srcData.length));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }
        //接收ACK
        ret = mPinPadFrame.receiveAckFrame(1000);
        // A missing ACK within 1 second aborts before the reply is read, and null is returned.
        if (ret != 0) {
            LogUtils.error("receive ack error:{}", ret);
            return null;
        }

        byte[] rxData = new byte[64];
        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOf(rxData, ret);
            LogUtils.debug("计算MAC返回数据:{}", ByteUtils.byteArray2HexString(response));
            // Any reply of 9 bytes or more is accepted without a status check. A 13-byte reply,
            // for example, yields an 8-byte MAC from offsets 5..12.
            if (response.length > 8) {
                byte[] mac = new byte[response.length - 5];
                System.arraycopy(response, 5, mac, 0, mac.length);
                return mac;
            }
        }
        return null;
    }

    private byte[] calcMacLenLess240(int mkIdx, MacAlgorithmModeEnum macAlgModeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv,
            byte[] data) {
        // Alternative MAC command that puts the whole request behind a single command byte with a
        // 7-byte header. It uses the key-command frame pair with no ACK wait and returns the 8
        // bytes after a zero status byte. The mode, padding and MAC-key slot rules are the same as
        // in calcMac.
        LogUtils.debug("calcMac mKeyIdx:{} macAlgMode:{}", mkIdx, macAlgModeEnum);

        if (macAlgModeEnum == null || data == null) {
            LogUtils.error("parameter is null");
            return null;
        }

        if (cipherModeEnum == ExtPinPadCipherModeEnum.CBC) {
            LogUtils.error("So far don't support CBC");
            return null;
        }
        //将数据补齐为8字节的整数倍
        int realLen = ((data.length + 7) / 8 * 8);
        byte[] srcData = new byte[realLen];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(srcData));

        byte[] txData = new byte[srcData.length + 32];    //发送数据缓冲区
        //处理工作密钥id
        mkIdx = getWorkIdxByMasterIdx(mkIdx, WorkKeyTypeEnum.MACKEY, true);
        LogUtils.debug("MACKEY realIdx:{}", mkIdx);

        txData[0] = (byte) 0xA6; //命令1
        txData[1] = (byte) mkIdx;//密钥索引

        switch (macAlgModeEnum) {
            case CBC:
                txData[2] = 0x00;// CBC标准
                break;
            case X919:
                txData[2] = 0x01;// X9.19标准
                break;
            default:
                LogUtils.error("{} don't support", macAlgModeEnum);
                return null;
        }
        txData[3] = 0x00;// IV长度

        byte[] mac_nums = ByteUtils.short2ByteArrayHigh((short) srcData.length);
        txData[4] = mac_nums[0];//输入数据长度H
        txData[5] = mac_nums[1];//输入数据长度L
        txData[6] = 0x00;       //专用字段长度
        //Datas.要计算MAC的数据
        System.arraycopy(srcData, 0, txData, 7, srcData.length);

        // The request is 7 header bytes plus the padded data, for example 7 + 16 = 23 bytes for 12
        // data bytes.
        int ret = ExtPinPadImpl.this.mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(txData, 7 + srcData.length));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }

        byte[] rxData = new byte[32];
        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOf(rxData, ret);
            LogUtils.debug("计算MAC返回数据:{}", ByteUtils.byteArray2HexString(response));
            // Status must be 0, and the MAC is always read as 8 bytes from rxData[1..8], whatever
            // the reply length.
            if (response[0] == 0) {
                byte mac[] = new byte[8];
                System.arraycopy(rxData, 1, mac, 0, mac.length);
                return mac;
            }
        }
        return null;
    }

    /**
     * Call PIN input dialog, get encrypted PIN BLOCK
     *
     * @param mKeyIdx master key index (range 0~112)
     * @param keyAlgTypeEnum master key algorithm type
     * @param pinAlgModeEnum pin algorithm, pinBlock generation format
     * @param pinMinLen input minimum length
     * @param pinMaxLen input maximum length
     * @param cardNo card account, pass the PAN field in pinblock
     * @param timeout timeout
     * @param onExtPinPadInputPinListener listener
     * @return result of sending the command, 0 on success; -2 parameter error
     */
    @Override
    public int inputPin(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, PinAlgorithmModeEnum pinAlgModeEnum, int pinMinLen,
            int pinMaxLen, String cardNo, int timeout, OnExtPinPadInputPinListener onExtPinPadInputPinListener) {
        // Starts a PIN entry on the pad. It validates the arguments, derives the PIN key slot,
        // sends the request together with a result listener, and returns the send result at once;
        // the PIN block arrives later through the listener. Apart from a null listener, each
        // parameter error is reported twice: through the listener and as the -2 return value.
        LogUtils.debug("inputPin-- mKeyIdx:{} cardNumber:{}", mKeyIdx, cardNo);
        if (onExtPinPadInputPinListener == null) {
            LogUtils.error("listener is null");
            return -2;
        }
        int ret;
        byte txData[] = new byte[128];
        final OnExtPinPadInputPinListener listener = onExtPinPadInputPinListener;
        // Translates the frame result for the caller. A non-zero frame code is passed on as is. A
        // status byte other than 0 becomes -7011. A reply that is only the status byte means no
        // PIN was entered (-7003). Otherwise the PIN block starts at offset 2, so byte 1 is
        // skipped. A null payload with code 0 produces no callback at all.
        OnFrameListener onCommPinResultListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] rxData) {
                LogUtils.debug("onCommResult retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(rxData));
                if (retCode != 0) {
                    listener.onInputPinResult(retCode, null);
                } else {
                    if (rxData != null) {
                        if (rxData[0] != 0) {
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputPinResult(-7011, null);
                        } else {
                            LogUtils.debug("PinPad_Input OK");
                            if (rxData.length == 1) {
                                LogUtils.debug("PinPad_No_Pin_Input");
                                listener.onInputPinResult(-7003, null);
                            } else {
                                listener.onInputPinResult(0, Arrays.copyOfRange(rxData, 2, rxData.length));
                            }
                        }
                    }
                }
            }
        };

        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            listener.onInputPinResult(-2, null);
            return -2;
        }
        // The PIN length must lie within 4..12 with min not above max, and a card number is
        // required. For example, min 4 and max 6 pass, while min 3 or max 13 fail.
        if (pinMinLen > pinMaxLen || pinMaxLen > 12 || pinMinLen < 4 || timeout < 0 || TextUtils.isEmpty(cardNo)) {
            LogUtils.error("param error");
            listener.onInputPinResult(-2, null);
            return -2;
        }
        // The PIN key slot is master index * 4 + 1; for example, master index 5 uses slot 21.
        int workIdx = getWorkIdxByMasterIdx(mKeyIdx,  WorkKeyTypeEnum.PINKEY, true);
        LogUtils.debug("CMD_PIN_MODE TMK {}, TPK realIdx {}", mKeyIdx, workIdx);
        Arrays.fill(txData, (byte) 0);
        txData[0] = (byte) 0xA5;            //命令
        // The algorithm byte uses the same values getAlgType gives for DES (0), SM4 (3) and
        // 16-byte AES (4). Any algorithm other than DES and SM4 is sent as AES.
        switch (keyAlgTypeEnum) {
            case DES:
                txData[1] = 0;               //算法类型 DES
                break;
            case SM4:
                txData[1] = 3;               //算法类型 SM4
                break;
            default:
                txData[1] = 4;               //算法类型 AES
                break;
        }
        // The PIN block format is sent as the enum's ordinal, so reordering PinAlgorithmModeEnum
        // changes the value the pad receives.
        txData[2] = (byte) pinAlgModeEnum.ordinal();                    //PIN Block类型
        txData[3] = (byte) workIdx;                                     //工作密钥索引
        txData[4] = (byte) pinMinLen;                                   //下限
        txData[5] = (byte) pinMaxLen;                                   //上限
        txData[6] = (byte) timeout;                                     //超时时长

        txData[7] = 0x01;                                   //格式：0：*与左键；1：数字与确认键
        txData[8] = 0x01;                                   //主体选择 FPK

        // The card number travels as UTF-8 bytes, with a one-byte length at offset 9. After the
        // 10-byte header, the 128-byte buffer holds a card number of up to 118 bytes.
        byte[] cardData = cardNo.getBytes(StandardCharsets.UTF_8);
        txData[9] = (byte) cardData.length;
        System.arraycopy(cardData, 0, txData, 10, cardData.length);   //卡号
        int pos = 10 + cardData.length;

        // This sendFrameData overload takes the timeout and the listener, so the reply goes to
        // onCommPinResultListener instead of being read here. The port is cleared and closed right
        // after the send call returns.
        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(txData, pos), timeout, onCommPinResultListener);
        LogUtils.debug("sendFrameData {}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        return ret;
    }

    /**
     * Back to PIN keyboard main screen
     */
    @Override
    public void backToMainScreen() {
        // Sends a cancel frame with no payload, then calls cancel on the frame layer.
        // inputOfflinePin also calls this when its PIN entry reports an error. The send result is
        // only logged.
        int ret;
        ret = mPinPadFrame.sendFrameData((byte) 19, (byte) -116, null);
        LogUtils.debug("CMD_CANCEL {}", ret);
        mPinPadFrame.cancel();
    }

    /**
     * Get external PIN pad SN
     *
     * @return null or empty string failed
     *         String The SN number of the device
     */
    @Override
    public String extPinPadGetSn() {
        // Requests the serial number with a one-byte query, waits 0.5 seconds for an ACK and 3
        // seconds for the reply, then decodes buffer bytes 2 through 12 (11 bytes) as UTF-8. A
        // send or ACK failure returns an empty string and a missing reply returns null. A reply
        // shorter than 13 bytes still gives 11 characters, partly taken from the zero-filled
        // buffer.
        int ret = 0;
        byte[] txData = new byte[16];
        byte[] rxData = new byte[64];
        txData[0] = 0x04;
        String sn = null;
        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, 1));
        if (ret != 0) {
            LogUtils.debug("extPinPadChangeMode err {}", ret);
            return "";
        }
        //接收ACK
        if (mPinPadFrame.receiveAckFrame(500) != 0) {
            LogUtils.debug("Ack err ");
            return "";
        }
        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 3000);
        LogUtils.debug("ret：{}", ret);
        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(response));
            sn = new String(Arrays.copyOfRange(rxData, 2, 13), StandardCharsets.UTF_8);
        }
        return sn;
    }

    /**
     * Screen display
     *
     * @param line line number, starting at 1
     * @param startPosition starting position
     * @param isClearCurrentLine whether to clear current line content before displaying
     * @param modeEnum display mode
     * @param alignEnum text alignment
     * @param content display text
     * @return status code
     */
    @Override
    public int lcdShowText(int line, int startPosition, boolean isClearCurrentLine, LcdDisplayModeEnum modeEnum, LcdAlignEnum alignEnum,
            byte[] content) {
        // Shows a line of text. The 1-based line is sent 0-based, one code combines alignment and
        // display mode, and the content follows a 5-byte header and is ended by a 0 byte. The
        // reply is read only after an ACK arrives within 0.5 seconds, and its second byte carries
        // the status.
        int ret;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[16];

        // The content must fit the 128-byte buffer together with the 5-byte header and the
        // terminator, so it can be at most 122 bytes. startPosition is not range-checked and is
        // sent as one byte.
        if (line < 1 || content == null) {
            return -2;
        }

        txData[0] = (byte) 0xA0;    //命令
        txData[1] = (byte) (line - 1);     //行号
        txData[2] = (byte) startPosition; //起始位置
        int alignCode;  //对齐方式
        // Each inverse code is the positive code plus one, so right-aligned inverse text sends 17.
        // A null mode counts as positive, and any alignment other than LEFT or RIGHT is sent as
        // centre.
        if (modeEnum == null || modeEnum == LcdDisplayModeEnum.POSITIVE) {
            //正显: 居左4  居中8 居右16
            switch (alignEnum) {
                case LEFT:
                    alignCode = 4;
                    break;
                case RIGHT:
                    alignCode = 16;
                    break;
                case CENTER:
                default:
                    alignCode = 8;
                    break;
            }
        } else {
            //反显: 居左5  居中9 居右17
            switch (alignEnum) {
                case LEFT:
                    alignCode = 5;
                    break;
                case RIGHT:
                    alignCode = 17;
                    break;
                case CENTER:
                default:
                    alignCode = 9;
                    break;
            }
        }
        txData[3] = (byte) alignCode;
        txData[4] = (isClearCurrentLine ? (byte) 1 : 0);   //是否清行
        System.arraycopy(content, 0, txData, 5, content.length);//文本内容
        txData[5 + content.length] = (byte) 0x00;

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, 6 + content.length));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        //接收ACK
        if (mPinPadFrame.receiveAckFrame(500) != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 10000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        // The status sits in the second reply byte here, while the key commands check the first.
        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("showText return data:{}", ByteUtils.byteArray2HexString(response));
            if (rxData[1] == 0) {
                return 0;
            } else {
                return -1;
            }
        } else {
            LogUtils.error("receive data error");
            return ret;
        }
    }


    /**
     * Load dot matrix image
     * @param showMode show image mode
     * @param startX left coordinate of image
     * @param startY upper coordinate of image
     * @param xOffset right offset of image
     * @param yOffset lower offset of image
     * @param imgNameEnum image name
     * @param image1bppData monochrome image data
     * @return return code
     */
    @Override
    public int loadDotMatrixImage(int showMode, int startX, int startY, int xOffset, int yOffset,
            DotMatrixImgNameEnum imgNameEnum, byte[] image1bppData) {

        // Uploads a monochrome image in numbered packets. A header of show mode, four coordinate
        // fields and the packet count is built once; the code assumes the coordinate fields take
        // 16 bytes, so the count sits at offset 17 and the packet id at the fixed offset 18. Each
        // packet rewrites the id and the payload after it. Each packet must be answered within 10
        // seconds with byte 1 equal to 0 or 0xAA, and a 20 ms pause follows before the next
        // packet.
        LogUtils.debug("loadDotMatrixImage showMode:{} imgNameEnum:{}", showMode, imgNameEnum);
        // Coordinates and offsets must be non-negative. Any showMode other than 1 is sent as 0.
        if (startX < 0 || startY < 0 || xOffset < 0 || yOffset < 0 || imgNameEnum == null || image1bppData == null) {
            return -2;
        }

        int ret;
        int pos = 0;
        byte[] txData = new byte[1324];
        byte[] rxData = new byte[16];

        byte[] startXByte = ByteUtils.intToBytes2(startX);
        byte[] startYByte = ByteUtils.intToBytes2(startY);
        byte[] xOffsetByte = ByteUtils.intToBytes2(xOffset);
        byte[] yOffsetByte = ByteUtils.intToBytes2(yOffset);
        //show mode
        txData[pos++] = (byte) (showMode == 1 ? 1 : 0);
        //start coordinates
        System.arraycopy(startXByte, 0, txData, pos, startXByte.length);
        pos += startXByte.length;
        System.arraycopy(startYByte, 0, txData, pos, startYByte.length);
        pos += startYByte.length;
        //offset coordinates
        System.arraycopy(xOffsetByte, 0, txData, pos, xOffsetByte.length);
        pos += xOffsetByte.length;
        System.arraycopy(yOffsetByte, 0, txData, pos, yOffsetByte.length);
        pos += yOffsetByte.length;

        final int packetSize = 1024;

        //20-byte image name plus image data, sent in packets of 1024 bytes
        //The number of packets sent
        int packetMaxId = image1bppData.length == 0 ? 1 : (image1bppData.length + packetSize - 1) / packetSize;
        //pos = 17 //packet count
        txData[pos] = (byte) packetMaxId;

        LogUtils.debug("总包数：{} offset:{}", packetMaxId, 18);

        // The packet count is the image size rounded up to 1024-byte packets, with a minimum of 1.
        // For example, 2500 bytes give (2500 + 1023) / 1024 = 3 packets carrying 1024, 1024 and
        // 452 image bytes, and an empty image gives one packet holding only the name. The count is
        // stored in a single byte.
        for (int id = 1; id <= packetMaxId; id++) {
            pos = 18;
            txData[pos] = (byte) id;
            byte[] data = new byte[20];
            if (id == 1) {
                // The first packet carries a 20-byte zero-padded image name before the image data,
                // so the name must be at most 20 UTF-8 bytes.
                byte[] imgName = imgNameEnum.getImgName().getBytes(StandardCharsets.UTF_8);
                System.arraycopy(imgName, 0, data, 0, imgName.length);
                // The first packet takes the whole image when it has 1024 bytes or fewer. For
                // example, 600 bytes give a 620-byte payload and a request of 19 + 620 = 639
                // bytes.
                if (image1bppData.length > 1024) {
                    byte[] first = new byte[1024 + 20];
                    System.arraycopy(data, 0, first, 0, data.length);
                    System.arraycopy(image1bppData, 0, first, 20, 1024);
                    System.arraycopy(first, 0, txData, pos + 1, first.length);
                    pos = pos + 1 + first.length;
                } else {
                    byte[] second = new byte[20 + image1bppData.length];
                    System.arraycopy(data, 0, second, 0, data.length);
                    System.arraycopy(image1bppData, 0, second, 20, +image1bppData.length);
                    System.arraycopy(second, 0, txData, pos + 1, second.length);
                    pos = pos + 1 + second.length;
                }
            } else {
                // Later packets start at (id - 1) * 1024. A remainder of exactly 1024 bytes takes
                // the else branch and is still copied whole.
                int sat = (id - 1) * packetSize;
                int endIndex;
                if ((endIndex = image1bppData.length - sat) > 1024) {
                    System.arraycopy(image1bppData, sat, txData, pos + 1, 1024);
                    pos = pos + 1 + 1024;
                } else {
                    System.arraycopy(image1bppData, sat, txData, pos + 1, endIndex);
                    pos = pos + 1 + endIndex;
                }
            }
            // Image packets go out through sendExtendFrameData with an extra type byte. A full
            // first packet uses 19 + 1044 = 1063 bytes of the 1324-byte buffer.
            ret = mPinPadFrame.sendExtendFrameData((byte) 21, (byte) -37, (byte) -75, Arrays.copyOf(txData, pos));
            if (ret != 0) {
                LogUtils.debug("loadDotMatrixImage send err {}", ret);
                return -1;
            }

            ret = mPinPadFrame.receiveFrameData(rxData, 10000);
            LogUtils.debug("接收数据：{}", ret);
            if (ret > 0) {
                byte[] response = new byte[ret];
                System.arraycopy(rxData, 0, response, 0, ret);
                LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(response));
                // 0xAA is accepted as a success status alongside 0. Any other value stops the
                // upload with -1.
                if (response[1] == 0 || response[1] == (byte) 0xAA) {
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException e) {
                        LogUtils.error("sleep 20ms", e);
                    }
                } else {
                    return -1;
                }
            } else {
                LogUtils.error("receive data error");
                return ret;
            }
        }
        // The port is cleared and closed only after the last packet has been answered; the loop
        // does not close it between packets.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        return 0;
    }

    /**
     * Show dot matrix image
     *
     * @param xOffset horizontal position of image
     * @param yOffset vertical position of image
     * @param width points wide
     * @param highly height
     * @param imgNameEnum image name
     * @return return code
     */
    @Override
    public int showDotMatrixImage(int xOffset, int yOffset, int width, int highly, DotMatrixImgNameEnum imgNameEnum) {
        // Shows an image stored under a name. The request is a command byte, four coordinate
        // fields and a 20-byte zero-padded name; there is no ACK wait, and the method waits 10
        // seconds for a reply whose byte 1 is the status. The name must be at most 20 UTF-8 bytes.
        if (xOffset < 0 || yOffset < 0 || width < 0 || highly < 0 || imgNameEnum == null) {
            return -2;
        }

        int ret;
        int pos = 0;
        byte[] txData = new byte[256];
        byte[] rxData = new byte[16];
        //set parameter
        txData[pos] = (byte) 0xB7;
        pos++;
        byte[] xOffsetByte = ByteUtils.intToBytes2(xOffset);
        byte[] yOffsetByte = ByteUtils.intToBytes2(yOffset);
        byte[] widthByte = ByteUtils.intToBytes2(width);
        byte[] highlyByte = ByteUtils.intToBytes2(highly);
        System.arraycopy(xOffsetByte, 0, txData, pos, xOffsetByte.length);
        pos += xOffsetByte.length;
        System.arraycopy(yOffsetByte, 0, txData, pos, yOffsetByte.length);
        pos += yOffsetByte.length;
        System.arraycopy(widthByte, 0, txData, pos, widthByte.length);
        pos += widthByte.length;
        System.arraycopy(highlyByte, 0, txData, pos, highlyByte.length);
        pos += highlyByte.length;
        //image name, 20 bytes
        byte[] imgName = new byte[20];
        byte[] imgNameFact = imgNameEnum.getImgName().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(imgNameFact, 0, imgName, 0, imgNameFact.length);
        System.arraycopy(imgName, 0, txData, pos, imgName.length);
        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, pos + imgName.length));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 10000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(response));
            if (rxData[1] == 0) {
                return 0;
            } else {
                return -1;
            }
        } else {
            LogUtils.error("receive data error");
            return ret;
        }

    }

    /**
     * Show an image by name
     *
     * @param xOffset horizontal position of image
     * @param yOffset vertical position of image
     * @param width width
     * @param highly height
     * @param imgName image name
     * @return return code
     */
    @Override
    public int lcdShowImage(int xOffset, int yOffset, int width, int highly, String imgName) {
        // Shows an image by free-form name. It works like showDotMatrixImage, except that it uses
        // another command byte, encodes the name with the platform default charset and ends it
        // with a 0 byte instead of padding it to 20, and waits up to 3 seconds for an ACK before
        // the reply.
        if (xOffset < 0 || yOffset < 0 || width < 0 || highly < 0 || TextUtils.isEmpty(imgName)) {
            return -2;
        }

        int ret;
        int pos = 0;
        byte[] txData = new byte[256];
        byte[] rxData = new byte[16];
        //set parameter
        txData[pos] = (byte) 0xA1;
        pos++;
        byte[] xOffsetByte = ByteUtils.intToBytes2(xOffset);
        byte[] yOffsetByte = ByteUtils.intToBytes2(yOffset);
        byte[] widthByte = ByteUtils.intToBytes2(width);
        byte[] highlyByte = ByteUtils.intToBytes2(highly);
        System.arraycopy(xOffsetByte, 0, txData, pos, xOffsetByte.length);
        pos += xOffsetByte.length;
        System.arraycopy(yOffsetByte, 0, txData, pos, yOffsetByte.length);
        pos += yOffsetByte.length;
        System.arraycopy(widthByte, 0, txData, pos, widthByte.length);
        pos += widthByte.length;
        System.arraycopy(highlyByte, 0, txData, pos, highlyByte.length);
        pos += highlyByte.length;
        //image name
        byte[] imgNameFact = imgName.getBytes();
        System.arraycopy(imgNameFact, 0, txData, pos, imgNameFact.length);
        pos += imgNameFact.length;

        // The 0 terminator marks the end of the variable-length name, and the request length pos +
        // 1 includes it.
        txData[pos] = (byte) 0x00;

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, pos + 1));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        //接收ACK
        if (mPinPadFrame.receiveAckFrame(3000) != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 10000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(response));
            if (rxData[1] == 0) {
                return 0;
            } else {
                return -1;
            }
        } else {
            LogUtils.error("receive data error");
            return ret;
        }
    }

    /**
     * Dot Matrix lcd Show QR Code
     * @param startX QRcode of left coordinate
     * @param startY QRcode of upper coordinate
     * @param qrWidth QRcode width
     * @param qrHeight QRcode height
     * @param content QRcode content, at most 256 characters
     * @return return code
     */
    @Override
    public int lcdShowQRCode(int startX, int startY, int qrWidth, int qrHeight, String content) {
        // Displays a QR code built from text. The request holds four coordinate fields, the
        // content bytes in the platform default charset and a 0 terminator; no ACK is awaited, and
        // a reply whose byte 1 is the status is awaited for 3 seconds.
        LogUtils.debug("lcdShowQR x:{} y:{} width:{} height:{} content:{}", startX, startY, qrWidth, qrHeight, content);
        // The 256 limit counts characters, not bytes. With Android's UTF-8 default charset, 256
        // characters take at most 768 bytes, which together with the 17-byte header and the
        // terminator fits the 1024-byte buffer.
        if (startX < 0 || startY < 0 || qrWidth< 0 || qrHeight< 0 || TextUtils.isEmpty(content) || content.length() > 256) {
            return -2;
        }

        int ret;
        int pos = 0;
        byte[] txData = new byte[1024];
        byte[] rxData = new byte[16];
        //set parameter
        txData[pos] = (byte) 0xB6;
        pos++;
        byte[] xOffsetByte = ByteUtils.intToBytes2(startX);
        byte[] yOffsetByte = ByteUtils.intToBytes2(startY);
        byte[] widthByte = ByteUtils.intToBytes2(qrWidth);
        byte[] highlyByte = ByteUtils.intToBytes2(qrHeight);
        System.arraycopy(xOffsetByte, 0, txData, pos, xOffsetByte.length);
        pos += xOffsetByte.length;
        System.arraycopy(yOffsetByte, 0, txData, pos, yOffsetByte.length);
        pos += yOffsetByte.length;
        System.arraycopy(widthByte, 0, txData, pos, widthByte.length);
        pos += widthByte.length;
        System.arraycopy(highlyByte, 0, txData, pos, highlyByte.length);
        pos += highlyByte.length;
        //QR Code
        byte[] QRCodeStr = content.getBytes();
        System.arraycopy(QRCodeStr, 0, txData, pos, QRCodeStr.length);
        pos += QRCodeStr.length;

        txData[pos] = (byte) 0x00;

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, pos + 1));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 3000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("showQR return data:{}", ByteUtils.byteArray2HexString(response));
            if (rxData[1] == 0) {
                return 0;
            } else {
                return -1;
            }
        } else {
            LogUtils.error("receive data error");
            return ret;
        }
    }

    /**
     * Dot Matrix clear screen
     */
    @Override
    public void lcdClean() {
        // Clears the dot-matrix screen. Every failure is only logged, so even after a failed send
        // the method still waits 0.5 seconds for an ACK and 1 second for a reply before clearing
        // and closing the port.
        int ret;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[16];
        //set parameter
        txData[0] = (byte) 0xB0;
        txData[1] = (byte) 0xFF;

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, 2));
        if (ret != 0) {
            LogUtils.debug("lcdClean err {}", ret);
        }
        //接收ACK
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }
        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 1000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("lcdClean return data:{}", ByteUtils.byteArray2HexString(response));
        } else {
            LogUtils.error("lcdClean receive data error");
        }
    }

    /**
     * Control LED
     *
     * @param blue blue LED
     * @param yellow yellow LED
     * @param green green LED
     * @param red red LED
     * @return 0 operation successful
     *          -1 send failed
     *          otherwise the receive error code
     */
    @Override
    synchronized public int setLedLight(boolean blue, boolean yellow, boolean green, boolean red) {
        // Sets all four LEDs in one request, one 0/1 byte each in the order blue, yellow, green,
        // red. Any non-empty reply counts as success without its contents being checked. The
        // method is synchronized, so it runs one at a time with the other synchronized methods on
        // the same object.
        int ret;
        int pos = 0;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[16];
        LogUtils.debug("blue:{} yellow:{} green:{} red:{}", blue, yellow, green, red);
        //set parameter
        txData[pos++] = (byte) 0x69;
        txData[pos++] = (byte) (blue ? 0x01 : 0x00);
        txData[pos++] = (byte) (yellow ? 0x01 : 0x00);
        txData[pos++] = (byte) (green ? 0x01 : 0x00);
        txData[pos++] = (byte) (red ? 0x01 : 0x00);

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, pos));
        if (ret != 0) {
            LogUtils.debug("setLed err {}", ret);
            return -1;
        }

        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 3000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("setLed response data:{}", ByteUtils.byteArray2HexString(response));
            return 0;
        } else {
            return ret;
        }
    }

    /**
     * External password keyboard buzzer beep
     *
     * @param success true for the success tone, false for the failure tone
     */
    @Override
    synchronized public void beep(boolean success) {
        // Plays the success or failure tone. The payload is a three-byte prefix shared with
        // setBeepVolume and getExtPinPadInfo, a command byte, a repeat count and density of 1, and
        // a tone byte chosen by success. Errors are only logged, so the method always goes through
        // both the ACK wait and the reply wait.
        int ret = 0;
        int pos = 0;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[16];
        //set parameter
        txData[pos++] = (byte) 0x01;
        txData[pos++] = (byte) 0x10;
        txData[pos++] = (byte) 0x10;
        txData[pos++] = (byte) 0x12;//cmd
        txData[pos++] = (byte) 0x01; //times
        txData[pos++] = (byte) 0x01; //density
        if (success) {
            txData[pos++] = 0x21;
        } else {
            txData[pos++] = 0x22;
        }

        ret = mPinPadFrame.sendFrameData((byte) 21, (byte) -36, Arrays.copyOf(txData, pos));
        if (ret != 0) {
            LogUtils.debug("beep send err {}", ret);
        }
        //接收ACK
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }
        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 3000);
        LogUtils.debug("ret：{}", ret);
        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("beep response data:{}", ByteUtils.byteArray2HexString(response));
        }
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
    }

    /**
     * External password keyboard buzzer beep
     *
     * @param frequency The frequency value being sent
     */
    @Override
    public void beep(int frequency) {
        // Sends the same request as beep(boolean) with the caller's value as the last byte,
        // truncated to one byte, so 0x21 and 0x22 reproduce the two fixed tones.
        int ret = 0;
        int pos = 0;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[16];
        //set parameter
        txData[pos++] = (byte) 0x01;
        txData[pos++] = (byte) 0x10;
        txData[pos++] = (byte) 0x10;
        txData[pos++] = (byte) 0x12;//cmd
        txData[pos++] = (byte) 0x01; //times
        txData[pos++] = (byte) 0x01; //density
        txData[pos++] = (byte) frequency;

        ret = mPinPadFrame.sendFrameData((byte) 21, (byte) -36, Arrays.copyOf(txData, pos));
        if (ret != 0) {
            LogUtils.debug("beep1 send err {}", ret);
        }
        //接收ACK
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }
        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 3000);
        LogUtils.debug("ret：{}", ret);
        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("beep1 response data:{}", ByteUtils.byteArray2HexString(response));
        }
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
    }

    /**
     * Set external password keyboard beep volume
     *
     * @param vol pass 0 to 7
     * @return 0 successful
     *         -3 no response
     *         -2 parameter error
     *         -1 error
     */
    @Override
    public int setBeepVolume(int vol) {
        // The volume is checked to be within 0..7 before anything is sent. Send and ACK errors are
        // only logged. The result comes from the last reply byte (0 means success), and no reply
        // at all gives -3.
        LogUtils.debug("setBeepVolume:{}", vol);
        if (vol < 0 || vol > 7) {
            return -2;
        }
        int ret = 0;
        int pos = 0;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[16];
        //set parameter
        txData[pos++] = (byte) 0x01;
        txData[pos++] = (byte) 0x10;
        txData[pos++] = (byte) 0x10;
        txData[pos++] = (byte) 0x13;//cmd
        txData[pos++] = (byte) vol; //volume


        ret = mPinPadFrame.sendFrameData((byte) 21, (byte) -36, Arrays.copyOf(txData, pos));
        if (ret != 0) {
            LogUtils.debug("setBeepVolume err {}", ret);
        }
        //接收ACK
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }
        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 3000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("setBeepVolume response data:{}", ByteUtils.byteArray2HexString(response));
            // The status is the last byte of whatever was received, so a two-byte reply ending in
            // 0 gives 0.
            if (response[ret - 1] == 0) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return -3;
        }
    }

    /**
     * Get external PinPad basic information
     *
     * @return info with boot (tag 0x00), core (0x01), app (0x03) and hardware (0x06) versions; null on failure
     */
    @Override
    public ExtPinPadInfoEntity getExtPinPadInfo() {
        // Reads version information. After a zero-length query, a reply longer than 4 bytes is
        // parsed from offset 4 as TLV with one-byte tags and lengths, and tags 0x00, 0x01, 0x03
        // and 0x06 fill the entity. A tag missing from the reply leaves its field null, and a
        // reply of 4 bytes or fewer returns null.
        int ret = 0;
        int pos = 0;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[128];
        //set parameter
        txData[pos++] = (byte) 0x01;
        txData[pos++] = (byte) 0x10;
        txData[pos++] = (byte) 0x10;
        txData[pos++] = (byte) 0x18;//cmd
        txData[pos++] = (byte) 0x00; //dataLen


        // Send and ACK errors are only logged; the method still waits up to 10 seconds for a
        // reply.
        ret = mPinPadFrame.sendFrameData((byte) 21, (byte) -36, Arrays.copyOf(txData, pos));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
        }
        //接收ACK
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }
        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 10000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("DeviceInfo response data:{}", ByteUtils.byteArray2HexString(response));
            if (ret > 4) {
                // Example: if the bytes after the 4 skipped ones are 03 02 followed by two bytes,
                // tag 0x03 maps to those two bytes as a string and becomes the app version.
                byte[] tlvData = Arrays.copyOfRange(response, 4, ret);
                Map<Byte, String> tlvMap = parseTlvData(tlvData);
                for (byte key : tlvMap.keySet()) {
                    String value = tlvMap.get(key);
                    LogUtils.debug("key:{} value:{}", ByteUtils.byteArray2HexString(new byte[]{key}), value);
                }
                ExtPinPadInfoEntity extPinPadInfoEntity = new ExtPinPadInfoEntity();
                extPinPadInfoEntity.setBootVersion(tlvMap.get((byte) 0x00));
                extPinPadInfoEntity.setCoreVersion(tlvMap.get((byte) 0x01));
                extPinPadInfoEntity.setAppVersion(tlvMap.get((byte) 0x03));
                extPinPadInfoEntity.setHardwareVersion(tlvMap.get((byte) 0x06));
                return extPinPadInfoEntity;
            }
        }
        return null;
    }

    /**
     * Call external password keyboard to input amount
     *
     * @param line amount displayed row, starting at 1
     * @param xDigit decimal digits
     * @param showModeEnum amount display mode, inverse or positive
     * @param alignEnum text alignment
     * @param timeout timeout in seconds
     * @return received amount data as hex string;
     *          returns empty string on error
     */
    @Override
    public String inputAmount(int line, int xDigit, LcdDisplayModeEnum showModeEnum, LcdAlignEnum alignEnum, int timeout) {
        // Blocking amount entry. It sends the line (made 0-based), the number of decimal digits,
        // fixed 6-byte minimum and maximum amounts and an alignment code, then waits timeout
        // seconds for the reply and returns all of it as a hex string. Any failure, including a
        // bad line or a negative digit count, returns an empty string. Unlike the asynchronous
        // overload, the timeout is not checked here.
        int ret = 0;
        int pos = 0;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[16];

        if (line < 1 || xDigit < 0) {
            LogUtils.error("Parameter invalid");
            return "";
        }
        txData[pos++] = (byte) 0xB2;
        txData[pos++] = (byte) (line - 1);//line
        txData[pos++] = (byte) xDigit; //小数位数
        // Both range limits are the same on every call, so callers cannot narrow the accepted
        // amount.
        byte[] minAmount = ByteUtils.hexString2ByteArray("000000000000"); // minimum amount, 6 bytes
        byte[] maxAmount = ByteUtils.hexString2ByteArray("999999999999");// maximum amount, 6 bytes
        System.arraycopy(minAmount, 0, txData, pos, minAmount.length);
        pos += minAmount.length;
        System.arraycopy(maxAmount, 0, txData, pos, maxAmount.length);
        pos += maxAmount.length;

        int alignCode;
        if (showModeEnum == null || showModeEnum == LcdDisplayModeEnum.POSITIVE) {
            //正显: 居左4  居中8 居右16
            switch (alignEnum) {
                case LEFT:
                    alignCode = 4;
                    break;
                case RIGHT:
                    alignCode = 16;
                    break;
                case CENTER:
                default:
                    alignCode = 8;
                    break;
            }
        } else {
            //反显: 居左5  居中9 居右17
            switch (alignEnum) {
                case LEFT:
                    alignCode = 5;
                    break;
                case RIGHT:
                    alignCode = 17;
                    break;
                case CENTER:
                default:
                    alignCode = 9;
                    break;
            }
        }
        txData[pos++] = (byte) alignCode;

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, pos));
        if (ret != 0) {
            LogUtils.debug("inputAmount err {}", ret);
            return "";
        }

        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, (timeout * 1000));
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        String result = "";
        // The whole reply, status byte included, is returned as hex, and callers must interpret
        // its layout. The wait was timeout * 1000 milliseconds, for example 30000 for 30 seconds.
        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(response));
            result = ByteUtils.byteArray2HexString(response);
        } else {
            LogUtils.error("receive data error");
        }
        return result;
    }

    /**
     * asynchronous call: external password keyboard input amount
     *
     * @param line amount displayed row, starting at 1
     * @param xDigit decimal digits
     * @param alignEnum text alignment
     * @param timeout timeout in seconds
     * @param listener  OnExtPinPadInputAmountListener
     * @see com.dorvovan.oaf.apiv3.device.extpinpad.OnExtPinPadInputAmountListener
     */
    @Override
    public void inputAmount(int line, int xDigit, LcdAlignEnum alignEnum, int timeout, OnExtPinPadInputAmountListener listener) {
        // Asynchronous amount entry. Only the listener is checked on the caller's thread; line,
        // digits and timeout are validated inside the task and reported as -2. A send failure
        // reports -4002, a receive result of -3 is passed on as -3, any other receive failure as
        // -1, and success delivers the whole reply as hex.
        final int fline = line;
        final int fxDigit = xDigit;
        final int ftimeout = timeout;
        final OnExtPinPadInputAmountListener onExtPinPadInputAmountListener = listener;
        LogUtils.debug("inputAmount line:{} decimalDigit:{} timeout:{}", fline, fxDigit, ftimeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadInputAmountListener is null");
            return;
        }
        // The work runs on ExecutorFactory's executor, so the listener is called from that worker
        // thread, not from the caller's thread.
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int ret = 0;
                int pos = 0;
                byte[] txData = new byte[128];
                byte[] rxData = new byte[16];

                if (fline < 1 || fxDigit < 0 || ftimeout < 0) {
                    LogUtils.error("Parameter invalid");
                    onExtPinPadInputAmountListener.onInputAmountResult(-2, "");
                    return;
                }
                txData[pos++] = (byte) 0xB2;
                txData[pos++] = (byte) (fline - 1);//line
                txData[pos++] = (byte) fxDigit; //小数位数
                byte[] minAmount = ByteUtils.hexString2ByteArray("000000000000"); // minimum amount, 6 bytes
                byte[] maxAmount = ByteUtils.hexString2ByteArray("999999999999");// maximum amount, 6 bytes
                System.arraycopy(minAmount, 0, txData, pos, minAmount.length);
                pos += minAmount.length;
                System.arraycopy(maxAmount, 0, txData, pos, maxAmount.length);
                pos += maxAmount.length;

                // This overload has no display mode parameter and always uses the positive
                // alignment codes.
                int alignCode;
                //正显: 居左4  居中8 居右16
                switch (alignEnum) {
                    case LEFT:
                        alignCode = 4;
                        break;
                    case RIGHT:
                        alignCode = 16;
                        break;
                    case CENTER:
                    default:
                        alignCode = 8;
                        break;
                }
                txData[pos++] = (byte) alignCode;
                ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, pos));
                if (ret != 0) {
                    LogUtils.error("inputAmount sendData error:{}", ret);
                    onExtPinPadInputAmountListener.onInputAmountResult(-4002, "");
                    return;
                }

                //接收返回
                ret = mPinPadFrame.receiveFrameData(rxData, (ftimeout * 1000));
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
                if (ret > 0) {
                    byte[] response = new byte[ret];
                    System.arraycopy(rxData, 0, response, 0, ret);
                    LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(response));
                    onExtPinPadInputAmountListener.onInputAmountResult(0, ByteUtils.byteArray2HexString(response));
                } else {
                    LogUtils.error("receive data error:{}", ret);
                    if (ret == -3) { // timeout
                        onExtPinPadInputAmountListener.onInputAmountResult(-3, "");
                    } else {
                        onExtPinPadInputAmountListener.onInputAmountResult(-1, "");
                    }
                }
            }
        });

    }

    /**
     * Starts text entry on a worker thread. It returns 0 once the task is queued, or -2 for a null
     * listener; line and timeout are validated inside the task. Results are reported like
     * inputAmount: -4002 for a send failure, -3 for a receive timeout, -1 for other receive
     * failures.
     */
    @Override
    public int inputText(int line, LcdDisplayModeEnum showModeEnum, LcdAlignEnum alignEnum, int timeout,
            OnExtPinPadInputTextListener listener) {
        final int fline = line;
        final int ftimeout = timeout;
        final LcdAlignEnum falignEnum = alignEnum;
        final LcdDisplayModeEnum fshowModeEnum = showModeEnum;
        final OnExtPinPadInputTextListener onExtPinPadInputTextListener = listener;
        LogUtils.debug("inputText line:{} alignEnum:{} timeout:{}", fline, alignEnum, ftimeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadInputTextListener is null");
            return -2;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int ret = 0;
                int pos = 0;
                byte[] txData = new byte[128];
                byte[] rxData = new byte[128];

                if (fline < 1 || ftimeout < 0) {
                    LogUtils.error("Parameter invalid");
                    onExtPinPadInputTextListener.onInputTextResult(-2, "");
                    return;
                }

                txData[pos++] = (byte) 0xB8;
                int line = fline;
                txData[pos++] = (byte) (line - 1);//line
                int alignCode;
                // Only INVERSE selects the inverse codes; POSITIVE and null both use the positive
                // codes.
                if (fshowModeEnum == LcdDisplayModeEnum.INVERSE) {
                    switch (falignEnum) {
                        case LEFT:
                            alignCode = 5;
                            break;
                        case RIGHT:
                            alignCode = 17;
                            break;
                        case CENTER:
                        default:
                            alignCode = 9;
                            break;
                    }
                } else { //positive
                    switch (falignEnum) {
                        case LEFT:
                            alignCode = 4;
                            break;
                        case RIGHT:
                            alignCode = 16;
                            break;
                        case CENTER:
                        default:
                            alignCode = 8;
                            break;
                    }
                }
                txData[pos++] = (byte) alignCode;

                ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, pos));
                if (ret != 0) {
                    LogUtils.error("inputText sendData error:{}", ret);
                    onExtPinPadInputTextListener.onInputTextResult(-4002, "");
                    return;
                }
                //接收返回
                ret = mPinPadFrame.receiveFrameData(rxData, (ftimeout * 1000));
                LogUtils.debug("inputText receiveFrameData ret:{}", ret);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();

                if (ret > 0) {
                    // The first reply byte is skipped and the rest is decoded with the platform
                    // default charset and trimmed. A 5-byte reply gives a string built from its
                    // last 4 bytes, and a one-byte reply gives an empty string.
                    byte[] textBytes = new byte[ret - 1];
                    System.arraycopy(rxData, 1, textBytes, 0, textBytes.length);
                    LogUtils.debug("text:{}", new String(textBytes).trim());
                    onExtPinPadInputTextListener.onInputTextResult(0, new String(textBytes).trim());
                } else {
                    LogUtils.error("receive data error:{}", ret);
                    if (ret == -3) { // timeout
                        onExtPinPadInputTextListener.onInputTextResult(-3, "");
                    } else {
                        onExtPinPadInputTextListener.onInputTextResult(-1, "");
                    }
                }
            }
        });

        return 0;
    }

    /**
     * External password keyboard button callback
     *
     * @param keyCodes Key codes
     * @param timeout Timeout in seconds
     * @return the first byte of the response, or a negative error code
     */
    @Override
    public int extPinPadKeyEcho(byte[] keyCodes, int timeout) {
        // Sends a list of key codes with a one-byte count and waits timeout seconds for a reply.
        // keyCodes must be non-null and hold at most 126 codes to fit the 128-byte buffer. The
        // first reply byte is returned as a signed value; -1 reports a send failure and other
        // negative results are receive errors.
        int ret = 0;
        int pos = 0;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[16];

        txData[pos++] = (byte) 0xB3;//cmd
        txData[pos++] = (byte) keyCodes.length; //datalen
        System.arraycopy(keyCodes, 0, txData, pos, keyCodes.length);
        pos += keyCodes.length;

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, pos));
        if (ret != 0) {
            LogUtils.debug("pinPadKeyCallBack err {}", ret);
            return -1;
        }
        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, (timeout * 1000));
        LogUtils.debug("receive data ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(response));
            return rxData[0];
        } else {
            return ret;
        }
    }

    /**
     * Worker-thread variant of the key echo. A null or empty key list or a negative timeout
     * reports -2, a send failure -4002, a receive timeout -3 and any other receive failure -1,
     * each with key value -1. Success reports 0 together with the first reply byte.
     */
    @Override
    public void extPinPadKeyEcho(byte[] keyCodes, int timeout, OnExtPinPadKeyEchoListener listener) {
        final int ftimeout = timeout;
        final byte[] fkeyCodes = keyCodes;
        final OnExtPinPadKeyEchoListener onExtPinPadKeyEchoListener = listener;
        LogUtils.debug("extPinPadKeyEcho keyCodes:{} timeout:{}", ByteUtils.byteArray2HexString(fkeyCodes), ftimeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadKeyEchoListener is null");
            return;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int ret = 0;
                int pos = 0;
                byte[] txData = new byte[128];
                byte[] rxData = new byte[16];

                if (fkeyCodes == null || fkeyCodes.length == 0 || ftimeout < 0) {
                    onExtPinPadKeyEchoListener.onKeyEchoResult(-2, (byte) -1);
                    return;
                }

                txData[pos++] = (byte) 0xB3;//cmd
                txData[pos++] = (byte) fkeyCodes.length; //datalen
                System.arraycopy(fkeyCodes, 0, txData, pos, fkeyCodes.length);
                pos += fkeyCodes.length;

                ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, pos));
                if (ret != 0) {
                    LogUtils.debug("pinPadKeyCallBack err {}", ret);
                    onExtPinPadKeyEchoListener.onKeyEchoResult(-4002, (byte) -1);
                    return;
                }
                //接收返回
                ret = mPinPadFrame.receiveFrameData(rxData, (ftimeout * 1000));
                LogUtils.debug("receive data ret:{}", ret);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();

                if (ret > 0) {
                    byte[] response = new byte[ret];
                    System.arraycopy(rxData, 0, response, 0, ret);
                    LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(response));
                    onExtPinPadKeyEchoListener.onKeyEchoResult(0, rxData[0]);
                } else {
                    if (ret == -3) {
                        onExtPinPadKeyEchoListener.onKeyEchoResult(-3, (byte) -1);
                    } else {
                        onExtPinPadKeyEchoListener.onKeyEchoResult(-1, (byte) -1);
                    }
                }
            }
        });
    }

    /**
     * Toggle Mode of external PIN pad
     *
     * @param auditModeCtrl true entering audit menu mode, false exiting audit menu mode
     * @return  0 success
     *          -1 error
     */
    @Override
    public int extPinPadChangeMode(boolean auditModeCtrl) {
        // Switches audit menu mode with one argument byte, 3 to enter and 0 to leave. It requires
        // an ACK within 0.5 seconds and treats reply byte 1 equal to 0 as success. Send and ACK
        // failures give -1; receive failures return their own code.
        int ret = 0;
        byte[] txData = new byte[128];
        byte[] rxData = new byte[16];

        txData[0] = (byte) 0xB1;
        txData[1] = (byte) (auditModeCtrl ? 0x03 : 0x00);

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -37, Arrays.copyOf(txData, 2));
        if (ret != 0) {
            LogUtils.debug("extPinPadChangeMode err {}", ret);
            return -1;
        }

        //接收ACK
        if (mPinPadFrame.receiveAckFrame(500) != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        //接收返回
        ret = mPinPadFrame.receiveFrameData(rxData, 3000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = new byte[ret];
            System.arraycopy(rxData, 0, response, 0, ret);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(response));
            // As with the display commands, the status sits in the second reply byte.
            if (rxData[1] == 0) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }

    /**
     * External password keyboard offline PIN input
     *
     * @param pinMinLen Minimum PIN length
     * @param pinMaxLen Maximum PIN length, at most 12
     * @param timeout Timeout setting
     * @param listener OnPinPadInputListener
     * @return  0 call successful, result is delivered in the callback
     *         -2 parameter error
     *         otherwise the send error code
     */
    @Override
    public int inputOfflinePin(int pinMinLen, int pinMaxLen, int timeout, OnPinPadInputListener listener) {

        // Starts offline PIN entry with two frames: first an 8-byte random value, then the entry
        // request with the maximum length and a mode letter. The result arrives through the
        // listener. On a successful entry, both EMV kernels receive the random value and the
        // returned cipher through setEmvOfflineCipher.
        final int fpinMinLen = pinMinLen;
        final int fpinMaxLen = pinMaxLen;
        final int ftimeout = timeout;
        final OnPinPadInputListener onPinPadInputListener = listener;
        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}", fpinMinLen, fpinMaxLen);
        // Only the maximum length (at most 12), the timeout and the listener are checked.
        // pinMinLen only picks the mode letter below and is never range-checked.
        if (fpinMaxLen > 12 || ftimeout < 0 || onPinPadInputListener == null) {
            LogUtils.error("param error");
            return -2;
        }
        byte[] random = new byte[8];// get a random numbers
        SecureRandom r = new SecureRandom();
        // nextInt(255) returns values 0..254, so no random byte is ever 0xFF.
        for (int i = 0; i < 8; i++) {
            random[i] = (byte) r.nextInt(255);
        }
        int ret;
        // Callback rules. A non-zero frame code first sends the pad back to its main screen and
        // then reaches the listener. Status 0 means no PIN (-7003). Status 1 carries the cipher in
        // bytes 1..16 when the reply is longer than 16 bytes and in bytes 1..8 otherwise, so a
        // 17-byte reply gives a 16-byte cipher and a 9-byte reply an 8-byte one. Any other status
        // reports 0 with null data, and a null payload reports -3.
        OnFrameListener onCommPinResultListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.debug("onCommResult retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                if (retCode != 0) {
                    backToMainScreen();
                    onPinPadInputListener.onInputResult(retCode, null);
                } else {
                    if (data != null) {
                        switch (data[0]) {
                            case 0:
                                LogUtils.debug("PinPad_No_Pin_Input");
                                onPinPadInputListener.onInputResult(-7003, null);
                                break;
                            case 1:
                                LogUtils.debug("PinPad_Input OK");
                                LogUtils.debug("data:{}", ByteUtils.byteArray2HexString(data));
                                if (data.length > 16) {
                                    EmvCore.getInstance().setEmvOfflineCipher(random, Arrays.copyOfRange(data, 1, 17));
                                    EmvL2.getInstance().setEmvOfflineCipher(random, Arrays.copyOfRange(data, 1, 17));
                                    onPinPadInputListener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                                } else {
                                    EmvCore.getInstance().setEmvOfflineCipher(random, Arrays.copyOfRange(data, 1, 9));
                                    EmvL2.getInstance().setEmvOfflineCipher(random, Arrays.copyOfRange(data, 1, 9));
                                    onPinPadInputListener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                                }
                                break;
                            default:
                                LogUtils.debug("PinPad_ Other");
                                onPinPadInputListener.onInputResult(0, null);
                                break;
                        }
                    } else {
                        onPinPadInputListener.onInputResult(-3, null);
                    }
                }
            }

        };

        // The random value is sent first, with no listener. If that send fails, its code is
        // returned and the PIN request is never sent.
        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -117, random, null, 1000);
        LogUtils.debug("send data ret:{}", ret);
        if (ret != 0) {
            return ret;
        }

        byte[] byteArray = new byte[2];
        // The maximum length goes in the first byte. The minimum length is never sent; only
        // whether it is 0 ('U') or not ('X') reaches the pad.
        byteArray[0] = (byte) fpinMaxLen;
        if (fpinMinLen == 0) {
            byteArray[1] = 'U';
        } else {
            byteArray[1] = 'X';
        }

        // The PIN request carries the listener, so this call returns only the send result.
        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -23, byteArray, ftimeout, onCommPinResultListener);
        LogUtils.debug("inputOfflinePin ret:{}", ret);

        return ret;
    }

    /**
     * DUKPT Inject key of external password keyboard
     *
     * @param keyIndex Key index
     * @param algType Key algorithm type
     * @param keyType Key type
     * @param dukptType Key index type IPEK,KSN
     * @param keyData Key data, data length depends on key type
     * @param checkData Key verification data
     * @return -2 Parameter error
     *          0 Injection successful
     *         -1 Injection failed
     */
    @Override
    public int dukptInjectKey(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType, DukptKeyTypeEnum dukptType,
            byte[] keyData, byte[] checkData) {
        // Injects a DUKPT IPEK or KSN. The algorithm mode is sent as the enum ordinal and the key
        // type as getValue; the key kind is 1 for IPEK and 2 for anything else, and the slot is
        // split into zones of ten. Key data and check data each go out with a one-byte length.
        // Both must be non-null and fit the 128-byte buffer after the 7-byte header and the two
        // length bytes, so together at most 119 bytes.
        LogUtils.debug("dukptInjectKey keyIndex:{} algType:{} keyType:{} dukptType:{}", keyIndex, algType, keyType, dukptType);
        int ret;
        byte[] tx_data = new byte[128];      //发送数据缓冲区
        byte[] rx_data = new byte[16];           //接收数据缓冲区

        if (algType == null || keyType == null || dukptType == null) {
            return -2;
        }

        tx_data[0] = (byte) 0xA7; //命令
        tx_data[1] = 0x00;  //加密密钥
        tx_data[2] = (byte) algType.ordinal();  //算法模式
        tx_data[3] = (byte) keyType.getValue();  //算法密钥类型

        tx_data[4] = (byte) (dukptType == DukptKeyTypeEnum.IPEK ? 1 : 2);  //KEY TYPE
        // Indexes below 10 go to zone 0 unchanged and the rest to zone 1 minus 10, so 12 becomes
        // zone 1 slot 2. No upper or lower bound is checked here.
        if (keyIndex < 10) {
            tx_data[5] = 0; //低区
            tx_data[6] = (byte) keyIndex;
        } else {
            tx_data[5] = 1; //高区
            tx_data[6] = (byte) (keyIndex - 10);
        }

        int pos = 7;
        tx_data[pos++] = (byte) keyData.length; //密钥数据长度
        System.arraycopy(keyData, 0, tx_data, pos, keyData.length);
        pos += keyData.length;
        tx_data[pos++] = (byte) checkData.length; //密钥校验数据长度
        System.arraycopy(checkData, 0, tx_data, pos, checkData.length);
        pos += checkData.length;

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(tx_data, pos));
        if (ret != 0) {
            LogUtils.debug("dukptInjectKey err: {}", ret);
            return -1;
        }

        // The DUKPT commands allow 10 seconds for the reply, longer than the 3 seconds used for
        // master and work keys.
        ret = mPinPadFrame.receiveFrameData(rx_data, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOf(rx_data, ret);
            LogUtils.debug("注入DUKPT返回:{}", ByteUtils.byteArray2HexString(response));
            if (response[0] == 0) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }

    /**
     * Get DUKPT current KSN
     *
     * @param keyIndex Key index
     * @param algType Key algorithm type
     * @return null Get KSN failed
     *         KSN data Get KSN successful
     */
    @Override
    public byte[] dukptGetKsn(int keyIndex, DukptAlgorithmModeEnum algType) {
        // Reads the current KSN of a DUKPT slot using the same zone split. On status 0, the second
        // reply byte gives the KSN length and the KSN follows from offset 2, so a length of 10
        // copies rx_data[2..11].
        LogUtils.debug("dukptGetKsn keyIndex:{} algType:{} ", keyIndex, algType);
        int ret;
        byte[] tx_data = new byte[128];      //发送数据缓冲区
        byte[] rx_data = new byte[32];           //接收数据缓冲区

        if (algType == null || keyIndex < 0) {
            LogUtils.error("Parameters invalid");
            return null;
        }

        tx_data[0] = (byte) 0xA8; //命令
        tx_data[1] = 0x00;  //加密密钥
        tx_data[2] = (byte) algType.ordinal();  //算法模式
        if (keyIndex < 10) {
            tx_data[3] = 0; //低区
            tx_data[4] = (byte) keyIndex;
        } else {
            tx_data[3] = 1; //高区
            tx_data[4] = (byte) (keyIndex - 10);
        }

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(tx_data, 5));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }

        //接收返回
        ret = mPinPadFrame.receiveFrameData(rx_data, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOf(rx_data, ret);
            LogUtils.debug("dukptGetKsn返回数据:{}", ByteUtils.byteArray2HexString(response));
            if (response[0] == 0) {//ok
                int ksnLen = response[1];
                byte ksn[] = new byte[ksnLen];
                System.arraycopy(rx_data, 2, ksn, 0, ksnLen);
                return ksn;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Increase the count of DUKPT KSN in current key
     *
     * @param keyIndex Key index, 0~19
     * @param algType Key algorithm type
     * @return 0 Operation successful
     *         -1 Operation failed
     *         -2 Parameter error
     */
    @Override
    public int dukptIncreaseKsn(int keyIndex, DukptAlgorithmModeEnum algType) {
        // Advances the KSN counter of a DUKPT slot with a 6-byte request whose last byte is always
        // 1. Status 0 in the first reply byte gives 0, any other status gives -1, and a receive
        // failure returns its own code.
        LogUtils.debug("dukptIncreaseKsn keyIndex:{} algType:{}", keyIndex, algType);
        int ret;
        byte[] tx_data = new byte[128];      //发送数据缓冲区
        byte[] rx_data = new byte[16];           //接收数据缓冲区

        // Only slots 0..19 are accepted, which is ten in each zone after the split below.
        if (algType == null || keyIndex < 0 || keyIndex > 19) {
            return -2;
        }

        tx_data[0] = (byte) 0xA9; //命令
        tx_data[1] = 0x00;  //加密密钥
        tx_data[2] = (byte) algType.ordinal();  //算法模式
        if (keyIndex < 10) {
            tx_data[3] = 0; //低区
            tx_data[4] = (byte) keyIndex;
        } else {
            tx_data[3] = 1; //高区
            tx_data[4] = (byte) (keyIndex - 10);
        }
        tx_data[5] = 1;

        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(tx_data, 6));
        if (ret != 0) {
            LogUtils.debug("dukptIncreaseKsn err {}", ret);
            return -1;
        }

        //接收返回
        ret = mPinPadFrame.receiveFrameData(rx_data, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOf(rx_data, ret);
            LogUtils.debug("dukptIncreaseKsn结果:{}", ByteUtils.byteArray2HexString(response));
            if (response[0] == 0) {//ok
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }

    /**
     * DUKPT call encrypted input dialog
     *
     * @param keyIndex Key index
     * @param algType Key algorithm type
     * @param keyType Key type
     * @param encryptPinFormat PIN block format
     * @param cardNumber Card number
     * @param minLen Minimum PIN length
     * @param maxLen Maximum PIN length
     * @param timeout Timeout in seconds
     * @param listener OnExtPinPadInputPinListener
     * @return 0 call successful, result is delivered in the callback
     *         -2 Parameter error
     */
    @Override
    public int dukptInputPin(final int keyIndex, final DukptAlgorithmModeEnum algType, final DukptAESGenerateKeyTypeEnum keyType,
            final PinAlgorithmModeEnum encryptPinFormat, final String cardNumber, final int minLen, final int maxLen, final int timeout,
            final OnExtPinPadInputPinListener listener) {
        // Validates on the caller's thread, then runs DUKPT PIN entry on a worker and returns 0 at
        // once. The worker clears the port, sends the request, requires an ACK within 3 seconds,
        // and waits timeout seconds for the reply. Status 0 with no further bytes means no PIN
        // (-7003); otherwise byte 1 is the PIN block length and the block follows it. A send or
        // ACK failure or a non-zero status reports -1, a receive timeout -3, and any other receive
        // failure -6.
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{} cardNumber:{}", keyIndex, algType, keyType,
                encryptPinFormat, cardNumber);
        if (algType == null || keyType == null || encryptPinFormat == null || TextUtils.isEmpty(cardNumber) || minLen > maxLen) {
            return -2;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int ret;
                byte[] tx_data = new byte[128];      //发送数据缓冲区

                tx_data[0] = (byte) 0xAA; //命令
                tx_data[1] = 0x00;  //加密密钥
                // The algorithm mode and PIN block format go out as enum ordinals, so the order of
                // those enums is part of the wire format.
                tx_data[2] = (byte) algType.ordinal();  //算法模式
                tx_data[3] = (byte) keyType.getValue();  //算法密钥类型
                tx_data[4] = (byte) encryptPinFormat.ordinal();  //PIN BLOCK

                tx_data[5] = 1; //动态密钥
                if (keyIndex < 10) {
                    tx_data[6] = 0; //低区
                    tx_data[7] = (byte) keyIndex;
                } else {
                    tx_data[6] = 1; //高区
                    tx_data[7] = (byte) (keyIndex - 10);
                }
                tx_data[8] = 0; //保留
                // The card number must consist of single-byte characters such as digits, because
                // its length comes from the string while its bytes come from getBytes.
                tx_data[9] = (byte) cardNumber.length();
                System.arraycopy(cardNumber.getBytes(), 0, tx_data, 10, cardNumber.length());
                int pos = 10 + cardNumber.length();

                tx_data[pos++] = (byte) minLen; //最小长度
                tx_data[pos++] = (byte) maxLen; //最大长度
                // The timeout is also sent to the pad as one byte. The same value times 1000
                // bounds the reply wait below.
                tx_data[pos++] = (byte) timeout; //超时时间

                // Clearing the port before sending discards stale bytes, so the ACK and reply read
                // next belong to this request.
                mCommInterface.commClearBuffer();
                ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(tx_data, pos));
                if (ret != 0) {
                    LogUtils.debug("dukptInputPin err: {}", ret);
                    listener.onInputPinResult(-1, null);
                    return;
                }

                //接收ACK
                if (mPinPadFrame.receiveAckFrame(3000) != 0) {
                    listener.onInputPinResult(-1, null);
                    return;
                }

                byte[] rx_data = new byte[32];      //接收数据缓冲区
                //接收返回
                ret = mPinPadFrame.receiveFrameData(rx_data, (timeout * 1000));
                LogUtils.debug("receiveFrameData ret:{}", ret);
                if (ret > 0) {
                    byte[] response = Arrays.copyOf(rx_data, ret);
                    LogUtils.debug("dukptInputPin 返回数据:{}", ByteUtils.byteArray2HexString(response));
                    if (response[0] == 0) {//ok
                        if (response.length == 1) {
                            listener.onInputPinResult(-7003, null);
                        } else {
                            // Example: a reply of 00 08 followed by 8 bytes gives an 8-byte PIN
                            // block. The length byte is read as a signed value.
                            int pinBlockLen = response[1];
                            byte[] pinBlock = new byte[pinBlockLen];
                            System.arraycopy(response, 2, pinBlock, 0, pinBlockLen);
                            listener.onInputPinResult(0, pinBlock);
                        }
                    } else {
                        listener.onInputPinResult(-1, null);
                    }
                } else if (ret == -3) { //timeout
                    listener.onInputPinResult(-3, null);
                } else {
                    listener.onInputPinResult(-6, null);
                }

                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
            }
        });
        return 0;
    }

    /**
     * DUKPT call encrypted input dialog with a text line
     *
     * @param keyIndex Key index
     * @param algType Key algorithm type, 0~2
     * @param keyType Key type, 0~4
     * @param encryptPinFormat PIN block format
     * @param cardNumber Card number
     * @param minLen Minimum PIN length
     * @param maxLen Maximum PIN length
     * @param timeout Timeout in seconds
     * @param alignEnum Text alignment
     * @param line Text line number
     * @param content Text
     * @param listener OnExtPinPadInputPinListener
     * @return 0 call successful, result is delivered in the callback
     *         -2 Parameter error
     */
    @Override
    public int dukptInputPin(final int keyIndex, final int algType, final int keyType, final int encryptPinFormat, final String cardNumber,
            final int minLen, final int maxLen, final int timeout, final LcdAlignEnum alignEnum,
            final int line, final byte[] content, final OnExtPinPadInputPinListener listener) {
        // Same flow as the enum overload, except that algorithm (0..2), key type (0..4) and PIN
        // format arrive as raw ints, and an alignment, display line and text are appended after
        // the timeout byte. Validation happens before the task is queued, and the worker reports
        // the same -1, -3, -6 and -7003 codes.
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{} cardNumber:{}", keyIndex, algType, keyType,
                encryptPinFormat, cardNumber);
        if (algType < 0 || algType > 2 || keyType < 0 || keyType > 4 || encryptPinFormat < 0 || TextUtils.isEmpty(cardNumber)
                || minLen > maxLen || content == null) {
            return -2;
        }
        LogUtils.debug("dukptInputPin LcdAlignEnum:{} line:{} content:{}", alignEnum, line, new String(content));
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int ret;
                byte[] tx_data = new byte[256];      //发送数据缓冲区

                tx_data[0] = (byte) 0xAD; //命令
                tx_data[1] = 0x00;  //加密密钥
                tx_data[2] = (byte) algType;  //算法模式
                tx_data[3] = (byte) keyType;  //算法密钥类型
                tx_data[4] = (byte) encryptPinFormat;  //PIN BLOCK

                tx_data[5] = 1; //动态密钥
                if (keyIndex < 10) {
                    tx_data[6] = 0; //低区
                    tx_data[7] = (byte) keyIndex;
                } else {
                    tx_data[6] = 1; //高区
                    tx_data[7] = (byte) (keyIndex - 10);
                }
                tx_data[8] = 0; //保留
                tx_data[9] = (byte) cardNumber.length();
                System.arraycopy(cardNumber.getBytes(), 0, tx_data, 10, cardNumber.length());
                int pos = 10 + cardNumber.length();

                tx_data[pos++] = (byte) minLen; //最小长度
                tx_data[pos++] = (byte) maxLen; //最大长度
                tx_data[pos++] = (byte) timeout; //超时时间

                // This command uses its own alignment codes, left 0, centre 1 and right 2, not the
                // 4/8/16 LCD codes. Any other value is sent as right.
                int byteAlignCode;
                switch (alignEnum) {
                    case LEFT:
                        byteAlignCode = 0;
                        break;
                    case CENTER:
                        byteAlignCode = 1;
                        break;
                    case RIGHT:
                    default:
                        byteAlignCode = 2;
                        break;
                }
                tx_data[pos++] = (byte) byteAlignCode; //对齐方式
                // The line is 1-based from the caller, is sent 0-based and is not range-checked.
                tx_data[pos++] = (byte) (line - 1);
                // The text is length-prefixed. The header, card number, the four bytes after it
                // and the text must together fit the 256-byte buffer.
                tx_data[pos++] = (byte) content.length;
                System.arraycopy(content, 0, tx_data, pos, content.length);
                pos += content.length;

                mCommInterface.commClearBuffer();
                ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(tx_data, pos));
                if (ret != 0) {
                    LogUtils.debug("dukptInputPin err: {}", ret);
                    listener.onInputPinResult(-1, null);
                    return;
                }

                //接收ACK
                if (mPinPadFrame.receiveAckFrame(3000) != 0) {
                    listener.onInputPinResult(-1, null);
                    return;
                }

                byte[] rx_data = new byte[32];      //接收数据缓冲区
                //接收返回
                ret = mPinPadFrame.receiveFrameData(rx_data, (timeout * 1000));
                LogUtils.debug("receiveFrameData ret:{}", ret);
                if (ret > 0) {
                    byte[] response = Arrays.copyOf(rx_data, ret);
                    LogUtils.debug("InputPin return data:{}", ByteUtils.byteArray2HexString(response));
                    if (response[0] == 0) {//ok
                        if (response.length == 1) {
                            listener.onInputPinResult(-7003, null);
                        } else {
                            int pinBlockLen = response[1];
                            byte[] pinBlock = new byte[pinBlockLen];
                            System.arraycopy(response, 2, pinBlock, 0, pinBlockLen);
                            listener.onInputPinResult(0, pinBlock);
                        }
                    } else {
                        listener.onInputPinResult(-1, null);
                    }
                } else if (ret == -3) { //timeout
                    listener.onInputPinResult(-3, null);
                } else {
                    listener.onInputPinResult(-6, null);
                }
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
            }
        });
        return 0;
    }

    /**
     * DUKPT calculates MAC
     *
     * @param keyIndex Key index
     * @param algType Key algorithm type
     * @param keyType Key type
     * @param macAlgModeEnum MAC algorithm, such as CBC and X919
     * @param srcData Data to be calculated
     * @return null Operation failed
     *            Byte stream Operation successful
     */
    @Override
    public byte[] dukptCalcMac(final int keyIndex, final DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType,
            MacAlgorithmModeEnum macAlgModeEnum, final byte[] srcData) {
        // Computes a MAC with a DUKPT slot through the ACK-framed group command. The data is
        // zero-padded to a multiple of 8 for DES or 16 for any other algorithm, and the MAC mode
        // maps ECB to 3, CBC to 4 and any other accepted mode to 5. A reply longer than 8 bytes
        // yields the MAC from offset 6 onward. MAC9606 is refused up front.
        LogUtils.debug("dukptCalcMac keyIndex:{} algType:{} keyType:{} macMode:{} ", keyIndex, algType, keyType, macAlgModeEnum);
        int ret;

        if (algType == null || keyType == null || macAlgModeEnum == null || macAlgModeEnum == MacAlgorithmModeEnum.MAC9606 ||
                srcData == null) {
            LogUtils.error("parameters invalid");
            return null;
        }
        byte[] tx_data = new byte[srcData.length + 64];      //发送数据缓冲区
        tx_data[0] = 0x01;  //组ID
        tx_data[1] = 0x11;  //子组ID
        tx_data[2] = 0x10;  //检验字段OP1
        tx_data[3] = 0x31;  //检验字段OP2

        tx_data[4] = 0x00;  //加密密钥
        byte[] desData;
        if (algType == DukptAlgorithmModeEnum.DES) {   //0-DES 1-AES
            tx_data[5] = 0;
            // Example: 20 data bytes become 24 for DES and 32 for AES. The padded length is what
            // the two length bytes report.
            int realLen = ((srcData.length + 7) / 8 * 8);
            desData = new byte[realLen];
        } else {
            tx_data[5] = 1;
            int realLen = ((srcData.length + 15) / 16 * 16);
            desData = new byte[realLen];
        }
        System.arraycopy(srcData, 0, desData, 0, srcData.length);

        tx_data[6] = (byte) keyType.getValue();  //算法密钥类型
        if (keyIndex < 10) {
            tx_data[7] = 0; //低区
            tx_data[8] = (byte) keyIndex;
        } else {
            tx_data[7] = 1; //高区
            tx_data[8] = (byte) (keyIndex - 10);
        }
        switch (macAlgModeEnum) { //MAC计算方式
            case ECB:
                tx_data[9] = 0x03;
                break;
            case CBC:
                tx_data[9] = 0x04;
                break;
            default:
                tx_data[9] = 0x05;
                break;
        }
        if (algType == DukptAlgorithmModeEnum.AES) {
            tx_data[10] = 0x03;
        } else {
            tx_data[10] = 0;
        }

        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) desData.length);
        tx_data[11] = dataLen[0];  //datas数据长度
        tx_data[12] = dataLen[1];
        int dataPos = 13;
        System.arraycopy(desData, 0, tx_data, dataPos, desData.length);
        dataPos += desData.length;

        mCommInterface.commClearBuffer();
        ret = mPinPadFrame.sendFrameData((byte) 21, (byte) -36, Arrays.copyOf(tx_data, dataPos));
        if (ret != 0) {
            LogUtils.debug("dukptCalcMac send error: {}", ret);
            return null;
        }
        //接收ACK
        ret = mPinPadFrame.receiveAckFrame(1000);
        if (ret != 0) {
            LogUtils.error("receive ack error:{}", ret);
            return null;
        }
        byte[] rx_data = new byte[64];
        //接收返回
        ret = mPinPadFrame.receiveFrameData(rx_data, 5000);
        LogUtils.debug("dukptCalcMac receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOf(rx_data, ret);
            LogUtils.debug("dukptCalcMac return data:{}", ByteUtils.byteArray2HexString(response));
            // No status byte is checked. A 14-byte reply, for example, gives an 8-byte MAC from
            // offsets 6..13.
            if (response.length > 8) {
                byte[] mac = Arrays.copyOfRange(response, 6, response.length);
                return mac;
            }
        }
        return null;
    }

    /**
     * DUKPT data encryption
     *
     * @param keyIndex Key index
     * @param algType Key algorithm type
     * @param cipherModeEnum Cipher mode, ECB or CBC
     * @param initVector Initialization vector (TDES 8 bytes, AES 16 bytes)
     * @param srcData Data to be encrypted
     * @return null Operation failed
     *            Byte stream Operation successful
     */
    @Override
    public byte[] dukptEncrypt(final int keyIndex, final DukptAlgorithmModeEnum algType, final ExtPinPadCipherModeEnum cipherModeEnum,
            byte[] initVector,
            final byte[] srcData) {
        // Encrypts data with a DUKPT slot. It pads to 8 or 16 bytes by algorithm, settles the IV,
        // and sends the IV with a one-byte length and the data with a two-byte length. On status 0
        // it returns the number of bytes given by reply bytes 1..2, starting at offset 3, so the
        // result length comes from the reply, not the request.
        LogUtils.debug("dukptEncrypt keyIndex:{} algType:{} cipherModeEnum:{} iv:{} ", keyIndex, algType,
                cipherModeEnum, ByteUtils.byteArray2HexString(initVector));
        int ret;

        if (algType == null || cipherModeEnum == null || srcData == null) {
            LogUtils.error("parameters invalid");
            return null;
        }
        // The request buffer is the unpadded length plus 64. That covers the 8-byte header, up to
        // 15 padding bytes, a 16-byte IV and the two length bytes.
        byte[] tx_data = new byte[srcData.length + 64];      //发送数据缓冲区
        tx_data[0] = (byte) 0xAC;  //命令
        tx_data[1] = 0x00;  //加密密钥

        byte[] dukptData;
        if (algType == DukptAlgorithmModeEnum.DES) {   //0-DES 1-AES
            tx_data[2] = 0;
            int realLen = ((srcData.length + 7) / 8 * 8);
            dukptData = new byte[realLen];
        } else {
            tx_data[2] = 1;
            int realLen = ((srcData.length + 15) / 16 * 16);
            dukptData = new byte[realLen];
        }
        System.arraycopy(srcData, 0, dukptData, 0, srcData.length);

        if (keyIndex < 10) {
            tx_data[3] = 0; //低区
            tx_data[4] = (byte) keyIndex;
        } else {
            tx_data[3] = 1; //高区
            tx_data[4] = (byte) (keyIndex - 10);
        }
        // ECB always sends an 8-byte zero IV, for AES as well. CBC sends the caller's IV as given,
        // without a length check, and only when it is missing or empty uses a zero IV of 8 bytes
        // for DES or 16 otherwise.
        if (cipherModeEnum == ExtPinPadCipherModeEnum.ECB) {
            tx_data[5] = 0x00;  // 算法模式 ECB
            initVector = new byte[8];
        } else {
            tx_data[5] = 0x01;  // 算法模式 CBC
            if (initVector == null || initVector.length == 0) {
                if (algType == DukptAlgorithmModeEnum.DES) {
                    initVector = new byte[8];
                } else {
                    initVector = new byte[16];
                }
            }
        }
        if (algType == DukptAlgorithmModeEnum.AES) {
            tx_data[6] = 0x05;
        } else {
            tx_data[6] = 0;
        }

        tx_data[7] = (byte) initVector.length; //初始化变量长度
        System.arraycopy(initVector, 0, tx_data, 8, initVector.length);
        int pos = 8 + initVector.length;
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) dukptData.length);
        tx_data[pos] = dataLen[0];  //datas数据长度
        pos++;
        tx_data[pos] = dataLen[1]; //datas数据长度
        pos++;

        System.arraycopy(dukptData, 0, tx_data, pos, dukptData.length);
        pos += dukptData.length;

        mCommInterface.commClearBuffer();
        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) -35, Arrays.copyOf(tx_data, pos));
        if (ret != 0) {
            LogUtils.debug("dukptEncrypt send error: {}", ret);
            return null;
        }

        // The receive buffer allows the padded data plus 64 bytes for the reply's status and
        // length bytes.
        byte[] rx_data = new byte[dukptData.length + 64];
        //接收返回
        ret = mPinPadFrame.receiveFrameData(rx_data, 10000);
        LogUtils.debug("dukptEncrypt receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOf(rx_data, ret);
            LogUtils.debug("dukptEncrypt return data:{}", ByteUtils.byteArray2HexString(response));
            if (response[0] == 0) {//success
                // byte2int combines the two reply length bytes into the number of result bytes
                // copied from offset 3.
                int dataLength = ByteUtils.byte2int(response[1], response[2]);
                byte[] data = new byte[dataLength];
                System.arraycopy(response, 3, data, 0, data.length);
                return data;
            }
        }
        return null;
    }

    /**
     * Inject KBPK
     *
     * @param kekAlgType Key algorithm type (supports DES/AES)
     * @param tr31Type KBPK type
     * @param decKeyIndex Key index
     * @param tr31KeyBlock KBPK key data
     * @param kcv Buffer receiving the returned check value
     * @return 0 Injection successful, -2 Parameter error, otherwise injection failed
     */
    @Override
    public int injectKBPK(ExtPinPadKeyAlgTypeEnum kekAlgType, KBPKTypeEnum tr31Type,
            int decKeyIndex, byte[] tr31KeyBlock, byte[] kcv) {

        // Injects a KBPK as a TLV payload through customizedSecurityFunc, in group 0x24, sub-group
        // 1. Tags 1 to 3 carry a key type code, a fixed value 4 and the index, each with a 2-byte
        // length of 1, and tag 4 carries the key block. The status is the first four reply bytes.
        // On status 0, a check value under tag 5 in the TLV after offset 8 is copied into kcv when
        // kcv is large enough. An exception is logged and the current ret is returned, which is -1
        // if no status had been read yet.
        LogUtils.debug("tr31LoadKBPK algTypeEnum:{} kbpkTypeEnum:{} keyIndex:{}", kekAlgType, tr31Type, decKeyIndex);

        int ret = -1;
        try {
            if (kekAlgType  == null || tr31KeyBlock == null || decKeyIndex < 0) {
                LogUtils.error("parameters invalid");
                ret = -2;
                return ret;
            }
            byte[] tlvData = new byte[1024];
            int pos = 0;

            int keyTypeCode;
            // Key type code: DES gives 0 for an 8-byte block and 1 for any other length, AES gives
            // 3, and any other algorithm returns -2 without sending anything.
            switch (kekAlgType) {
                case DES:
                    if (tr31KeyBlock.length == 8) {
                        keyTypeCode = 0;
                    } else {
                        keyTypeCode = 1;
                    }
                    break;
                case AES:
                    keyTypeCode = 3;
                    break;
                default:
                    ret = -2;
                    return ret;
            }
            //data part component of Tag 0x01
            tlvData[pos++] = 1;//tag
            tlvData[pos++] = 0; //dataLen
            tlvData[pos++] = 1;
            tlvData[pos++] = (byte) keyTypeCode; //op1

            //ktype part component of Tag 0x02
            tlvData[pos++] = 2;
            tlvData[pos++] = 0;
            tlvData[pos++] = 1;
            tlvData[pos++] = (byte) 4; //op2
            //index part component of Tag 0x03
            tlvData[pos++] = 3;
            tlvData[pos++] = 0;
            tlvData[pos++] = 1;
            tlvData[pos++] = (byte) decKeyIndex;
            //keyBlock part component of Tag 0x04
            byte[] keyBlockTlvData = packTlvData((byte) 4, tr31KeyBlock);
            System.arraycopy(keyBlockTlvData, 0, tlvData, pos, keyBlockTlvData.length);
            pos += keyBlockTlvData.length;
            //customize package
            int subLen = pos;
            // The envelope is a 4-byte group, a 4-byte sub-group, a 4-byte length and then the
            // TLV. For an 8-byte key block the TLV is 12 + 11 = 23 bytes and the envelope 35
            // bytes.
            byte[] dataLen = ByteUtils.intToBytes2(subLen);
            byte[] customizeData = new byte[subLen + 12];
            //组ID
            customizeData[0] = 0x00;
            customizeData[1] = 0x00;
            customizeData[2] = 0x00;
            customizeData[3] = 0x24;
            //子组ID
            customizeData[4] = 0x0;
            customizeData[5] = 0x0;
            customizeData[6] = 0x0;
            customizeData[7] = 0x01;
            //数据长度
            System.arraycopy(dataLen, 0, customizeData, 8, dataLen.length);
            System.arraycopy(tlvData, 0, customizeData, 12, subLen);

            byte[] inputData = customizedSecurityFunc(customizeData);
            LogUtils.debug("injectKBPK outData:{}", ByteUtils.byteArray2HexString(inputData));
            if (inputData == null || inputData.length < 4) {
                ret = -1;
                return ret;
            }
            // bytesToInt2 reads the status from the first four bytes of the reply that
            // customizedSecurityFunc has already stripped.
            ret = ByteUtils.bytesToInt2(inputData, 0);
            if (ret == 0 && inputData.length >= 8) {
                byte[] outTlvData = Arrays.copyOfRange(inputData, 8, inputData.length);
                Map<Byte, byte[]> outTlvMap = parseTlvData2(outTlvData);
                byte[] outKcv = outTlvMap.get((byte) 5);
                LogUtils.debug("injectKBPK outKcv:{}", ByteUtils.byteArray2HexString(outKcv));
                if (kcv != null && outKcv != null) {
                    if (kcv.length >= outKcv.length) {
                        System.arraycopy(outKcv, 0, kcv, 0, outKcv.length);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("injectKBPK error:{}", e);
        }
        return ret;
    }

    /**
     * Inject key with TR31 KEY BLOCK
     *
     * @param kekIdx Index of the KBPK used to unwrap the key block
     * @param tr31Type Type of the unwrapping key
     * @param mKeyIdx Index of the key to be injected; working keys are mapped from the master key index
     * @param tr31KeyBlock TR31 key block
     * @param ksn KSN, used when injecting a DUKPT key
     * @param checkValue Buffer receiving the returned check value
     * @return   0 Injection successful
     *           -2 Parameter error
     *           otherwise injection failed
     */
    @Override
    public int injectTr31Key(int kekIdx, KBPKTypeEnum tr31Type,
            int mKeyIdx, byte[] tr31KeyBlock, byte[] ksn, byte[] checkValue) {

        // Injects a TR31 key block in two round trips. First queryTr31BlockInfo asks the pad for
        // the block's usage, which decides how the target index is encoded; then a TLV payload
        // with tags 0x10 to 0x17 goes out through customizedSecurityFunc in sub-group 2. On status
        // 0, a check value under tag 0x14 is copied into checkValue when it fits. Failures and
        // exceptions follow the same return rules as injectKBPK.
        LogUtils.debug("injectTr31Key decKeyIndex:{} decKbpkTypeEnum:{} mKeyIdx:{} keyBlock:{} ksnData:{}",
                kekIdx, tr31Type, mKeyIdx, ByteUtils.byteArray2HexString(tr31KeyBlock), ByteUtils.byteArray2HexString(ksn));

        int ret = -1;
        try {
            if (tr31Type == null || tr31KeyBlock == null || kekIdx < 0) {
                LogUtils.error("parameters invalid");
                ret = -2;
                return ret;
            }
            byte[] tlvData = new byte[1024];
            int pos = 0;
            //index part component of Tag 0x10
            byte[] indexData = packTlvData((byte) 0x10, new byte[]{(byte) kekIdx});
            System.arraycopy(indexData, 0, tlvData, pos, indexData.length);
            pos += indexData.length;

            //query key block usage
            byte[] queryData = queryTr31BlockInfo(tr31KeyBlock);
            LogUtils.debug("injectTr31Key queryData:{}", ByteUtils.byteArray2HexString(queryData));
            if (queryData == null || queryData.length == 0) {
                LogUtils.error("queryTr31BlockInfo error");
                ret = -2;
                return ret;
            }
            //usage part componentization
            if (queryData[0] == 1 || queryData[0] == 0x0F) {//dukpt
                // The DUKPT usage codes split mKeyIdx into a zone (0 below 10, 1 otherwise) and a
                // slot, so 13 becomes zone 1 slot 3, carried in tags 0x11 and 0x12.
                int ifDukpt = 0; //0: 低区, 1: 高区
                if (mKeyIdx < 10) {
                    ifDukpt = 0;
                } else {
                    ifDukpt = 1;
                    mKeyIdx -= 10;
                }
                LogUtils.debug("KeyUsage is DUKPT,idx {}", mKeyIdx);
                byte[] usageData = packTlvData((byte) 0x11, new byte[]{(byte) ifDukpt});
                byte[] dukptIndexData = packTlvData((byte) 0x12, new byte[]{(byte) mKeyIdx});
                System.arraycopy(usageData, 0, tlvData, pos, usageData.length);
                pos += usageData.length;
                System.arraycopy(dukptIndexData, 0, tlvData, pos, dukptIndexData.length);
                pos += dukptIndexData.length;
            } else {
                // Other usages send usage code 0 in tag 0x11 and map the target index by usage:
                // data key to mkIdx * 4 + 2, PIN key to mkIdx * 4 + 1, MAC key to mkIdx * 4 for
                // codes 5 to 13, and the raw index for master keys and unlisted codes. For
                // example, index 10 for a PIN key becomes 41.
                if (queryData[0] == 0) {//master key
                    LogUtils.debug("KeyUsage is tmk,idx {}", mKeyIdx);
                } else if (queryData[0] == 3) {//tdk
                    //index exchange
                    mKeyIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.TDKEY, true);
                    LogUtils.debug("KeyUsage is tdk,idx {}", mKeyIdx);
                } else if (queryData[0] == 14) {//tpk
                    //index exchange
                    mKeyIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.PINKEY, true);
                    LogUtils.debug("KeyUsage is tpk,idx {}", mKeyIdx);
                } else if (queryData[0] == 5 || queryData[0] == 6 || queryData[0] == 7 || queryData[0] == 8 || queryData[0] == 9
                        || queryData[0] == 10 || queryData[0] == 11 || queryData[0] == 12 || queryData[0] == 13) {//tak
                    //index exchange
                    mKeyIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);
                    LogUtils.debug("KeyUsage is tak,idx {}", mKeyIdx);
                }
                //Check the available scope of the index
                if (mKeyIdx > 255) {
                    // A mapped index above 255 does not fit the one-byte tag 0x12 value, so a
                    // master index of 64 or more is refused for data, PIN and MAC keys.
                    LogUtils.error("mKeyIdx is too large, realIdx:{}", mKeyIdx);
                    ret = -2;
                    return ret;
                }
                //usage code exchange
                int usage = 0;
                byte[] usageData = packTlvData((byte) 0x11, new byte[]{(byte) usage});
                byte[] dukptIndexData = packTlvData((byte) 0x12, new byte[]{(byte) mKeyIdx});
                System.arraycopy(usageData, 0, tlvData, pos, usageData.length);
                pos += usageData.length;
                System.arraycopy(dukptIndexData, 0, tlvData, pos, dukptIndexData.length);
                pos += dukptIndexData.length;
            }

            //keyBlock part componentization Tag 0x13
            byte[] keyBlockTlvData = packTlvData((byte) 0x13, tr31KeyBlock);
            System.arraycopy(keyBlockTlvData, 0, tlvData, pos, keyBlockTlvData.length);
            pos += keyBlockTlvData.length;
            //ksn part component of Tag 0x15
            byte[] ksnTlvData = packTlvData((byte) 0x15, ksn);
            // A null or empty KSN is still sent, as tag 0x15 with length 0.
            System.arraycopy(ksnTlvData, 0, tlvData, pos, ksnTlvData.length);
            pos += ksnTlvData.length;

            //kbpk type part Tag 0x16
            int type = 0;
            // Tag 0x16 encodes the unwrapping key type: TMK 0, KBPK 1, any other type 2. Tag 0x17
            // that follows is 0 on every call.
            if (tr31Type == KBPKTypeEnum.TMK) { //master key
                type = 0;
            } else if (tr31Type == KBPKTypeEnum.KBPK) { //KBPK key
                type = 1;
            } else { //other types
                type = 2;
            }

            byte[] decKbpkTypeTlvData = packTlvData((byte) 0x16, new byte[]{(byte) type});
            System.arraycopy(decKbpkTypeTlvData, 0, tlvData, pos, decKbpkTypeTlvData.length);
            pos += decKbpkTypeTlvData.length;

            //Tag 0x17
            int needKCV = 0;
            byte[] kcvTlvData = packTlvData((byte) 0x17, new byte[]{(byte) needKCV});
            System.arraycopy(kcvTlvData, 0, tlvData, pos, kcvTlvData.length);
            pos += kcvTlvData.length;

            //customize package
            int subLen = pos;
            byte[] dataLen = ByteUtils.intToBytes2(subLen);
            byte[] customizeData = new byte[subLen + 12];
            //组ID
            customizeData[0] = 0x00;
            customizeData[1] = 0x00;
            customizeData[2] = 0x00;
            customizeData[3] = 0x24;
            //子组ID
            customizeData[4] = 0x0;
            customizeData[5] = 0x0;
            customizeData[6] = 0x0;
            customizeData[7] = 0x02;
            //数据长度
            System.arraycopy(dataLen, 0, customizeData, 8, dataLen.length);
            System.arraycopy(tlvData, 0, customizeData, 12, subLen);

            byte[] inputData = customizedSecurityFunc(customizeData);
            LogUtils.debug("injectTr31Key outData:{}", ByteUtils.byteArray2HexString(inputData));
            if (inputData == null || inputData.length < 4) {
                ret = -1;
                return ret;
            }
            ret = ByteUtils.bytesToInt2(inputData, 0);
            if (ret == 0 && inputData.length >= 8) {
                byte[] outTlvData = Arrays.copyOfRange(inputData, 8, inputData.length);
                Map<Byte, byte[]> outTlvMap = parseTlvData2(outTlvData);
                // The check value tag differs from injectKBPK: 0x14 here against 5 there.
                byte[] outKcv = outTlvMap.get((byte) 20); //TAG=0x14 outKcv
                LogUtils.debug("injectTr31Key outKcv:{}", ByteUtils.byteArray2HexString(outKcv));
                if (checkValue != null && outKcv != null) {
                    if (checkValue.length >= outKcv.length) {
                        System.arraycopy(outKcv, 0, checkValue, 0, outKcv.length);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("injectTr31Key error:{}", e);
        }
        return ret;
    }

    /**
     * Test if TR31 function is supported
     *
     * @return true TR31 is supported, otherwise it is not supported
     */
    @Override
    public boolean isSupportTr31() {
        // Probes TR31 support with an empty sub-group 4 envelope. It returns true only when the
        // unwrapped reply has at least 4 bytes and their status is 0, so a link failure also reads
        // as unsupported.
        LogUtils.debug("isSupportTr31---");
        byte[] customizeData;
        customizeData = new byte[12];
        //组ID
        customizeData[0] = 0x00;
        customizeData[1] = 0x00;
        customizeData[2] = 0x00;
        customizeData[3] = 0x24;
        //子组ID
        customizeData[4] = 0x0;
        customizeData[5] = 0x0;
        customizeData[6] = 0x0;
        customizeData[7] = 0x04;
        //数据长度
        customizeData[8] = 0x0;
        customizeData[9] = 0x0;
        customizeData[10] = 0x0;
        customizeData[11] = 0x0;

        byte[] inputData = customizedSecurityFunc(customizeData);
        LogUtils.debug("customizedSecurityFunc outData:{}", ByteUtils.byteArray2HexString(inputData));
        if (inputData == null || inputData.length < 4) {
            return false;
        }
        int ret = ByteUtils.bytesToInt2(inputData, 0);
        LogUtils.debug("isSupportTr31 ret:{}", ret);
        if (ret == 0) {
            return true;
        }

        return false;
    }

    /**
     * Query TR31 key block info
     * @param tr31KeyBlock TR31 key block
     * @return null on failure, otherwise the data of tag 0x21
     */
    private byte[] queryTr31BlockInfo(byte[] tr31KeyBlock) {
        // Sends the key block as tag 0x20 in a sub-group 3 envelope and returns the value of tag
        // 0x21 from the reply TLV; injectTr31Key branches on the first byte of that value. Returns
        // null on a short reply, a non-zero status, a zero output length at offset 4, a missing
        // tag or an exception.
        LogUtils.debug("queryTr31BlockInfo---");
        byte[] data = null;
        try {
            byte[] customizeData = new byte[1024];
            int pos = 0;

            //组ID
            customizeData[pos++] = 0x00;
            customizeData[pos++] = 0x00;
            customizeData[pos++] = 0x00;
            customizeData[pos++] = 0x24;
            //子组ID
            customizeData[pos++] = 0x0;
            customizeData[pos++] = 0x0;
            customizeData[pos++] = 0x0;
            customizeData[pos++] = 0x03;
            //key block TLV, tag 0x20
            byte[] dataLenTlvData = packTlvData((byte) 0x20, tr31KeyBlock);
            //数据长度
            int dataLen = dataLenTlvData.length;
            byte[] dataLenBytes = ByteUtils.intToBytes2(dataLen);
            System.arraycopy(dataLenBytes, 0, customizeData, pos, dataLenBytes.length);
            pos += dataLenBytes.length;

            System.arraycopy(dataLenTlvData, 0, customizeData, pos, dataLen);
            pos += dataLen;

            // Only the filled part of the 1024-byte scratch buffer is sent. After the 12 envelope
            // bytes and the 3-byte TLV header, a key block may be at most 1009 bytes; anything
            // larger throws inside the try and yields null.
            byte[] inputData = customizedSecurityFunc(Arrays.copyOf(customizeData, pos));
            if (inputData == null || inputData.length < 4) {
                return data;
            }
            int ret = ByteUtils.bytesToInt2(inputData, 0);
            LogUtils.debug("queryTr31BlockInfo ret:{}", ret);
            if (ret == 0 && inputData.length >= 8) {
                // outLen is the 4-byte length after the status. Zero means there is no TLV to
                // parse.
                int outLen = ByteUtils.bytesToInt2(inputData, 4);
                LogUtils.debug("queryTr31BlockInfo out len:{}", outLen);
                if (outLen > 0) {
                    byte[] outTlvData = Arrays.copyOfRange(inputData, 8, inputData.length);
                    Map<Byte, byte[]> outTlvMap = parseTlvData2(outTlvData);
                    data = outTlvMap.get((byte) 33); // tag=0x21
                    return data;
                }
            }
        } catch (Exception e) {
            LogUtils.error("queryTr31BlockInfo error:{}", e);
        }
        return data;
    }


    /**
     * Vendor custom security function
     */
    public byte[] customizedSecurityFunc(byte[] data) {
        // Carries an envelope inside the group command. A fixed 4-byte prefix is placed before
        // data, the port is cleared, the frame is sent, and the method waits 1 second for an ACK
        // and 5 seconds for the reply. The first four reply bytes are dropped, so callers see the
        // 4-byte status, then a 4-byte length, then TLV data.
        LogUtils.debug("customizedSecurityFunc----");
        if (data == null) {
            LogUtils.error("parameters invalid");
            return null;
        }
        byte[] tx_data = new byte[data.length + 64];      //send data buffer
        tx_data[0] = 0x01;  //group ID 0x01
        tx_data[1] = 0x11;  //sub group ID 0x11
        tx_data[2] = 0x10;  //check field OP1=0x10
        tx_data[3] = 0x33;  //check field OP2=0x33

        System.arraycopy(data, 0, tx_data, 4, data.length);
        int pos = 4 + data.length;

        byte[] rx_data = new byte[2048];      //receive data buffer
        mCommInterface.commClearBuffer();
        int ret = mPinPadFrame.sendFrameData((byte) 21, (byte) -36, Arrays.copyOf(tx_data, pos));
        if (ret != 0) {
            LogUtils.debug("customizedSecurityFunc send error: {}", ret);
            return null;
        }
        //接收ACK
        ret = mPinPadFrame.receiveAckFrame(1000);
        if (ret != 0) {
            LogUtils.error("receive ack error:{}", ret);
            return null;
        }
        //接收返回
        ret = mPinPadFrame.receiveFrameData(rx_data, 5000);
        LogUtils.debug("customizedSecurityFunc receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (ret > 0) {
            byte[] response = Arrays.copyOfRange(rx_data, 4, ret);
            LogUtils.debug("customizedSecurityFunc return data:{}", ByteUtils.byteArray2HexString(response));
            return response;
        }
        return null;
    }

    /**
     * Pack a TLV item with a 2-byte big-endian length
     */
    private byte[] packTlvData(byte tag, byte[] data) {
        // Builds tag, two length bytes and value. Null or empty data yields the three bytes tag 00
        // 00, and tag 0x10 with value {5} yields 10 00 01 05. The length goes through a short, so
        // values longer than 32767 bytes are out of range.
        LogUtils.debug("packTlvData----");
        if (data == null || data.length == 0) {
            byte[] tlvData = new byte[3];
            tlvData[0] = tag;
            tlvData[1] = 0;
            tlvData[2] = 0;
            return tlvData;
        }
        int len = data.length;
        byte[] lenData = ByteUtils.short2ByteArrayHigh((short) len);
        byte[] tlvData = new byte[len + 3];
        tlvData[0] = tag;
        tlvData[1] = lenData[0];
        tlvData[2] = lenData[1];
        System.arraycopy(data, 0, tlvData, 3, len);
        return tlvData;
    }

    /**
     * Parse TLV data with a 1-byte length into string values
     */
    public static Map<Byte, String> parseTlvData(byte[] srcData) {
        // Parses items made of a one-byte tag, a one-byte length and a value into strings decoded
        // with the default charset. A state machine reads a tag, then a length, then that many
        // value bytes, and stores an item only when it is complete, so a truncated last item is
        // dropped and a repeated tag keeps its last value. Input longer than 2048 bytes makes put
        // throw BufferOverflowException.
        ByteBuffer rxBuf = ByteBuffer.allocate(2048);
        rxBuf.put(srcData);

        Map<Byte, String> tlvMap = new HashMap<>();
        int rxLen = 0;
        int index = 0;
        byte[] rxData = null;
        byte key = 0;
        int type = 0;

        ((Buffer) rxBuf).flip();

        // flip, called above through the Buffer cast so that it binds to Buffer.flip and also runs
        // on Java 8, limits reading to the bytes that were just put.
        while (rxBuf.hasRemaining()) {
            byte rxByte = rxBuf.get();
            switch (type) {
                case 0:
                    key = rxByte;
                    type = 1;
                    index = 0;

                    break;
                case 1:
                    // rxLen is reset to 0 after every item, so the shift does nothing here and the
                    // length is a single byte in the range 0..255.
                    rxLen = (rxLen << 8) | (rxByte & 0xff);
                    LogUtils.debug("rxLen = {}", rxLen);
                    type = 2;
                    rxData = new byte[rxLen];
                    index = 0;
                    break;
                case 2:
                    if (rxData == null) {
                        LogUtils.debug("value is null");
                        return tlvMap;
                    } else {
                        rxData[index] = rxByte;
                    }
                    index++;
                    if (index >= rxLen) {
                        tlvMap.put(key, new String(rxData));
                        type = 0;
                        rxLen = 0;
                        index = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        return tlvMap;
    }

    /**
     * Parse TLV data with a 2-byte length into byte values
     */
    public static Map<Byte, byte[]> parseTlvData2(byte[] srcData) {
        // Same state machine, but with a two-byte length read high byte first, and the values kept
        // as raw arrays. For example, 05 00 04 followed by four bytes maps tag 5 to those four
        // bytes. The same 2048-byte input limit applies.
        ByteBuffer rxBuf = ByteBuffer.allocate(2048);
        rxBuf.put(srcData);
        Map<Byte, byte[]> tlvMap = new HashMap<>();
        int rxLen = 0;
        int index = 0;
        byte[] rxData = null;
        byte key = 0;
        int type = 0;

        ((Buffer) rxBuf).flip();
        while (rxBuf.hasRemaining()) {
            byte rxByte = rxBuf.get();
            switch (type) {
                case 0:
                    key = rxByte;
                    type = 1;
                    index = 0;
                    break;
                case 1:
                    rxLen = (rxLen << 8) | (rxByte & 0xff);
                    LogUtils.debug("rxLen = {}", rxLen);
                    // index counts the two length bytes before the state switches to reading the
                    // value.
                    index++;
                    if (index >= 2) {
                        type = 2;
                        rxData = new byte[rxLen];
                        index = 0;
                    }
                    break;
                case 2:
                    if (rxData == null) {
                        LogUtils.debug("value is null");
                        return tlvMap;
                    } else {
                        rxData[index] = rxByte;
                    }
                    index++;
                    if (index >= rxLen) {
                        tlvMap.put(key, rxData);
                        type = 0;
                        rxLen = 0;
                        index = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        return tlvMap;
    }


    /**
     * Each master index owns four consecutive working key slots: MAC at mkIdx * 4, PIN at +1, data
     * at +2 and encryption at +3, so master 5 gives 20, 21, 22 and 23. Any other type, null
     * included, returns -2; callers that check for a negative result treat it as a parameter
     * error. The result is not bounded here, so each caller applies its own range check.
     */
    private int getWorkIdxByMasterIdx(int mkIdx, WorkKeyTypeEnum workKeyEnum, boolean overNewVersion) {
        int realIdx;
        if (workKeyEnum == WorkKeyTypeEnum.PINKEY) {
            realIdx = mkIdx * 4 + 1;
            LogUtils.debug("Tmk {}, wKey is tpk,idx {}", mkIdx, realIdx);
        } else if (workKeyEnum == WorkKeyTypeEnum.MACKEY) {
            realIdx = mkIdx * 4;
            LogUtils.debug("Tmk {}, wKey is tak,idx {}", mkIdx, realIdx);
        } else if (workKeyEnum == WorkKeyTypeEnum.TDKEY) {
            realIdx = mkIdx * 4 + 2;
            LogUtils.debug("Tmk {}, wKey is tdk,idx {}", mkIdx, realIdx);
        } else if (workKeyEnum == WorkKeyTypeEnum.ENCRYPTIONKEY) {
            realIdx = mkIdx * 4 + 3;
            LogUtils.debug("Tmk {}, wKey is enk,idx {}", mkIdx, realIdx);
        } else {
            LogUtils.debug("Not support update {}", workKeyEnum);
            return -2;
        }
        return realIdx;
    }

    /**
     * Validates the key length against the algorithm and returns the code the key commands send:
     * DES 8/16/24 bytes give 0/1/2, SM4 16 bytes gives 3, AES 16/24 bytes give 4/5. Every mismatch
     * returns -2, which callers pass back as a parameter error. A null algorithm would throw from
     * the switch, so callers check for null first.
     */
    private int getAlgType(ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, int keyLen) {
        int algType;
        switch (keyAlgTypeEnum) {
            case DES:
                if (keyLen == DES_LEN) {
                    algType = 0;
                } else if (keyLen == TDES_LEN) {
                    algType = 1;
                } else if (keyLen == TRIPLE_DES_LEN) {
                    algType = 2;
                } else {
                    LogUtils.debug("DES key len must be 8/16/24 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            case SM4:
                if (keyLen == 16) {
                    algType = 3;
                } else {
                    LogUtils.debug("SM4 key len must be 16 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            case AES:
                if (keyLen == 16) {
                    algType = 4;
                } else if (keyLen == 24) {
                    algType = 5;
                } else {
                    LogUtils.debug("AES key len must be 16/24 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            default:
                LogUtils.debug("Key type error");
                return -2;
        }
        return algType;
    }
}
