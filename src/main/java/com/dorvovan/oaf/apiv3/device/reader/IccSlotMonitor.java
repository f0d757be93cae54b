/*
 * Watches the first contact IC card slot through the Ddi native interface. The constructor closes
 * and then reopens the slot. Each run call reads the slot status and reports a SlotResult to the
 * observer only when a card is seen, reusing the same CardInfoEntity. close shuts the slot.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

class IccSlotMonitor implements Monitor {
    private OnCardInfoListener mListener;
    private final CardInfoEntity mCardInfo;
    private final SlotMonitorListener mObserver;
    private final int mFactSlotNo;

    IccSlotMonitor(SlotMonitorListener observer, OnCardInfoListener listener) {
        this.mListener = listener;
        mFactSlotNo = CardUtils.getFactSlotNo(CardSlotTypeEnum.ICC1);
        mCardInfo = new CardInfoEntity();

        // Closing before opening resets the slot whatever state it was left in; both return values
        // are only logged.
        int ret = Ddi.ddi_iccpsam_close(mFactSlotNo);
        LogUtils.debug("=====IccSlotMonitor===== ddi_iccpsam_close ret, {}", ret);
        ret = Ddi.ddi_iccpsam_open(mFactSlotNo);
        LogUtils.debug("=====IccSlotMonitor===== ddi_iccpsam_open ret, {}", ret);

        this.mObserver = observer;
        LogUtils.debug("开启IC卡槽寻卡");
    }

    @Override
    public void run() {
        int ret = Ddi.ddi_iccpsam_get_status(mFactSlotNo);

        // Only status values above 1 produce a result; otherwise run returns without calling the
        // observer.
        if (ret > 1) {
            mCardInfo.cardExistslot = CardSlotTypeEnum.ICC1;
            mCardInfo.isICC = true;
            mObserver.onResult(this, new SlotResult(0, mCardInfo, mListener));
        }
    }

    @Override
    public void close() {
        LogUtils.debug("IC卡糟关闭");
        int ret = Ddi.ddi_iccpsam_close(mFactSlotNo);
        LogUtils.debug("=====IccSlotMonitor===== ddi_iccpsam_close ret, {}", ret);
    }
}
