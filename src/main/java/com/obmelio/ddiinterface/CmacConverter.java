/*
 * Builds big-endian request frames for AES operations on internally stored keys, hands them to a
 * transport method, and reads the reply as a 4-byte status, a 4-byte length and then the data.
 * sdkDdiInnerkeyAesDecrypt routes by algorithm type and length either to ddiInnerkeyAesDecrypt or
 * down the Ex chain. The Ex chain fixes the usage word at 0x80000000 and calls
 * ddiInnerkeyCalcAes256, which checks the arguments and chooses between a key-load frame (mode 0)
 * and a calculation frame (mode 1). Results come back through caller-supplied arrays, and the int
 * return carries the status code. Each call allocates its own buffers and every field is a static
 * constant, so calls share no state.
 */
package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.struct.KeyCipherInfo;

/**
 * CMAC转换类 封装内部密钥AES解密与工作密钥更新的报文组装和发送
 */
public class CmacConverter {

    /** 工作模式：ECB模式（无初始化向量）*/
    private static final int ECB_MODE = 0; // 0,no iv

    /** 工作模式：CBC模式（需要初始化向量）*/
    private static final int CBC_MODE = 1; // 1,need iv

    /** 内部密钥加密操作标识 */
    private static final int INNERKEY_DES_ENCRYPT = 0x7105;

    /** 内部密钥更新操作标识 */
    private static final int INNERKEY_UPDATE_WK = 0x7103;

    /** 缓冲区最大长度 */
    private static final int BUF_MAX_LEN = 4096;

	/**
	 * Gates only the over-length log in the key-load path; the other log calls run
	 * unconditionally.
	 */
	private static final boolean DEBUG = true;

    /** 算法类型 */
    private static final int DES_ALGTYPE = 0x4;
    private static final int DUKPT_ALGTYPE = 0x0;

    /** 定义错误码 */
    private static final int DDI_ERR = (-1);
    private static final int DDI_ETIMEOUT = (-2);
    private static final int DDI_EBUSY = (-3);
    private static final int DDI_ENODEV = (-4);
    private static final int DDI_EACCES = (-5);
    private static final int DDI_EINVAL = (-6);
    private static final int DDI_EIO = (-7);
    private static final int DDI_EDATA = (-8);
    private static final int DDI_EPROTOCOL = (-9);
    private static final int DDI_ETRANSPORT = (-10);
    private static final int DDI_NULL_POINT_ERROR = (-11);
    private static final int DDI_ENTRY_ARRARY_LENGHT_ERROR = (-12);
    private static final int DDI_GET_DATA_LENGHT_ERROR = (-13);
    private static final int DDI_K21_DEVICE_NOT_OPEN = (-14);
    private static final int SEM_ERR = (-15);
    private static final int DDI_NULL_SERVICE_ERROR = (-16);

    private static final int DDI_K21INBOOTERR = (-19);
    private static final int DDI_PRINTER_NO_PERMISSON =(-20);
    private static final int DDI_PRINTER_NO_OPEND =(-21);
    private static final int DDI_NO_PERMISSION =(-22) ;
    private static final int DDI_OK = 0;
    private static final int DDI_PRINT_RETRY = 5;


    // 将var按大端序写入byte_h[num]..byte_h[num+3]
    private int b_htonl( byte[] byte_h, int num, int var)
    {
        // Example: var 0x7105 at num 4 writes 00 00 71 05 into bytes 4..7. The caller must leave
        // four bytes of room and advance its own offset, because the return value is always 0.
        byte_h[0+ num] = (byte)((var >> 24) & 0xff);
        byte_h[1+ num] = (byte)((var >> 16) & 0xff);
        byte_h[2+ num] = (byte)((var >> 8) & 0xff);
        byte_h[3+ num] = (byte)((var) & 0xff);
        return 0;
    }

    // 按大端序把rbuf[num]..rbuf[num+3]转回int
    private int b_ntohl( byte[] rbuf, int num)
    {
        // Each byte is masked with 0xff before shifting so a negative byte doesn't sign-extend;
        // bytes FF FF FF FA decode to -6, which is how negative status codes come back.
        return (((rbuf[num+0]) & 0xff) << 24) | (((rbuf[num+1]) & 0xff) << 16) | (((rbuf[num+2]) & 0xff) << 8) | ((rbuf[num+3]) & 0xff);
    }


