/*
 * Searches the contactless slot for a card, through an attached external reader or through the
 * built-in RF hardware via Ddi calls. The constructor prepares the chosen path, run() polls until
 * a time window ends, and close() shuts that path down. On a hit, run() fills the shared
 * mCardInfo, passes it with the OnCardInfoListener to the SlotMonitorListener in a SlotResult, and
 * returns. rfPowerOnCardType() derives the code given to power-on from the one-card filter and
 * FeliCa support.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.os.Build;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.obmelio.ddiinterface.Ddi;

/**
 * description: rf slot monitor
 */
class RfSlotMonitor implements Monitor {
    private final SlotMonitorListener mObserver;
    /**
     * Set once the built-in slot has been opened and powered on, so later passes only poll status;
     * cleared when run() closes the slot, which makes the next run() reopen it.
     */
    private boolean mIsRfOpen = false;
    private ExternalReader mExternalReader = null;
    private ReaderTypeEnum mReaderTypeEnum = ReaderTypeEnum.INNER;

    /**
     * Reused for every result; each hit overwrites its type and slot fields before it is passed
     * on.
     */
    private final CardInfoEntity mCardInfo;

    private OnCardInfoListener mListener;
    private boolean mSupportFelica;
    private byte[] mFelicaSystemCode;
    private byte[] mFelicaRequestCode;
    private RfCardTypeEnum readOnlyOneCardType;

