/*
 * Builds the arguments for the native Ddi SRED cipher calls from one shared, static P2PE
 * configuration, and turns the returned bytes into card-data entities. A caller first stores a
 * configuration with setP2peConfiguration, and can later swap its manual PAN padding. Every
 * processing method returns null while isUseP2PE is false or no configuration is stored. Each
 * processing method derives the same set of values: algorithm and scheme ordinals, key group and
 * slot, algorithm flag, DUKPT request mode, cipher mode and IV. It then calls sredGetCipherData
 * once per card field (or the transArmor native call for customized rules) and sredGetMaskPan for
 * the masked PAN. All state lives in static fields, so every caller in the process sees the same
 * configuration.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEAlgTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECvvMode;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEDukptModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEExpiredDateMode;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEKeySchemeModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEPaddingConfiguration;
import com.obmelio.ddiinterface.Ddi;

/**
 * Has only static members, so it is used without creating an instance.
 */
public class P2PEUtils {

    /**
     * Shared configuration read by every processing method; null means not configured, and those
     * methods then return null. It is public, so a direct assignment skips the debug dump that
     * setP2peConfiguration performs.
     */
    public static P2PEConfiguration p2peConfiguration;

    /**
     * Global switch: when false, isP2PEMode returns false and all three processing methods return
     * null, before any native call is made. isAppInWhitelist does not consult it.
     */
    public static boolean isUseP2PE = true;

    /** cipher data type */
    public static int CipherType_Pan = 0;
    /**
     * These values go as the first argument of Ddi.ddi_security_sred_read_cipher to pick which
     * item it returns. The plain or cipher variant for expiry date and CVV is chosen from the
     * configured modes, and CipherType_Cvv_PlainText also gates logging of the result. They are
     * not final, so reassigning one at run time changes what every later call requests.
     */
    public static int CipherType_Track1 = 0x001;
    public static int CipherType_Track2 = 0x002;
    public static int CipherType_Track3 = 0x003;
    public static int CipherType_ExpiredDate_PlainText = 0x004;
    public static int CipherType_ExpiredDate_CipherText = 0x005;

    public static int CipherType_Cvv_CipherText = 0x006;
    public static int CipherType_Cvv_PlainText = 0x007;


    public static P2PEConfiguration getP2peConfiguration() {
        return p2peConfiguration;
    }

    /**
     * Clears the shared configuration. After this, every processing method returns null until
     * setP2peConfiguration runs again.
     */
    public static void initP2peConfiguration() {
        p2peConfiguration = null;
    }

    /**
     * Replaces the manual-entry PAN padding on the stored configuration object in place. With no
     * configuration stored, the call does nothing and the padding is not kept for later. Both
     * processP2PEGetCardData overloads read this padding for manual entry.
     */
    public static void updatePanPaddingConfiguration(P2PEPaddingConfiguration p2PEPaddingConfiguration) {
        if (p2peConfiguration != null) {
            p2peConfiguration.setManualPanPaddingConfiguration(p2PEPaddingConfiguration);
        }
    }