    /**
     * 包装SPI PIN PAD计算
     * @param iCmd 命令码
     * @param iFlag 标志位
     * @param sKeyRegion 密钥区域
     * @param iDataLen 数据长度
     * @param cData 输入数据
     * @param cIv 初始化向量
     * @param iRetDataLen 返回数据长度
     * @param cRet 返回数据
     * @return 执行结果
     */
    private int wrapperSpiDdiPinpadCalculate(
            int iCmd, int iFlag, KeyCipherInfo.KeyRegion sKeyRegion,
            int iDataLen, byte[] cData, byte[] cIv, int[] iRetDataLen,
            byte[] cRet)
    {

        // Request layout: five 4-byte header fields (20 bytes), then iDataLen data bytes, then a
        // 16-byte IV.
        byte[] buf = new byte[BUF_MAX_LEN];

        byte[] bufr = new byte[BUF_MAX_LEN];

        int uiLen = 0;

        /*
         *    CMD-->FLAG-->REGIONID-->KEYID-->DATALEN-->DATA-->IV
         */
        b_htonl(buf,uiLen, iCmd);
        uiLen+=4;
        b_htonl(buf,uiLen, iFlag); // encrypt or decrypt
        uiLen+=4;

        // 分别传区和ID
        b_htonl(buf,uiLen, sKeyRegion.regionid);
        uiLen+=4;
        b_htonl(buf,uiLen, sKeyRegion.keyid);
        uiLen+=4;

        b_htonl(buf,uiLen, iDataLen);
        uiLen+=4;
        // Checked before the data is copied; cData must hold at least iDataLen bytes.
        if( (uiLen + iDataLen) >=BUF_MAX_LEN)
            return DDI_ENTRY_ARRARY_LENGHT_ERROR;


        System.arraycopy(cData,0,buf, uiLen, iDataLen);

        uiLen+=iDataLen;

        // A non-null IV must have at least 16 bytes. Null sends 16 zero bytes, so ECB callers can
        // pass null.
        if (cIv != null)
        {
            System.arraycopy(cIv,0,buf, uiLen, 16);
        }
        else
        {
            // 16 0x00
            for( int i = 0; i < 16; i++)
            {

                buf[uiLen+i] = 0;

            }
        }
        uiLen += 16;

        // cmd send
        int typid = INNERKEY_DES_ENCRYPT;

        int iRet =
                spiAndroidProtocolDealService(typid, uiLen, buf, bufr);

        // A transport failure is collapsed to DDI_ERR, whereas a non-zero device status below is
        // returned unchanged.
        if (iRet != DDI_OK) {
            logE("wrapperSpiDdiPinpadCalculate: transfer error, ret=" + iRet);
            iRet = DDI_ERR;
            return iRet;
        }
        // check data status
        int res = b_ntohl(bufr, 0);

        if (res != DDI_OK) {
            logE("wrapperSpiDdiPinpadCalculate: return not 0, error");
            return res;
        }
        // get data length
        iRetDataLen[0] = b_ntohl(bufr, 4);

        if(iRetDataLen[0] > BUF_MAX_LEN)
        {
            logE("wrapperSpiDdiPinpadCalculate: length error");
            return DDI_ENTRY_ARRARY_LENGHT_ERROR;
        }
        System.arraycopy(bufr, 8, cRet, 0, iRetDataLen[0]);

        return res;
    }


