/*
 * Runs a Mifare SAM AV2 host authentication through a native library and wraps its return code and
 * two 16-byte session key buffers in a MifareSamCardEntity. Bad input and native failures come
 * back as result codes rather than exceptions.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;

public class MifareSamCardHandlerImpl implements MifareSamCardHandler {
    public MifareSamCardHandlerImpl(Context context) {
    }

    private MifareSamCardHandlerImpl() {
    }

    @Override
    public MifareSamCardEntity authHostAV2(PSAMCardSlotEnum slotEnum, byte[] cardUid, byte keyNo, byte keyVer, byte hostMode) {
        // Key bytes widen to int before hex formatting, so a negative byte such as 0x80 is logged
        // as ffffff80.
        LogUtils.debug("authHostAV2 slotEnum:{} keyNo:{} keyVer:{} hostMode:{}",
                slotEnum,
                Integer.toHexString(keyNo),
                Integer.toHexString(keyVer),
                Integer.toHexString(hostMode));
        MifareSamCardEntity entity = new MifareSamCardEntity();
        // A null slot, or a null or empty UID, returns result -2 without calling native code.
        if (slotEnum == null || cardUid == null || cardUid.length == 0) {
            entity.setResult(-2);
            return entity;
        }

        try {
            byte[] sessionKeyEnc = new byte[16];
            byte[] sessionKeyMac = new byte[16];

            int ret = CardsJni.getInstance().sdkICMifareSAMAuthHostAV2(
                    slotEnum.getSlot(),
                    cardUid,
                    keyNo,
                    keyVer,
                    hostMode,
                    sessionKeyEnc,
                    sessionKeyMac
            );

            LogUtils.debug("sdkRFMifareSAM_AuthHostAV2 ret:{}", ret);

            return new MifareSamCardEntity(ret, sessionKeyEnc, sessionKeyMac);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("authHostAV2 error", e);
            return entity;
        }


    }
}