    /**
     * Stores the configuration first and then dumps its fields and the four MSR padding blocks to
     * the debug log. Because the assignment precedes the logging, an exception while logging is
     * caught and printed but the stored value stays in place. A null argument, for example, fails
     * on the first getter and still leaves null stored.
     */
    public static void setP2peConfiguration(P2PEConfiguration p2peConfiguration) {
        try {
            //init P2PEConfiguration
            P2PEUtils.p2peConfiguration = p2peConfiguration;

            LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
            LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
            LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
            LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
            LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
            LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
            LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
            LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
            LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
            // A null padding block is legal and is only skipped here; sredGetCipherData falls back
            // to its defaults for it.
            if (p2peConfiguration.getMSRTrack1PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack1PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}",p2peConfiguration.getMSRTrack1PaddingConfiguration().getLeftAppendDataLen() );
                LogUtils.debug("getLeftAppendData :{}",ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack1PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}",p2peConfiguration.getMSRTrack1PaddingConfiguration().getRightAppendDataLen() );
                LogUtils.debug("getRightAppendData :{}",ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack1PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}",p2peConfiguration.getMSRTrack1PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}",p2peConfiguration.getMSRTrack1PaddingConfiguration().getEncryptPaddingCharacter());
            }
            if (p2peConfiguration.getMSRTrack2PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack2PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}",p2peConfiguration.getMSRTrack2PaddingConfiguration().getLeftAppendDataLen() );
                LogUtils.debug("getLeftAppendData :{}",ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack2PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}",p2peConfiguration.getMSRTrack2PaddingConfiguration().getRightAppendDataLen() );
                LogUtils.debug("getRightAppendData :{}",ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack2PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}",p2peConfiguration.getMSRTrack2PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}",p2peConfiguration.getMSRTrack2PaddingConfiguration().getEncryptPaddingCharacter());
            }

            if (p2peConfiguration.getMSRTrack3PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack3PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}",p2peConfiguration.getMSRTrack3PaddingConfiguration().getLeftAppendDataLen() );
                LogUtils.debug("getLeftAppendData :{}",ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack3PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}",p2peConfiguration.getMSRTrack3PaddingConfiguration().getRightAppendDataLen() );
                LogUtils.debug("getRightAppendData :{}",ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack3PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}",p2peConfiguration.getMSRTrack3PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}",p2peConfiguration.getMSRTrack3PaddingConfiguration().getEncryptPaddingCharacter());
            }

            if (p2peConfiguration.getMSRPanPaddingConfiguration() != null) {
                LogUtils.debug("===============getPanPaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}",p2peConfiguration.getMSRPanPaddingConfiguration().getLeftAppendDataLen() );
                LogUtils.debug("getLeftAppendData :{}",ByteUtils.byteArray2HexString(p2peConfiguration.getMSRPanPaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}",p2peConfiguration.getMSRPanPaddingConfiguration().getRightAppendDataLen() );
                LogUtils.debug("getRightAppendData :{}",ByteUtils.byteArray2HexString(p2peConfiguration.getMSRPanPaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}",p2peConfiguration.getMSRPanPaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}",p2peConfiguration.getMSRPanPaddingConfiguration().getEncryptPaddingCharacter());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Reports P2PE mode only when the global switch is on and the native SRED state query returns
     * 0. Any other return code gives false, as does any Exception or Error thrown by the native
     * call, which leaves the -1 sentinel unchanged.
     */
    public static boolean isP2PEMode() {
        if (!isUseP2PE) {
            return false;
        }
        int isP2PE = -1;
        try {
            isP2PE = Ddi.ddi_sys_get_sred_state();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("isP2PE :{}", isP2PE);
        return isP2PE == 0;
    }


    /**
     * Returns true only when the native whitelist check returns 0. A thrown Exception or Error
     * leaves -1 and gives false.
     */
    public static boolean isAppInWhitelist() {
        int iswhitelist = -1;
        try {
            iswhitelist = Ddi.ddi_sys_check_app_sred_whitelist();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("iswhitelist :{}", iswhitelist);
        return iswhitelist == 0;
    }

    /**
     * Manual input data encryption
     *
     */
    public static ManualInputInfoEntity processP2PEGetCardData(P2PEManualEntryTypeEnum entryModeEnum) {
        // Reads one manually entered item, chosen by entryModeEnum, and always uses the manual PAN
        // padding configuration. Any entry type other than EXPIRE_DATE or CVV is treated as the
        // PAN. The result entity carries only that one field, plus the masked PAN in the PAN case.
        // Null means the switch is off, no configuration is stored, the key is missing, or a
        // native call failed.
        if (!isUseP2PE) {
            return null;
        }
        if (p2peConfiguration == null) {
            return null;
        }
        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("groupIdx :{}", 1);
        LogUtils.debug("realKeyIndex :{}", 0);
        LogUtils.debug("requestMode :{}", 0);
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());


        
        // The algorithm and key scheme enum ordinals are sent to the native call as raw codes, so
        // reordering those enum constants changes what the device receives.
        byte aes_dukpt_mode = (byte) p2peConfiguration.getAlgTypeEnum().ordinal();
        int keyType = p2peConfiguration.getKeySchemeModeEnum().ordinal();
        int groupIdx = 0;
        int realKeyIndex = 0;
        // DUKPT key indexes map onto two groups of ten. Indexes 0 to 9 select group 0 at the same
        // slot; 10 or more select group 1 at index minus 10, so key index 12 gives group 1, slot
        // 2. Other schemes look the index up in the local key table and always use group 1 with
        // the stored TEK slot.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getKeyIndex() < 10) {
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            } else {
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        } else {
            // The DB helper is closed right after its single lookup. A missing row aborts with
            // null before any native call.
            DBUtils dbUtils = new DBUtils();
            KeyBean data = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();
            if (data == null) {
                LogUtils.error("P2PE", "key not exist");
                return null;
            }
            groupIdx = 1;
            realKeyIndex = data.getTekRealIndex();
        }
        // The flag becomes 1 for any of the three AES sizes and stays 0 for every other algorithm.
        byte algotrithm = 0;//0:3DES 1:AES
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
            algotrithm = 1;
        }
        byte dukptRequestMode = 0;//AES DUKPT: 0x05 AES_USAGE_DATA_ENC_MODE, 0x07 AES_USAGE_DATA_BOTH_MODE
        // Only the DUKPT scheme sets a request mode; other schemes send 0. Under AES, a DUKPT mode
        // matching neither listed value also leaves 0, while non-AES DUKPT sends the mode enum's
        // ordinal.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE) {
                    dukptRequestMode = 0x05;
                } else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE) {
                    dukptRequestMode = 0x07;
                }
            } else {
                dukptRequestMode = (byte) p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }
        // The cipher mode is likewise sent as the ordinal of the configured calc mode enum.
        int cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();
        byte[] iv;
        // With no configured IV, a zero IV sized to the cipher block is built: 16 bytes for the
        // AES types and 8 bytes otherwise.
        if (p2peConfiguration.getIv() == null) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                iv = ByteUtils.hexString2ByteArray("00000000000000000000000000000000");
            } else {
                iv = ByteUtils.hexString2ByteArray("0000000000000000");
            }
        } else {
            iv = p2peConfiguration.getIv();
        }

        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}", aes_dukpt_mode);
        LogUtils.debug("keyType :{}", keyType);
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("algotrithm :{}", algotrithm);
        LogUtils.debug("dukptRequestMode :{}", dukptRequestMode);
        LogUtils.debug("cipher_mode :{}", cipher_mode);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(iv));
        LogUtils.debug("entryModeEnum :{}", entryModeEnum);
        LogUtils.debug("getExpiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("getCvvMode :{}", p2peConfiguration.getCvvMode());
        int cipherType;
        // Expiry date and CVV each have a plain and a cipher request type, picked from their
        // configured mode. Every other entry type requests the PAN.
        if (entryModeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE) {
            if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.CIPHERTEXT_MODE) {
                cipherType = CipherType_ExpiredDate_CipherText;
            } else {
                cipherType = CipherType_ExpiredDate_PlainText;
            }
        } else if (entryModeEnum == P2PEManualEntryTypeEnum.CVV) {
            if (p2peConfiguration.getCvvMode() == P2PECvvMode.CIPHERTEXT_MODE) {
                cipherType = CipherType_Cvv_CipherText;
            } else {
                cipherType = CipherType_Cvv_PlainText;
            }
        } else{
            cipherType = CipherType_Pan;
        }
        LogUtils.debug("cipherType :{}", cipherType);
        // The manual PAN padding is passed for every entry type here, including expiry date and
        // CVV.
        byte[] out = sredGetCipherData(cipherType, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode, cipher_mode, iv, p2peConfiguration.getManualPanPaddingConfiguration());
        if (out == null) {
            LogUtils.debug("=======processP2PEGetCardData encrypt error====");
            return null;
        }
        // a plaintext CVV must not end up in the log
        if (cipherType != CipherType_Cvv_PlainText) {
            LogUtils.debug("CipherText :{}", ByteUtils.byteArray2HexString(out));
        }
        ManualInputInfoEntity manualInputInfoEntity = new ManualInputInfoEntity();
        // A plaintext result holds ASCII bytes and is kept as text, while a ciphertext result is
        // stored as a hex string. Expiry date and CVV return here without a masked PAN.
        if (entryModeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE) {
            if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.PLAINTEXT_MODE) {
                manualInputInfoEntity.setExpiredDate(ByteUtils.asciiByteArray2String(out));
            }else{
                manualInputInfoEntity.setExpiredDate(ByteUtils.byteArray2HexString(out));
            }
            return manualInputInfoEntity;
        }else if (entryModeEnum == P2PEManualEntryTypeEnum.CVV) {
            if (p2peConfiguration.getCvvMode() == P2PECvvMode.PLAINTEXT_MODE) {
                manualInputInfoEntity.setCvv(ByteUtils.asciiByteArray2String(out));
            }else{
                manualInputInfoEntity.setCvv(ByteUtils.byteArray2HexString(out));
            }
            return manualInputInfoEntity;
        }

        // For PAN entry, the hex ciphertext becomes the card number and the masked PAN is fetched
        // afterwards. A failed mask discards the ciphertext and returns null.
        manualInputInfoEntity.setCardNo(ByteUtils.byteArray2HexString(out));


        LogUtils.debug("=======Start get Mask PAN=======");
        byte[] out_IC = sredGetMaskPan(p2peConfiguration.getPreLenPanMask(), p2peConfiguration.getSufLenPanMask());
        if (out_IC == null) {
            LogUtils.debug("Mask PAN error");
            return null;
        }
        // The mask comes back as ASCII bytes, so it is stored as readable text rather than hex.
        manualInputInfoEntity.setMaskCardNo(ByteUtils.asciiByteArray2String(out_IC));
        LogUtils.debug("setMaskCardNo:{}", ByteUtils.asciiByteArray2String(out_IC));

        return manualInputInfoEntity;
    }


    /**
     * process P2PE
     */
    public static CardInfoEntity processP2PEGetCardData(P2PECardEntryModeEnum cardEntryMode, byte[] cardData) {
        // Builds a CardInfoEntity for a swiped or manually keyed card. The masked PAN is fetched
        // before any ciphertext, then the PAN ciphertext. Manual entry stops there, while swipe
        // entry also reads track 1, track 2, track 3 and the expiry date. The PAN and track 2 are
        // required and must each return at least 8 bytes; track 1, track 3 and the expiry date are
        // set only when the native call returns data.
        if (!isUseP2PE) {
            LogUtils.debug("=======processP2PEGetCardData not use P2PE====");
            return null;
        }
        if (p2peConfiguration == null) {
            LogUtils.debug("=======processP2PEGetCardData p2peConfiguration is null====");
            return null;
        }
        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("groupIdx :{}", 1);
        LogUtils.debug("realKeyIndex :{}", 0);
        LogUtils.debug("requestMode :{}", 0);
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());



        // These values are derived exactly as in the manual-entry overload and in
        // sredGetCustomizedCipherText.
        byte aes_dukpt_mode = (byte) p2peConfiguration.getAlgTypeEnum().ordinal();
        int keyType = p2peConfiguration.getKeySchemeModeEnum().ordinal();

        int groupIdx = 0;
        int realKeyIndex = 0;
        // For example, key index 3 gives group 0, slot 3, and key index 10 gives group 1, slot 0.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getKeyIndex() < 10) {
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            } else {
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        } else {
            DBUtils dbUtils = new DBUtils();
            KeyBean data = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();
            if (data == null) {
                LogUtils.error("P2PE", "key not exist");
                return null;
            }
            groupIdx = 1;
            realKeyIndex = data.getTekRealIndex();
        }
        byte algotrithm = 0;//0:3DES 1:AES
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
            algotrithm = 1;
        }
        byte dukptRequestMode = 0;//AES DUKPT: 0x05 AES_USAGE_DATA_ENC_MODE, 0x07 AES_USAGE_DATA_BOTH_MODE
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE) {
                    dukptRequestMode = 0x05;
                } else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE) {
                    dukptRequestMode = 0x07;
                }
            } else {
                dukptRequestMode = (byte) p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }
        int cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();
        byte[] iv;
        if (p2peConfiguration.getIv() == null) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                iv = ByteUtils.hexString2ByteArray("00000000000000000000000000000000");
            } else {
                iv = ByteUtils.hexString2ByteArray("0000000000000000");
            }
        } else {
            iv = p2peConfiguration.getIv();
        }
        
        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}", aes_dukpt_mode);
        LogUtils.debug("keyType :{}", keyType);
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("algotrithm :{}", algotrithm);
        LogUtils.debug("dukptRequestMode :{}", dukptRequestMode);
        LogUtils.debug("cipher_mode :{}", cipher_mode);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(iv));
        CardInfoEntity cardInfoEntity = new CardInfoEntity();

        LogUtils.debug("=======Start get Mask PAN=======");
        // The mask is requested first, so a card whose mask fails never reaches an encryption
        // call.
        byte[] out_IC = sredGetMaskPan(p2peConfiguration.getPreLenPanMask(), p2peConfiguration.getSufLenPanMask());
        if (out_IC == null) {
            LogUtils.debug("Mask PAN error");
            return null;
        }
        cardInfoEntity.setMaskCardNo(ByteUtils.asciiByteArray2String(out_IC));
        LogUtils.debug("setMaskCardNo:{}", ByteUtils.asciiByteArray2String(out_IC));

        LogUtils.debug("=======Start get PAN CipherText=======");
        byte[] out;
        // Manual entry uses the manual PAN padding; every other entry mode uses the MSR PAN
        // padding.
        out = sredGetCipherData(CipherType_Pan, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode, cipher_mode, iv,
                cardEntryMode == P2PECardEntryModeEnum.MODE_MANUAL ? p2peConfiguration.getManualPanPaddingConfiguration() : p2peConfiguration.getMSRPanPaddingConfiguration());

        if (out == null) {
            return null;
        }
        // An output of fewer than 8 bytes counts as a failure, the same threshold applied to track
        // 2 below.
        if (out.length < 8) {
            return null;
        }
        // The card number holds the PAN ciphertext as hex, while the masked card number holds
        // readable text.
        cardInfoEntity.setCardNo(ByteUtils.byteArray2HexString(out));
        LogUtils.debug("CipherText PAN setCardNo:{}", ByteUtils.byteArray2HexString(out));


        // Manual entry returns here with only the masked PAN and the PAN ciphertext, and with the
        // card slot cleared to null.
        if (cardEntryMode.equals(P2PECardEntryModeEnum.MODE_MANUAL)) {
            LogUtils.debug("=======MODE_MANUAL_STANDARD=======");
            cardInfoEntity.setCardExistslot(null);
            return cardInfoEntity;
        }
        LogUtils.debug("=======Start get Track 1 CipherText=======");
        // Track 1 is optional: a null result only leaves tk1 unset.
        out = sredGetCipherData(CipherType_Track1, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode, cipher_mode, iv, p2peConfiguration.getMSRTrack1PaddingConfiguration());
        if (out != null) {
            cardInfoEntity.setTk1(ByteUtils.byteArray2HexString(out));
            LogUtils.debug("CipherText Track1 setTk1:{}", ByteUtils.byteArray2HexString(out));
        }

        LogUtils.debug("=======Start get Track2 CipherText=======");
        // Track 2 is mandatory for a swipe. A missing result, or one under 8 bytes, discards
        // everything read so far and returns null.
        out = sredGetCipherData(CipherType_Track2, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode, cipher_mode, iv, p2peConfiguration.getMSRTrack2PaddingConfiguration());
        if (out == null) {
            return null;
        }
        if (out.length < 8) {
            return null;
        }
        cardInfoEntity.setTk2(ByteUtils.byteArray2HexString(out));
        LogUtils.debug("CipherText Track2 setTk2:{}", ByteUtils.byteArray2HexString(out));



        LogUtils.debug("=======Start get Track 3 CipherText=======");
        // Track 3 is optional in the same way as track 1.
        out = sredGetCipherData(CipherType_Track3, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode, cipher_mode, iv, p2peConfiguration.getMSRTrack3PaddingConfiguration());
        if (out != null) {
            cardInfoEntity.setTk3(ByteUtils.byteArray2HexString(out));
            LogUtils.debug("CipherText Track3 setTk3:{}", ByteUtils.byteArray2HexString(out));
        }

        // The expiry request type follows the configured mode, and the output is decoded to match:
        // hex for ciphertext, ASCII text for plaintext. A failed read leaves the expiry date unset
        // without failing the card.
        int CipherType_ExpiredDate = CipherType_ExpiredDate_PlainText;
        if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.CIPHERTEXT_MODE) {
            CipherType_ExpiredDate = CipherType_ExpiredDate_CipherText;
        }
        LogUtils.debug("=======Start get ExpiredDate CipherText=======");
        out = sredGetCipherData(CipherType_ExpiredDate, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode, cipher_mode, iv, p2peConfiguration.getMSRExpiredDatePaddingConfiguration());
        if (out != null) {
            if (CipherType_ExpiredDate == CipherType_ExpiredDate_CipherText) {
                cardInfoEntity.setExpiredDate(ByteUtils.byteArray2HexString(out));
            } else {
                cardInfoEntity.setExpiredDate(ByteUtils.asciiByteArray2String(out));
            }
            LogUtils.debug("CipherText ExpiredDate setExpiredDate:{}", ByteUtils.byteArray2HexString(out));
        }
        // A completed swipe is marked with the SWIPE slot and has its ICC and InCardBin flags
        // cleared.
        cardInfoEntity.setCardExistslot(CardSlotTypeEnum.SWIPE);
        cardInfoEntity.setICC(false);
        cardInfoEntity.setInCardBin(false);
        return cardInfoEntity;
    }


    /**
     * Customized data encryption
     *
     */
    public static byte[] sredGetCustomizedCipherText(P2PECustomizedEncryptionEntity customizedEncryptionEntity) {
        // Encrypts caller-supplied data-encryption rules through the transArmor variant of the
        // native call and returns the raw output bytes. It uses the same key setup as the card
        // methods. It returns null when the switch is off, no configuration is stored, the entity
        // or its rules are missing, the key is absent, or the native call fails or reports zero
        // length.
        if (!isUseP2PE) {
            return null;
        }
        if (p2peConfiguration == null) {
            return null;
        }
        if (customizedEncryptionEntity == null || customizedEncryptionEntity.getDataEncryptionRules() == null) {
            return null;
        }

        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("groupIdx :{}", 1);
        LogUtils.debug("realKeyIndex :{}", 0);
        LogUtils.debug("requestMode :{}", 0);
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());

        // Parameters are derived as in both processP2PEGetCardData overloads.
        byte aes_dukpt_mode = (byte) p2peConfiguration.getAlgTypeEnum().ordinal();
        int keyType = p2peConfiguration.getKeySchemeModeEnum().ordinal();
        int groupIdx = 0;
        int realKeyIndex = 0;
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getKeyIndex() < 10) {
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            } else {
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        } else {
            DBUtils dbUtils = new DBUtils();
            KeyBean data = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();
            if (data == null) {
                LogUtils.error("P2PE", "key not exist");
                return null;
            }
            groupIdx = 1;
            realKeyIndex = data.getTekRealIndex();
        }
        byte algotrithm = 0;//0:3DES 1:AES
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
            algotrithm = 1;
        }
        byte dukptRequestMode = 0;//AES DUKPT: 0x05 AES_USAGE_DATA_ENC_MODE, 0x07 AES_USAGE_DATA_BOTH_MODE
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE) {
                    dukptRequestMode = 0x05;
                } else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE) {
                    dukptRequestMode = 0x07;
                }
            } else {
                dukptRequestMode = (byte) p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }
        int cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();
        byte[] iv;
        if (p2peConfiguration.getIv() == null) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                iv = ByteUtils.hexString2ByteArray("00000000000000000000000000000000");
            } else {
                iv = ByteUtils.hexString2ByteArray("0000000000000000");
            }
        } else {
            iv = p2peConfiguration.getIv();
        }

        
        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}", aes_dukpt_mode);
        LogUtils.debug("keyType :{}", keyType);
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("algotrithm :{}", algotrithm);
        LogUtils.debug("dukptRequestMode :{}", dukptRequestMode);
        LogUtils.debug("cipher_mode :{}", cipher_mode);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(iv));
        LogUtils.debug("EncryptionRules :{}", ByteUtils.byteArray2HexString(customizedEncryptionEntity.getDataEncryptionRules()));


        LogUtils.debug("=======Start sredGetCustomizedCipherText=======");
        int ret;
        int[] p_outlen = new int[1];
        // The native call writes into a fixed 1024-byte buffer and reports the length it used
        // through the single-element array.
        byte[] p_outdata = new byte[1024];
        // The rules array supplies both the length and the data. The padding mode (as an ordinal)
        // and the padding character come from the entity, not from the stored configuration. This
        // method has no try/catch, so an exception from the native call, or from a null padding
        // mode, reaches the caller.
        ret = Ddi.ddi_security_sred_read_cipher_transArmor(aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode, cipher_mode, iv, customizedEncryptionEntity.getDataEncryptionRules().length, customizedEncryptionEntity.getDataEncryptionRules(),
                customizedEncryptionEntity.getEncryptPaddingModeEnum().ordinal(), customizedEncryptionEntity.getEncryptPaddingCharacter(),
                p_outlen, //Output data len
                p_outdata); //Output data
        LogUtils.debug("ddi_security_sred_read_cipher ret :{}", ret);
        // Only the first p_outlen bytes are copied out; a success code with zero length still
        // returns null.
        if (ret == 0 && p_outlen[0] > 0) {
            LogUtils.debug("p_outlen[0] :{}", p_outlen[0]);
            LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(p_outdata));
            byte[] out = new byte[p_outlen[0]];
            System.arraycopy(p_outdata, 0, out, 0, p_outlen[0]);
            LogUtils.debug("CipherText{}", ByteUtils.byteArray2HexString(out));
            return out;
        }
        return null;
    }

    /**
     * Shared routine for every per-field read. It unpacks an optional padding configuration into
     * the flat native arguments and calls the native cipher read for the given cipher type. It
     * returns exactly the reported number of bytes, or null. Any Exception is caught and turns
     * into null, including the one arraycopy throws when the reported length exceeds the buffer.
     */
    static byte[] sredGetCipherData(int cipherType_pan, int aes_dukpt_mode, int keyType, int groupIdx, int realKeyIndex, int algotrithm, int dukptRequestMode, int cipher_mode, byte[] iv, P2PEPaddingConfiguration p2PEPaddingConfiguration) {
        byte[] left_data = null;
        byte[] right_data = null;
        int left_data_length = 0;
        int right_data_length = 0;
        // Defaults used when no padding configuration is given: no left or right append data,
        // padding mode 1 and padding character 0.
        int encrypt_padding_mode = 1;
        byte encrypt_padding_character = 00;
        try {
            if (p2PEPaddingConfiguration != null) {
                left_data_length = p2PEPaddingConfiguration.getLeftAppendDataLen();
                // Append data is passed only when its declared length is positive, so a length of
                // 0 sends null data with length 0.
                if (left_data_length > 0) {
                    left_data = p2PEPaddingConfiguration.getLeftAppendData();
                }
                right_data_length = p2PEPaddingConfiguration.getRightAppendDataLen();
                if (right_data_length > 0) {
                    right_data = p2PEPaddingConfiguration.getRightAppendData();
                }
                // The padding mode enum is sent by ordinal. A configuration with a null padding
                // mode throws here, and the catch returns null.
                encrypt_padding_mode = p2PEPaddingConfiguration.getEncryptPaddingModeEnum().ordinal();
                encrypt_padding_character = p2PEPaddingConfiguration.getEncryptPaddingCharacter();
            }
            LogUtils.debug("======Cipher Parameter{}=======");
            LogUtils.debug("leftAppendDataLen :{}", left_data_length);
            LogUtils.debug("leftAppendData :{}", ByteUtils.byteArray2HexString(left_data));
            LogUtils.debug("rightAppendDataLen :{}", right_data_length);
            LogUtils.debug("rightAppendData :{}", ByteUtils.byteArray2HexString(right_data));
            LogUtils.debug("encryptPaddingMode :{}", encrypt_padding_mode);
            LogUtils.debug("encryptPaddingCharacter :{}", encrypt_padding_character);

            LogUtils.debug("=======Start get CipherText=======");
            int ret;
            int[] p_outlen = new int[1];
            // Output goes to a 1024-byte buffer, and the native call reports how much it used in
            // p_outlen[0].
            byte[] p_outdata = new byte[1024];
            ret = Ddi.ddi_security_sred_read_cipher(cipherType_pan, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, dukptRequestMode, cipher_mode, iv, left_data_length, left_data, right_data_length, right_data, encrypt_padding_mode, encrypt_padding_character,
                    p_outlen, //Output data len
                    p_outdata); //Output data

            LogUtils.debug("ddi_security_sred_read_cipher ret :{}", ret);
            // Success needs both a 0 return code and a positive length; the copy trims the buffer
            // to that length.
            if (ret == 0 && p_outlen[0] > 0) {
                LogUtils.debug("p_outlen[0] :{}", p_outlen[0]);
                byte[] out = new byte[p_outlen[0]];
                System.arraycopy(p_outdata, 0, out, 0, p_outlen[0]);
                // a plaintext CVV must not end up in the log
                if (cipherType_pan != CipherType_Cvv_PlainText) {
                    LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(p_outdata));
                    LogUtils.debug("CipherText{}", ByteUtils.byteArray2HexString(out));
                }
                return out;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Get Mask PAN
     */
    static byte[] sredGetMaskPan(int preLenPanMask, int sufLenPanMask) {
        // Asks the native layer for the masked PAN, passing the configured prefix and suffix mask
        // lengths through unchanged, and returns the resulting bytes, which callers decode as
        // ASCII. Exceptions and Errors alike are caught and turn into null.
        try {
            int ret;
            int[] p_outlen = new int[1];
            byte[] p_outdata = new byte[128];
            ret = Ddi.ddi_security_sred_pan_mask(preLenPanMask, sufLenPanMask, p_outlen, p_outdata); //Output data
            // A result shorter than 13 bytes is treated as a failure, just like a non-zero return
            // code. The buffer holds 128 bytes, so a larger reported length makes the copy throw,
            // and the catch turns that into null.
            if (ret == 0 && p_outlen[0] >= 13) {
                LogUtils.debug("p_outlen[0] :{}", p_outlen[0]);
                LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(p_outdata));
                byte[] out = new byte[p_outlen[0]];
                System.arraycopy(p_outdata, 0, out, 0, p_outlen[0]);
                LogUtils.debug("Mask Pan{}", ByteUtils.byteArray2HexString(out));
                return out;
            } else {
                return null;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            return null;
        }
    }


    static byte[] sredGetExpiredDate() {
        return null;
    }
}