    // 新密钥的布置方式，需要按照规定的长度发过去
    private int wrapperSpiDdiPinpadUpdateKeyCipherAes256(
            int iCmd, int iFlag, KeyCipherInfo keyinfo, byte[] cInitVol,
            int iDatalen,byte[] sEntryData) {

        // get new buf
        byte[] buf = new byte[BUF_MAX_LEN];
        byte[]  bufRet = new byte[BUF_MAX_LEN];

        int uiLen = 0;


        // Frame: cmd, flag, source region and key, destination region and key (24 bytes), four
        // attribute bytes and keylen (32), 32 key bytes (64), 16-byte IV (80), data length (84),
        // then the entry data.
        b_htonl(buf,uiLen, iCmd);
        uiLen+=4;
        b_htonl(buf,uiLen, iFlag); // encrypt or decrypt
        uiLen+=4;

        b_htonl(buf,uiLen, keyinfo.src.regionid);
        uiLen+=4;
        b_htonl(buf,uiLen, keyinfo.src.keyid);
        uiLen+=4;
        b_htonl(buf,uiLen, keyinfo.dest.regionid);
        uiLen+=4;
        b_htonl(buf,uiLen, keyinfo.dest.keyid);
        uiLen+=4;


        buf[uiLen++] = keyinfo.keyattr.keyarch;
        buf[uiLen++] = keyinfo.keyattr.algid;
        buf[uiLen++] = keyinfo.keyattr.purpose;
        buf[uiLen++] = keyinfo.keyattr.reserved;
        b_htonl(buf,uiLen, keyinfo.keyattr.keylen);
        uiLen+=4;

        // 固定32字节的密钥数据
        System.arraycopy(keyinfo.keyattr.keydata,0,buf, uiLen, 32);
        // The offset advances a fixed 32 whatever keylen says, so keydata must hold at least 32
        // bytes.
        uiLen += 32;

        if (cInitVol != null)
        {
            System.arraycopy(cInitVol,0,buf, uiLen, 16);
        }
        else
        {
            // 16 0x00
            for( int i = 0; i < 16; i++)
            {

                buf[uiLen+i] = 0;

            }
        }

        uiLen += 16;

        // The length word is written even when it is zero, so a frame with no entry data is 84
        // bytes.
        b_htonl(buf,uiLen, iDatalen);
        uiLen+=4;
        if(iDatalen  > 0) {
            System.arraycopy(sEntryData, 0, buf, uiLen, iDatalen);
            uiLen += iDatalen;
        }

        // cmd send
        int typid = DDI_OK;
        if(uiLen > BUF_MAX_LEN)
        {
            if (DEBUG) logE("wrapperSpiDdiPinpadUpdateKeyCipherAes256: entry data length beyond 2048byte, error");
            return DDI_ENTRY_ARRARY_LENGHT_ERROR;
        }
        typid = INNERKEY_UPDATE_WK;

        int iRet =
                ddiGeneralInterface(typid, uiLen, buf, bufRet);

        // Unlike the calculation path, a transport error is returned as-is rather than mapped to
        // DDI_ERR.
        if(iRet != DDI_OK)
        {
            logE("wrapperSpiDdiPinpadUpdateKeyCipherAes256: transfer error ret: "+iRet);
            return iRet;
        }

        // check data status
        int res = b_ntohl(bufRet, 0);

        if(res != DDI_OK)
        {
            logE("wrapperSpiDdiPinpadUpdateKeyCipherAes256: k21 return not 0, error ret="+res);
            return res;
        }

        // get data length
        // start to catch data received
        int readdatalen = 0;
        readdatalen = b_ntohl(bufRet, 4);

        logD( "read_date_len: "+readdatalen);

        // sEntryData is both input and output. The reply overwrites it, capped at the caller's
        // iDatalen: with iDatalen 16, a reply length of 24 copies 16 bytes, while a reply length
        // of 8 copies 8 and leaves the rest unchanged.
        if(iDatalen > 0) {
            if(readdatalen > iDatalen) {
                System.arraycopy(bufRet, 8, sEntryData, 0, iDatalen);
            }
            else {
                System.arraycopy(bufRet, 8, sEntryData, 0, readdatalen);
            }
        }
        logD( "return app ret: "+res);

        return res;
    }


