/*
 * Polls the magnetic stripe reader through Ddi and turns each read into at most one SlotResult for
 * the observer. ddi_mag_read fills three track buffers and returns a status word, which is either
 * a special negative code or four packed bytes: three per-track error codes and a crc byte.
 * Special codes send the P2PE path to P2PEUtils or notify the listener of a bad swipe. Accepted
 * reads are parsed into track strings, PAN, expiry, service code and per-track errors. Whenever a
 * result is reported, the reader is closed first.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.P2PEUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

class MscSlotMonitor implements Monitor {
    private final OnCardInfoListener mListener;
    private final CardInfoEntity mCardInfo;
    private final SlotMonitorListener mObserver;
    /**
     * The field is static, so each construction overwrites the flag for every instance; when true,
     * run fills only the raw track strings.
     */
    private static Boolean mMagReaderRawData;

    MscSlotMonitor(SlotMonitorListener mObserver, OnCardInfoListener mListener, boolean isMagReaderRawData) {
        this.mListener = mListener;
        mCardInfo = new CardInfoEntity();
        // The reader is closed, reopened and cleared before polling starts; return values are
        // ignored.
        Ddi.ddi_mag_close();
        Ddi.ddi_mag_open();
        Ddi.ddi_mag_clear();
        mMagReaderRawData = isMagReaderRawData;
        this.mObserver = mObserver;
        LogUtils.debug("开启磁条卡槽寻卡");
    }

    @Override
    public void run() {
        byte[] tk1 = new byte[512];
        byte[] tk2 = new byte[512];
        byte[] tk3 = new byte[512];
        byte tk1_err = 0;
        byte tk2_err = 0;
        byte tk3_err = 0;
        byte crc_error = 0;

        // The status word is packed as track 3 in bits 0 to 7, track 2 in bits 8 to 15, track 1 in
        // bits 16 to 23 and the crc byte in bits 24 to 31. For example, 0x00000300 gives tk2_err 3
        // and zero for the others.
        int status = Ddi.ddi_mag_read(tk1, tk2, tk3);
        LogUtils.debug("ddi_mag_read return result:{}", status);
        tk3_err = (byte) (status & 0x000000FF);
        tk2_err = (byte) ((status >> 8) & 0xFF);
        tk1_err = (byte) ((status >> 16) & 0xFF);
        crc_error = (byte) ((status >> 24) & 0xFF);
        // In P2PE mode, a non-null entity from processP2PEGetCardData is reported with 0; in every
        // other case the monitor's own mCardInfo is reported with -5999.
        if (status == -40) {
            LogUtils.debug("ddi_mag_read return P2PE");
            if (P2PEUtils.isP2PEMode()) {
                LogUtils.debug("Start Mag-stripe P2PE Process");
                CardInfoEntity cardInfoEntity = P2PEUtils.processP2PEGetCardData(P2PECardEntryModeEnum.MODE_MSR, null);
                if (cardInfoEntity != null) {
                    close();
                    mObserver.onResult(this, new SlotResult(0, cardInfoEntity, mListener));
                    return;
                }
                LogUtils.debug("================P2PE process failed=================");
            } else {
                LogUtils.debug("================Do not support P2PE=================");
            }
            close();
            mObserver.onResult(this, new SlotResult(-5999, mCardInfo, mListener));
            return;
        } else if (status == -8) {
            if (null != mListener) {
                mListener.onSwipeIncorrect();
            }
        } else if (crc_error != (byte) 0xFF || (status == -41 || status == -16) && P2PEUtils.isP2PEMode()) {
            mCardInfo.cardExistslot = CardSlotTypeEnum.SWIPE;
            int i = 0;

            // P2PE模式
            if (P2PEUtils.isP2PEMode()) {
                // For -41 the error bytes come from the negative status (each 0xFF) and are zeroed
                // so they do not map to OTHER_ERROR. -16 is 0xFFFFFFF0, so it keeps tk3 0xF0 and
                // tk1 and tk2 0xFF.
                if (status == -41) {
                    LogUtils.debug("================Cardbin or APP whitelist=================");
                    if (status == -41) {
                        LogUtils.debug("================PAN in Cardbin file=================");
                        mCardInfo.setInCardBin(true);
                    }
                    tk1_err = 0;
                    tk2_err = 0;
                    tk3_err = 0;
                }
                if (P2PEUtils.isAppInWhitelist()) {
                    LogUtils.debug("================App in Whitelist=================");
                    mCardInfo.setAppInSredWhiteList(true);
                }
            }

            // Each track buffer is read as NUL-terminated, and the loop counts leading nonzero
            // bytes up to 512; an empty track leaves its field untouched.
            for (i = 0; i < 512 && tk1[i] != 0; i++) {
            }
            if (i > 0) {
                mCardInfo.tk1 = ByteUtils.asciiByteArray2String(Arrays.copyOfRange(tk1, 0, i));
            }

            for (i = 0; i < 512 && tk2[i] != 0; i++) {
            }
            if (i > 0) {
                mCardInfo.tk2 = ByteUtils.asciiByteArray2String(Arrays.copyOfRange(tk2, 0, i));
            }

            for (i = 0; i < 512 && tk3[i] != 0; i++) {
            }
            if (i > 0) {
                mCardInfo.tk3 = ByteUtils.asciiByteArray2String(Arrays.copyOfRange(tk3, 0, i));
            }

            if (!mMagReaderRawData) {
                // The PAN is taken from track 2 only when it is longer than 13 characters, as the
                // text before the first '=' or else before the first 'D' or 'd'. For example,
                // "1234567890123456=2512..." gives "1234567890123456"; a separator at index 0 or
                // absent leaves cardNo unset.
                if ((this.mCardInfo.getTk2() != null) && (this.mCardInfo.getTk2().length() > 13)) {
                    int temp = this.mCardInfo.getTk2().indexOf("=");
                    if (temp > 0) {
                        this.mCardInfo.cardNo = this.mCardInfo.getTk2().substring(0, temp);
                    } else {
                        temp = this.mCardInfo.getTk2().toUpperCase().indexOf("D");
                        if (temp > 0) {
                            this.mCardInfo.cardNo = this.mCardInfo.getTk2().substring(0, temp);
                        }
                    }
                }

                // Expiry, service code and the IC flag come from track 2 when it is present; track
                // 3 is used only for the IC flag.
                if (!TextUtils.isEmpty(this.mCardInfo.getTk2())) {
                    this.mCardInfo.expiredDate = TrackUtils.getExpiredDate(this.mCardInfo.getTk2());
                    this.mCardInfo.serviceCode = TrackUtils.getServiceCode(this.mCardInfo.getTk2());
                    this.mCardInfo.isICC = TrackUtils.isMagWithIC(this.mCardInfo.getTk2());
                } else if (!TextUtils.isEmpty(this.mCardInfo.getTk3())) {
                    this.mCardInfo.isICC = TrackUtils.isMagWithIC(this.mCardInfo.getTk3());
                }

                // All three tracks use the same mapping: 0 means no error, 1, 3, 4 and 5 map to
                // named errors, and any other code, including 2, becomes OTHER_ERROR.
                switch (tk1_err) {
                    case 0x00:
                        break;
                    case 0x01:
                        this.mCardInfo.tk1ErrInfo = TrackErrorEnum.READ_ERROR;
                        break;
                    case 0x03:
                        this.mCardInfo.tk1ErrInfo = TrackErrorEnum.PARITY_ERROR;
                        break;
                    case 0x04:
                        this.mCardInfo.tk1ErrInfo = TrackErrorEnum.LRC_ERROR;
                        break;
                    case 0x05:
                        this.mCardInfo.tk1ErrInfo = TrackErrorEnum.NO_STRIPE;
                        break;
                    default:
                        this.mCardInfo.tk1ErrInfo = TrackErrorEnum.OTHER_ERROR;
                        break;
                }
                switch (tk2_err) {
                    case 0x00:
                        break;
                    case 0x01:
                        this.mCardInfo.tk2ErrInfo = TrackErrorEnum.READ_ERROR;
                        break;
                    case 0x03:
                        this.mCardInfo.tk2ErrInfo = TrackErrorEnum.PARITY_ERROR;
                        break;
                    case 0x04:
                        this.mCardInfo.tk2ErrInfo = TrackErrorEnum.LRC_ERROR;
                        break;
                    case 0x05:
                        this.mCardInfo.tk2ErrInfo = TrackErrorEnum.NO_STRIPE;
                        break;
                    default:
                        this.mCardInfo.tk2ErrInfo = TrackErrorEnum.OTHER_ERROR;
                        break;
                }
                switch (tk3_err) {
                    case 0x00:
                        break;
                    case 0x01:
                        this.mCardInfo.tk3ErrInfo = TrackErrorEnum.READ_ERROR;
                        break;
                    case 0x03:
                        this.mCardInfo.tk3ErrInfo = TrackErrorEnum.PARITY_ERROR;
                        break;
                    case 0x04:
                        this.mCardInfo.tk3ErrInfo = TrackErrorEnum.LRC_ERROR;
                        break;
                    case 0x05:
                        this.mCardInfo.tk3ErrInfo = TrackErrorEnum.NO_STRIPE;
                        break;
                    default:
                        this.mCardInfo.tk3ErrInfo = TrackErrorEnum.OTHER_ERROR;
                        break;
                }
            }
            // Any track error gives -5999; in raw mode this method sets no error fields, so error
            // stays 0.
            int error = 0;
            if ((mCardInfo.getTk1ErrInfo() != null) || (mCardInfo.getTk2ErrInfo() != null) || (mCardInfo.getTk3ErrInfo() != null)) {
                error = -5999;
            }
            // The reader is closed before onResult so it is released before the observer runs.
            close();
            mObserver.onResult(this, new SlotResult(error, mCardInfo, mListener));
        }
    }

    @Override
    public void close() {
        LogUtils.debug("磁条卡槽关闭");
        Ddi.ddi_mag_clear();
        Ddi.ddi_mag_close();
    }
}