    RfSlotMonitor(SlotMonitorListener observer, OnCardInfoListener listener, ExternalReader externalReader,
                  boolean supportFelica, byte[] felicaSystemCode, byte[] felicaRequestCode,
                  RfCardTypeEnum readOnlyOneCardType) {
        this.mListener = listener;
        this.mSupportFelica = supportFelica;
        this.mFelicaSystemCode = felicaSystemCode;
        this.mFelicaRequestCode = felicaRequestCode;
        this.readOnlyOneCardType = readOnlyOneCardType;
        mCardInfo = new CardInfoEntity();
        mObserver = observer;
        // With an external reader, the reader is powered off and the pin pad is switched mode;
        // only if the switch returns 0 does it beep (when CardReaderImpl.isBeep is set) and set
        // the LEDs.
        if(externalReader != null){
            mExternalReader = externalReader;
            mReaderTypeEnum = ReaderTypeEnum.OUTER;
            mExternalReader.powerOff();
            LogUtils.debug("开启外置读卡器非接卡槽寻卡");
            ExtPinPad extPinPad = APIProxy.getDeviceEngine(null).getExtPinPad();
            int tmpRet = extPinPad.extPinPadChangeMode(true);
            LogUtils.debug("设置外设模式结果：{}", tmpRet);
            if(tmpRet == 0){
                LogUtils.debug("isBeep:{}", CardReaderImpl.isBeep);
                if (CardReaderImpl.isBeep) {
                    extPinPad.beep(true);
                }
                extPinPad.setLedLight(true, false, false, false);
            }
        } else {
            LogUtils.debug("======关闭非接卡槽前======");
            // Closing the built-in slot here lets run() start from a closed slot, matching
            // mIsRfOpen being false.
            Ddi.ddi_rf_close();
            LogUtils.debug("======关闭非接卡槽后======");
        }
        LogUtils.debug("开启非接卡槽寻卡");
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        int SearchTimeout = SearchCard.getInstance().rfPowerOnTime;
        // A timeout of 0 means a 100 ms window; the bound is reread each pass, so the additions
        // below lengthen the window in place.
        while (System.currentTimeMillis() - startTime <= (SearchTimeout == 0 ? 100 : SearchTimeout)) {
            // 外置读卡器非接卡槽
            if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                byte[] data = new byte[16];
                int rfPowerOn = mExternalReader.powerOn(500, data);
                if (rfPowerOn == 0) {
                    LogUtils.debug("OUTER PINPAD Start poweron RF card ");
                    mExternalReader.active();
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true, true);
                    // The first reply byte is an index into the same buffer, and the byte it
                    // points to gives the card type, e.g. data[0] = 5 reads data[5].
                    mCardInfo.rfCardType = CardUtils.getRfCardType(data[data[0]]);
                    mCardInfo.cardExistslot = CardSlotTypeEnum.RF;
                    mCardInfo.isICC = true;
                    mObserver.onResult(this, new SlotResult(0, mCardInfo, mListener));
                    return;
                }
            } else {
                long startTime2 = System.currentTimeMillis();
                if (!mIsRfOpen) {
                    int ret;
                    LogUtils.debug("=====非接卡槽打开前=====");
                    ret = Ddi.ddi_rf_open();
                    LogUtils.debug("=====非接卡槽打开后=====");

                    // A negative result other than -3 is only logged and power-on is skipped; -3
                    // and non-negative results go on to activation and power-on.
                    if (ret < 0 && ret != -3) {
                        LogUtils.debug("ddi_rf_open ret:{}", ret);
                    } else {
                        byte[] chipPowerOnOffOnly = new byte[1];
                        chipPowerOnOffOnly[0] = 0x01; // 0x01 : 自动上电
                        final byte RF_SELECT_ACTIVE = 0x10  ;// 底层自动激活上电
                        int rfOioctlForJava;
                        rfOioctlForJava = Ddi.ddi_rf_ioctl_for_java(RF_SELECT_ACTIVE, 0x01, chipPowerOnOffOnly,
                                new int[0x01], new byte[1]);
                        if (rfOioctlForJava == 0) {
                            LogUtils.debug("底层自动激活成功，自动上电");
                            //设置非接卡槽为上电
                            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true, true);
                        }
                        // FeliCa codes are set before power-on so the power-on below can use them;
                        // only the first byte of the request code is sent.
                        if (mSupportFelica) {
                            if (mFelicaSystemCode != null) {
                                Ddi.ddi_rf_iotrl_felica_set_syscode(mFelicaSystemCode);
                            }
                            if (mFelicaRequestCode != null) {
                                Ddi.ddi_rf_iotrl_felica_set_reqcode(mFelicaRequestCode[0]);
                            }
                        }

                        ret = Ddi.ddi_rf_poweron(rfPowerOnCardType());
                        LogUtils.debug("ddi_rf_poweron ret:{}", ret);
                    }

                    // G870 每次循环都重新打开非接卡槽并上电
                    if (!Build.MODEL.equals("G870")) {
                        mIsRfOpen = true;
                    }
                    // 如果有设置寻卡超时，则累加上电耗时
                    if (SearchTimeout > 0) {
                        long timeConsuming = System.currentTimeMillis() - startTime2;
                        SearchTimeout = (int) (SearchTimeout + timeConsuming);
                        LogUtils.debug("上电耗时：{}  SearchTimeout:{}", timeConsuming, SearchTimeout);
                    }
                }
                int isExist = Ddi.ddi_rf_get_status();
                if (isExist > 1) {
                    LogUtils.debug("ddi_rf_get_status result:{}", isExist);
                    RfCardTypeEnum cardType = null;
                    // Status 2 calls onMultipleCards and keeps looping, so it can fire on every
                    // pass while it persists; statuses 0 and 1 are ignored.
                    if (isExist == 2) {
                        if (mListener != null) {
                            mListener.onMultipleCards();
                        }
                    } else {
                        switch (isExist) {
                            case 3:  //mifard a
                                cardType = RfCardTypeEnum.TYPE_A_CPU;
                                break;
                            case 4:  //mifard b
                                cardType = RfCardTypeEnum.TYPE_B_CPU;
                                break;
                            case 7: //felica
                                cardType = RfCardTypeEnum.FELICA;
                                break;
                            // Other statuses are resolved from the SAK byte; if that read fails,
                            // cardType stays null and the result is still reported.
                            default:
                                byte[] sak = new byte[1];
                                int ret;
                                ret = Ddi.ddi_rf_ioctl_Sak(sak);
                                LogUtils.error("ddi_rf_ioctl_Sak ret:{}", ret);
                                if (ret == 0) {
                                    cardType = CardUtils.getRfCardType(sak[0]);
                                }
                                break;
                        }
                        mCardInfo.rfCardType = cardType;
                        mCardInfo.cardExistslot = CardSlotTypeEnum.RF;
                        mCardInfo.isICC = true;
                        mObserver.onResult(this, new SlotResult(0, mCardInfo, mListener));
                        return;
                    }
                }
            }
        }
        // Reached only when the window ends without a card; both blocks close the slot and clear
        // mIsRfOpen so the next run() reopens it.
        if (Build.MODEL.equals("G870")) {
            Ddi.ddi_rf_poweroff();
            LogUtils.debug("非接卡槽关闭");
            Ddi.ddi_rf_close();
            mIsRfOpen = false;
        }
        // A positive power-off time also keeps the slot off for that many milliseconds before
        // run() returns; an interrupt is only logged.
        if (SearchCard.getInstance().rfPowerOffTime > 0) {
            LogUtils.debug("公交卡逻辑，非接卡槽关闭，睡眠{}ms", SearchCard.getInstance().rfPowerOffTime);
            Ddi.ddi_rf_poweroff();
            Ddi.ddi_rf_close();
            mIsRfOpen = false;
            try {
                Thread.sleep(SearchCard.getInstance().rfPowerOffTime);
            } catch (InterruptedException e) {
                LogUtils.error("Thread sleep error", e);
            }
        }
    }

    @Override
    public void close() {
        // Power status is cleared first, then the external reader is powered off, or the built-in
        // slot is removed, powered off and closed in that order.
        PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, false);
        LogUtils.debug("非接卡槽关闭");
        if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
            mExternalReader.powerOff();
        } else {
            Ddi.ddi_rf_remove();
            Ddi.ddi_rf_poweroff();
            Ddi.ddi_rf_close();
        }
    }

    /**
     * A TYPE_A_CPU filter gives 1, TYPE_B_CPU 2 and FELICA 4; with no filter or another type, the
     * result is 4 with FeliCa support and 3 without.
     */
    private int rfPowerOnCardType() {
        int result = 4;
        if (readOnlyOneCardType != null) {
            switch (readOnlyOneCardType) {
                case TYPE_A_CPU:
                    return 1;
                case TYPE_B_CPU:
                    return 2;
                case FELICA:
                    return 4;
                default:
                    break;
            }
        }
        if (!mSupportFelica) {
            result = 3;
        }
        LogUtils.debug("rfPowerOnCardType {}", result);
        return result;
    }
}