    /**
     * Checks the mode arguments and builds a usage word from the low byte of iWkUsage plus flag
     * bits. It then either loads a key (iMode 0 with the top bit of iWkUsage set) or runs a
     * calculation. Example: iWkUsage 0x80000000 with CBC and iMode 1 gives 0x40000000 | 0x80000000
     * | 0x200 = 0xC0000200.
     */
    private int ddiInnerkeyCalcAes256(
            int iWkUsage, int iMode, int iSrcKeyID, int iDestWkID, int algType,
            int iAlgMode, byte[] cInitVec, int iDataLen, byte[] sKekData,
            int[] iRetDataLen, byte[] cRet) {

        KeyCipherInfo.KeyRegion sKeyRegion = new KeyCipherInfo.KeyRegion();
        KeyCipherInfo inputInfo = new KeyCipherInfo();

        int calcType = 0;

        int iRet = DDI_OK;

        // 只取低8位作为密钥用途，工作模式和最高位标志另行叠加
        int iUsage = iWkUsage & 0xFF;

        switch( iAlgMode )
        {
            case  ECB_MODE: // ecb
                break;
            case  CBC_MODE: // cbc
                iUsage |= (0x40000000);
                if (cInitVec == null) {
                    return DDI_EINVAL;
                }
                break;
            default:
                return DDI_EINVAL;
        }

        if ((iMode != 0) && (iMode != 1)) {
            return DDI_EINVAL;
        }
        if (sKekData == null) {
            return DDI_EINVAL;
        }

        // 保留最高位标志
        if ((iWkUsage & 0x80000000) == 0x80000000) {
            iUsage |= 0x80000000;
        }



        // Key-load branch: iDataLen becomes keylen and at most 32 bytes are copied into keydata.
        // Both region ids are fixed at 0 and no entry data is sent, so iRetDataLen and cRet are
        // left untouched.
        if ((iMode == 0) && (iWkUsage & 0x80000000) == 0x80000000) {
            if (iDataLen > 32) {
                return DDI_EINVAL;
            }

            inputInfo.src.regionid = 0;
            inputInfo.src.keyid = iSrcKeyID;
            inputInfo.dest.regionid = 0;
            inputInfo.dest.keyid = iDestWkID;
            inputInfo.keyattr.algid = (byte) algType;
            inputInfo.keyattr.keyarch = (byte) 0x00;
            inputInfo.keyattr.purpose = (byte) 0x00;
            inputInfo.keyattr.reserved = (byte) 0x00;
            inputInfo.keyattr.keylen = iDataLen;

            calcType = 0x00;
            System.arraycopy(sKekData, 0, inputInfo.keyattr.keydata, 0, iDataLen);

            iRet = wrapperSpiDdiPinpadUpdateKeyCipherAes256(calcType, iUsage,
                    inputInfo, cInitVec, 0, null);
        } else {
            // Only the calculation branch writes the output arrays, so only it requires them.
            if ((cRet == null) || (iRetDataLen == null)) {
                return DDI_EINVAL;
            }

            // Mode 1 adds 0x200 to the usage word. Only iSrcKeyID goes into the frame; iDestWkID
            // is not sent on this branch.
            if (iMode != 0) {
                iUsage |= (0x000200);
            }

            sKeyRegion.regionid = 0;
            sKeyRegion.keyid = iSrcKeyID;

            // AES
            calcType = 0x00;

            iRet = wrapperSpiDdiPinpadCalculate(calcType, iUsage, sKeyRegion,
                    iDataLen, sKekData, cInitVec, iRetDataLen, cRet);
        }

        return iRet;
    }


    /**
     * Rejects null data or output, then calls ddiInnerkeyCalcAes256 with the usage word fixed at
     * 0x80000000, so iMode 0 takes the key-load branch and iMode 1 the calculation branch. The
     * arguments change position: this method's iDestWkID becomes the source key id and its
     * iWkUsage becomes the destination key id. The result length stays in a local array and is not
     * reported.
     */
    private int wrapperDdiInnerkeyAesDecryptEx(
            int iMode, int iDestWkID, int iWkUsage, int algType, byte iAlgMode,
            byte[] cInitVec, byte[] cData, int iDataLen, byte[] cRet)
    {
        int[] iRetDataLen = new int[1];
        int ret = 0;

        if(cRet == null || cData == null)
        {
            logE("wrapperDdiInnerkeyAesDecryptEx: point is null , return direct ");
            return DDI_NULL_POINT_ERROR;
        }

        ret  =  ddiInnerkeyCalcAes256(0x80000000, iMode,
                iDestWkID, iWkUsage,  algType, iAlgMode, cInitVec,
                iDataLen, cData, iRetDataLen, cRet);

        return ret;
    }

    /**
     * Passes every argument through unchanged to the wrapper.
     */
    private int ddiInnerkeyAesDecryptEx(
            int iMode, int iDestWkID, int iWkUsage, int algType, byte iAlgMode,
            byte[] cInitVec, byte[] cData, int iDataLen, byte[] cRet)
    {

        int  iRet = 0;

        iRet = wrapperDdiInnerkeyAesDecryptEx(  iMode,  iDestWkID,  iWkUsage,  algType, iAlgMode,
                cInitVec,cData,  iDataLen, cRet);

        return iRet;
    }

        /**
         * AES解密（sdk调用）
         *
         * @param iMode    模式
         * @param iDestWkID 目标密钥ID
         * @param iWkUsage  密钥用途
         * @param algType   算法类型
         * @param iAlgMode  算法模式
         * @param cInitVec  初始化向量
         * @param sEntryData 加密数据
         * @param iDatalen  数据长度
         * @param vsKey     输出数据
         * @return 执行结果
         */
        public int sdkDdiInnerkeyAesDecrypt(int iMode,
                                            int iDestWkID, int iWkUsage, int algType,
                                            byte iAlgMode, byte[] cInitVec,  byte[] sEntryData, int iDatalen,
                                            byte[] vsKey) {
            int[] iRetDataLen = new int[1];
            int iRet = DDI_EINVAL;

            // Routes to ddiInnerkeyAesDecrypt when algType is 0x4 (the DES_ALGTYPE value) with 16
            // bytes of data, or when algType is 0x05 at any length; everything else goes through
            // the Ex chain. Example: algType 0x4 with 32 bytes takes the Ex chain, where algType
            // matters only on the key-load branch, as the algorithm id byte.
            if (!((algType ==0x4 &&iDatalen ==0x10) ||algType == 0x05) )
            {
                iRet = ddiInnerkeyAesDecryptEx(  iMode,  iDestWkID,  iWkUsage,  algType,
                        iAlgMode,  cInitVec,  sEntryData,
                        iDatalen, vsKey);
            }
            else
            {
                // calcType is fixed at 0 and the length array is local, so the caller sees only
                // the status and vsKey.
                iRet = ddiInnerkeyAesDecrypt(
                        0,  iMode,
                        iDestWkID,  iWkUsage,  iAlgMode,
                        cInitVec,  iDatalen,
                        sEntryData, iRetDataLen,  vsKey);
            }

            return iRet;
        }


    private int ddiGeneralInterface(int typid, int uiLen, byte[] buf, byte[] bufRet) {
        return DDI_OK;
    }

    private int ddiInnerkeyAesDecrypt(int calcType, int iMode, int iDestWkID, int iWkUsage, byte iAlgMode, byte[] cInitVec, int iDatalen, byte[] sEntryData, int[] iRetDataLen, byte[] vsKey) {
        return DDI_OK;
    }


    private int spiAndroidProtocolDealService(int typid, int uiLen, byte[] buf, byte[] bufr) {
        return DDI_OK;
    }

    /**
     * Errors go to standard error; warnings and debug messages go to standard output.
     */
    private void logE(String message) {
        System.err.println("[ERROR] " + message);
    }
    private void logW(String message) {
        System.out.println("[WARN] " + message);
    }
    private void logD(String message) {
        System.out.println("[DEBUG] " + message);
    }

    public static void main(String[] args) {
        CmacConverter converter = new CmacConverter();

        // 示例参数
        KeyCipherInfo.KeyRegion keyRegion = new KeyCipherInfo.KeyRegion();
        keyRegion.regionid = 0;
        keyRegion.keyid = 1;

        // algType 0x4 with 16 bytes of data, so the call below takes the ddiInnerkeyAesDecrypt
        // route.
        byte[] data = new byte[16];
        byte[] iv = new byte[16];
        byte[] result = new byte[16];

        // 调用AES解密示例
        int ret = converter.sdkDdiInnerkeyAesDecrypt(
                0x0,
                1,
                0,
                0x4,
                (byte)0x1,
                iv,
                data,
                16,
                result
        );

        System.out.println("Decrypt result: " + ret);
    }
}
