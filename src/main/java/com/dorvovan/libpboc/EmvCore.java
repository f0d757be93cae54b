/*
 * Connects a native EMV/PBOC card kernel to a Java listener. Most methods are native entry points
 * for configuration and for running a transaction. The jni* methods are Java callbacks that turn a
 * kernel question into a blocking request to the listener. Each one puts a null answer and a fresh
 * one-count latch in static fields, calls the matching OnEmvCoreListener method, and waits until
 * an onSet*Response method or cancelTransaction stores responseData and counts the latch down. The
 * stored string is returned, and "-1" stands for no answer. The listener, the optional external
 * device and the wait state are static, so every user of the singleton shares them.
 */
package com.dorvovan.libpboc;

import android.util.Log;

import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EmvCore {
    /**
     * Eager singleton created at class load; the constructor is private, so getInstance is the
     * only way to obtain it.
     */
    private static EmvCore instance = new EmvCore();
    /**
     * Set only by emvProcessFlow1(data, listener) and never cleared, so later callbacks keep
     * reaching the last registered listener.
     */
    private static OnEmvCoreListener listener;
    /**
     * Null means no external reader: jniSmartposApdu then answers -1, and setEmvExternalDevice
     * reports 0 to the native side.
     */
    private static EmvSmartPosExternal externalDevice = null;
    /**
     * Blocks the kernel callback until the listener answers
     */
    private static CountDownLatch latch;
    /**
     * Reset to null by every jni* callback before it waits, so a null value here after the wait
     * means the request was cancelled or answered with null.
     */
    private static String responseData = "";
    /**
     * Answer strings used only by onSetPinInputResponseV2; the other responders write the same
     * values as literals.
     */
    private static String RESP_ONE = "1";
    private static String RESP_ZERO = "0";
    private static String RESP_MINUS_ONE = "-1";
    private static String RESP_MINUS_TWO = "-2";

    public static native void setContactlessSupportSPI(boolean bSupportSPI);

    public static native void ctlsSupportAppSelectCallback(boolean bNeedCallback);

    public static native int ctlsConfigFilterAidForAppSelection(byte num, byte[] filter);

    public static native int ctlsGetCardType();

    public native void setUserAppendContactlessAidFirst(boolean flag);

    public native int contactlessAppendAidIntoKernel(int kernelType, byte aidLen, byte[] aid);

    public native int userConfigKernelId(int kernelType, byte aidLen, byte[] aid);

    public static native void setRupayForceOnline(boolean forceOnline);

    public static native void setMbcardCertSupport(boolean isMbCard);

    public static native void setPayPassForceEmvMode();

    public static native void setExternalReader(int type);

    public native void setRupayParameter(byte rupayType, byte signatureSupport);

    private EmvCore() {
    }

    public static EmvCore getInstance() {
        return instance;
    }

    /**
     * Listener callback, synchronous blocking
     */
    public interface OnEmvCoreListener {
        /**
         * Each listener method pairs with one onSet*Response method, which must eventually be
         * called, on this thread before returning or on another thread, or the waiting kernel
         * callback never resumes.
         */
        void onConfirmCardNo(ConfirmCardNoInfo cardInfo);

        void onCardHolderInputPin(InputPwdInfo inputInfo);

        void onCertVerify(CerInfo cerInfo);

        void onReadCardAgain(ReadCardAgainInfo info);

        void onRequestAmount();

        void onSelApp(AppInfo appInfoList);

        void onAfterFinalSelectedApp();

        void onConfirmEcSwitch();

        void onPrompt(int enterpin);

        void onRemoveCard();
    }

    public interface EmvFetchDataHandler {
        byte[] sendApdu(byte[] apduCommandDataBuffer);

        byte[] fetchIcTrackInfo();
    }

    public interface EmvSmartPosExternal {
        /**
         * Reached through jniSmartposApdu, which passes its four arguments through unchanged and
         * returns this method's result to the kernel.
         */
        int smartPosApdu(byte[] apduCommandDataBuffer, int apduCommandDataBufferLength, byte[] responseData,
                         int[] responseDataLength);

        int offlinePin(byte[] resultPinCipherTextICC, int offlineCountryCodeICC);
    }

    public native int emvProcessFlow1(EmvTransData emvData);

    public native int emvProcessFlow2(byte transType, byte[] randomNumber, byte[] authCode,
                                      byte[] refer, byte forceOnline);

    public native void initUserSetTag();

    /**
     * Tells the native side whether an external reader exists (1 when a device is given, 0 for
     * null) before storing the device for jniSmartposApdu and jniOfflinePin.
     */
    public static void setEmvExternalDevice(EmvSmartPosExternal device) {
        if (device != null) {
            setExternalReader(1);
        } else {
            setExternalReader(0);
        }
        externalDevice = device;

    }

    public native int getEmvContectLessMode();

    public native int getEmvContactlessCvmResult();

    public native byte[] getEmvContactlessKernelId();

    public native byte[] getIccReadTLV(byte[] tlvTags, boolean containEmpty);

    public native int setEmvOfflineCipher(byte[] onlineCipherPinBlock, byte[] dataEncryptKey);

    public native int setOfflineEncipherPinPkData(byte[] pkData, int pkDataLen);

    public native int setIccConfigTLV(byte[] tlvTags, byte[] tlvData, int tlvLen);

    public native int emvConfigPrivateTag(byte[] tags, byte tagNum);

    public native int getAidNum();

    public native int getCapkNum();

    public native List<byte[]> getAidList();

    public native List<byte[]> getCapkList();

    public native int getBancomatSwitchInterface();

    public native void initEmvConfiguration();

    public native int setTerminalAttribute(byte[] terminalAttribute, int tmnTCTcapabilityLen);

    public native int setPureMTOL(byte[] ReaderCTSParam, int CTSParamLen);

    public native void setPureTransTypeValueForAAT(byte transTypeValue);

    public native void setPureImplOptions(byte implOptions);

    public native int setPureKernelCapab(byte[] terminalKernelCapab);

    public native byte[] getPureKernelCapab();

    public native int setExpresspayDrl(DynamicReaderLimitForExpressPay[] arrayDRL,
                                       DynamicReaderLimitForExpressPay[] arrayDRL_Magnetic);

    public native int setRupayServiceParam(InnerRupayServiceCommParam rupayCommParam, InnerRupayPRMACQKEY_L rupayAcqKeyLocal,
                                           InnerRupayPRMACQKEY_NL[] rupayAcqKeyList);

    public native int setPaywaveDrl(DynamicReaderLimit[] arrayDRL);

    public native void setAppId(String id);

    public native boolean isPagoBancomatBTS();

    public native byte[] getPayWaveResult();

    public native int setDigitBANCOMATKernelId(byte[] fixAid, int fixAidLen, byte[] kernelId, int kernelIdLen);

    public native int setJcbTIP(byte[] tipData);

    public native byte[] getJcbTIP();

    public native void clearLog();

    public native void emvDebugLog(boolean status);

    public native int getQPBOCErrCode();

    public native boolean isPanInCardBinWhiteList();

    public native void setRupayTransType(byte transType);

    public native int setAid(byte[] aid, int num);

    public native int setCapk(byte[] capk, int num);

    public native int delOneAid(byte[] aid, int aidLen);

    public native int delOneCapk(byte[] rid, int index);

    public native void delAllAid();

    public native void delAllCapk();

    public native String getSredMaskCardNo();

    public native String getSredExpiredDate();

    public native byte[] getSredCustomizedCipherText(EmvP2PECustomConfiguration[] custom_parameter);

    public native int selectAidFirst(byte num, byte[] precessOnce);

    public native boolean getSignNeed();

    public native int setContactAAC();

    public native byte[] getApduCommand();

    public native int setSredCfg(EmvP2PEConfiguration[] p2peconfigs);

    public native void init();

    /**
     * Releases whichever jni* callback is waiting with a null answer, which that callback returns
     * as "-1". Does nothing when no latch is pending.
     */
    public void cancelTransaction() {
        Log.d("cancelTransaction", "cancelTransaction mController=" + latch);
        if (latch == null) {
            return;
        }
        responseData = null;
        Log.d("cancelTransaction", "cancelTransaction getCount=" + latch.getCount());
        if (latch.getCount() >= 1) {
            latch.countDown();
        }
    }

    /**
     * Registers the listener in the static field before starting flow 1, so the callbacks the
     * kernel makes during the flow can reach it.
     */
    public int emvProcessFlow1(EmvTransData emvData, OnEmvCoreListener aListener) {
        listener = aListener;
        return emvProcessFlow1(emvData);
    }

    /**
     * Asks the listener to confirm after final application selection. Returns "1" or "-1" from
     * onSetAfterFinalSelectedAppResponse, and "-1" at once when no listener is set.
     */
    public String jniAfterFinalSelectedApp() {
        if (listener == null) {
            return "-1";
        }
        responseData = null;
        // The latch must exist before the listener is called, so that an answer given
        // synchronously inside the listener call finds it and is not dropped.
        latch = new CountDownLatch(1);
        listener.onAfterFinalSelectedApp();
        try {
            // If interrupted, the stack trace is printed and the method goes on with whatever
            // responseData holds, which is usually still null, giving "-1".
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Cleared so that a response arriving after this point finds no latch and is ignored by
        // the onSet* methods.
        latch = null;

        String data = "-1";
        if (responseData != null) {
            data = "" + responseData;
        }
        return data;
    }

    /**
     * Shows the cardholder's certificate name and number for verification, answered through
     * onSetCertVerifyResponse with "1" or "-1".
     */
    public String jniCerVerify(int cerCode, String cerNo) {
        String[] cerList = { "\u8eab\u4efd\u8bc1", "\u519b\u5b98\u8bc1", "\u62a4\u7167", "\u5165\u5883\u8bc1",
                "\u4e34\u65f6\u8eab\u4efd\u8bc1", "\u5176\u5b83" };

        if (listener == null) {
            return "-1";
        }
        CerInfo cerInfo = new CerInfo();
        // cerCode picks one of the six names by position, so it must be in 0..5; for example, 5
        // picks the last entry, and 6 throws ArrayIndexOutOfBoundsException before the listener is
        // asked.
        cerInfo.setCerName(cerList[cerCode]);
        cerInfo.setCerNo(cerNo);

        responseData = null;
        latch = new CountDownLatch(1);
        listener.onCertVerify(cerInfo);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;

        String data = "-1";
        if (responseData != null) {
            data = "" + responseData;
        }
        return data;
    }

    /**
     * Asks the listener to confirm the card number. The answer, "1" or "-1", comes from
     * onSetConfirmCardNoResponse.
     */
    public String jniConfirmCardNo(String cardNo) {
        if (listener == null) {
            return "-1";
        }
        ConfirmCardNoInfo confirm = new ConfirmCardNoInfo();
        confirm.setCardNo(cardNo);

        responseData = null;
        latch = new CountDownLatch(1);
        listener.onConfirmCardNo(confirm);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("jniConfirmCardNo", "mController1=" + latch);
        latch = null;

        String data = "-1";
        if (responseData != null) {
            data = "" + responseData;
        }
        return data;
    }

    /**
     * Asks the listener to confirm the EC switch. The answer, "1" or "-1", comes from
     * onSetConfirmEcSwitchResponse.
     */
    public String jniConfirmEcSwitch() {
        if (listener == null) {
            return "-1";
        }
        responseData = null;
        latch = new CountDownLatch(1);
        listener.onConfirmEcSwitch();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;

        String data = "-1";
        if (responseData != null) {
            data = "" + responseData;
        }
        return data;
    }

    /**
     * Returns the exact string passed to onSetRequestAmountResponse. A null amount or a cancel
     * yields "-1".
     */
    public String jniInputAmount() {
        if (listener == null) {
            return "-1";
        }
        responseData = null;
        latch = new CountDownLatch(1);
        listener.onRequestAmount();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;

        String data = "-1";
        if (responseData != null) {
            data = "" + responseData;
        }
        return data;
    }

    /**
     * Packs the amount, the PIN try count and ecFlag for the PIN prompt. The answer comes from
     * onSetPinInputResponse or onSetPinInputResponseV2 and is one of "1", "0", "-2" or "-1".
     */
    public String jniInputPwd(String amount, int pinTimes, int ecFlag) {
        if (listener == null) {
            return "-1";
        }
        InputPwdInfo inputPwdInfo = new InputPwdInfo();
        inputPwdInfo.setAmount(amount);
        inputPwdInfo.setPinTryCount(pinTimes);
        inputPwdInfo.setIccEncryptWay(ecFlag);

        responseData = null;
        latch = new CountDownLatch(1);
        listener.onCardHolderInputPin(inputPwdInfo);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        Log.d("jniInputPwd", "mResponseData=" + responseData);
        String data = "-1";
        if (responseData != null) {
            data = "" + responseData;
        }
        return data;
    }

    /**
     * Hands offline PIN processing to the external device and returns its result unchanged. A
     * device must have been installed with setEmvExternalDevice.
     */
    public int jniOfflinePin(byte[] resultPinCipherTextICC, int offlineCountryCodeICC) {
        return externalDevice.offlinePin(resultPinCipherTextICC, offlineCountryCodeICC);
    }

    /**
     * Passes the kernel's cmd code to the listener without interpreting it. The answer, "1" or
     * "-1", comes from onSetPromptResponse.
     */
    public String jniPrompt(int cmd) {
        if (listener == null) {
            return "-1";
        }
        responseData = null;
        latch = new CountDownLatch(1);
        listener.onPrompt(cmd);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        String data = "-1";
        if (responseData != null) {
            data = "" + responseData;
        }
        return data;
    }

    /**
     * Passes the kernel's state byte to the listener as the mode. The answer, "1" or "-1", comes
     * from onSetReadCardAgainResponse.
     */
    public String jniReadCardAgain(byte state) {
        if (listener == null) {
            return "-1";
        }
        ReadCardAgainInfo info = new ReadCardAgainInfo();
        info.setMode(state);

        responseData = null;
        latch = new CountDownLatch(1);
        listener.onReadCardAgain(info);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        String data = "-1";
        if (responseData != null) {
            data = "" + responseData;
        }
        return data;
    }

    /**
     * onSetRemoveCardResponse always answers "1", so "-1" here means cancelTransaction ran or no
     * listener is set.
     */
    public String jniRemoveCard() {
        if (listener == null) {
            return "-1";
        }
        responseData = null;
        latch = new CountDownLatch(1);
        listener.onRemoveCard();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        String data = "-1";
        if (responseData != null) {
            data = "" + responseData;
        }
        return data;
    }

    /**
     * Each entry of list is one candidate's TLV data. For each tag, the bytes are turned into hex,
     * decoded, and the first value found is kept. Tags that are absent leave the matching field
     * unset.
     */
    public String jniSelApp(boolean firstSelect, byte[][] list) {
        if (list == null || listener == null) {
            return "-1";
        }

        List<CandidateAppInfo> appInfoList = new ArrayList<>();
        List<String> appNameList = new ArrayList<>();
        AppInfo appInfo = new AppInfo();
        appInfo.setIsFirstSelect(firstSelect);

        for (byte[] AppEntity : list) {
            CandidateAppInfo info = new CandidateAppInfo();

            List<String> aidList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(AppEntity), "9f06");
            if (!aidList.isEmpty()) {
                info.setAid(ByteUtils.hexString2ByteArray(aidList.get(0)));
            }

            List<String> labelList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(AppEntity), "50");
            if (!labelList.isEmpty()) {
                info.setAppLabel(ByteUtils.hexString2ByteArray(labelList.get(0)));
            }

            List<String> preferNameList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(AppEntity), "9f12");
            if (!preferNameList.isEmpty()) {
                info.setPreferName(ByteUtils.hexString2ByteArray(preferNameList.get(0)));
            }

            List<String> priList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(AppEntity), "87");
            if (!priList.isEmpty()) {
                // Priority and ICTI each keep only the first byte of their decoded value.
                info.setPriority(ByteUtils.hexString2ByteArray(priList.get(0))[0]);
            }

            List<String> langList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(AppEntity), "5f2d");
            if (!langList.isEmpty()) {
                info.setLangPrefer(ByteUtils.hexString2ByteArray(langList.get(0)));
            }

            List<String> iCTIList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(AppEntity), "9f11");
            if (!iCTIList.isEmpty()) {
                info.setIcti(ByteUtils.hexString2ByteArray(iCTIList.get(0))[0]);
            }

            List<String> rfuList = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(AppEntity), "df21");
            if (!rfuList.isEmpty()) {
                info.setRfu(ByteUtils.hexString2ByteArray(rfuList.get(0)));
                Log.d("jniSelApp", "setRfu=" + rfuList.get(0));
            }

            // appInfoList and appNameList are filled in the same order, so position i in both
            // names the same candidate. That position is what onSetSelAppResponse sends back.
            appInfoList.add(info);

            String strDispName = null;

            // Preferred name only when the issuer code table index is 1, else label, else AID
            if (info.getPreferName() == null || info.getIcti() != 1) {
                if (info.getAppLabel() != null) {
                    strDispName = ByteUtils.asciiByteArray2String(info.getAppLabel());
                } else {
                    strDispName = ByteUtils.asciiByteArray2String(info.getAid());
                }
            } else {
                strDispName = ByteUtils.asciiByteArray2String(info.getPreferName());
            }

            appNameList.add(strDispName);
        }

        // Returns the decimal index given to onSetSelAppResponse as a string, for example "2". A
        // cancel yields "-1".
        appInfo.setAppNameList(appNameList);
        appInfo.setAppInfoList(appInfoList);
        responseData = null;
        latch = new CountDownLatch(1);
        listener.onSelApp(appInfo);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        String data = "-1";
        if (responseData != null) {
            data = "" + responseData;
        }
        return data;
    }

    /**
     * Forwards an APDU exchange to the external device. Returns -1 without any exchange when no
     * device is installed.
     */
    public int jniSmartposApdu(byte[] aCommandApdu, int i, byte[] aResponseApdu, int[] aLenResponseApdu) {
        if (externalDevice == null) {
            return -1;
        }
        return externalDevice.smartPosApdu(aCommandApdu, i, aResponseApdu, aLenResponseApdu);
    }

    /**
     * Every onSet* responder does nothing when no callback is waiting, so a call made too early or
     * a second call is dropped.
     */
    public void onSetAfterFinalSelectedAppResponse(boolean enter) {
        if (latch == null) {
            return;
        }
        responseData = enter ? "1" : "-1";
        latch.countDown();
    }

    public void onSetCertVerifyResponse(boolean enter) {
        if (latch == null) {
            return;
        }
        responseData = enter ? "1" : "-1";
        latch.countDown();
    }

    public void onSetConfirmCardNoResponse(boolean enter) {
        if (latch == null) {
            return;
        }
        responseData = enter ? "1" : "-1";
        latch.countDown();
    }

    public void onSetConfirmEcSwitchResponse(boolean enter) {
        Log.d("ConfirmEcSwitchResponse", "mController0=" + latch);
        if (latch == null) {
            return;
        }
        responseData = enter ? "1" : "-1";
        latch.countDown();
    }

    /**
     * pinInput true gives "1", or "0" when pinBypass is also true. pinInput false leaves
     * responseData null, so jniInputPwd returns "-1".
     */
    public void onSetPinInputResponse(boolean pinInput, boolean pinBypass) {
        if (latch == null) {
            return;
        }
        if (pinInput) {
            if (pinBypass)
                responseData = "0";
            else
                responseData = "1";
        }
        latch.countDown();
    }

    // ret 1 answers "1", or "0" when bypassed; ret -1 answers "-2"; anything else answers "-1"
    public void onSetPinInputResponseV2(int ret, boolean pinBypass) {
        if (latch == null) {
            return;
        }

        // Example: ret 1 with pinBypass true stores "0", and ret 0 stores "-1". pinBypass is read
        // only when ret is 1.
        if (ret == 1) {
            responseData = RESP_ONE;
            if (pinBypass) {
                responseData = RESP_ZERO;
            }
        } else if (ret == -1) {
            responseData = RESP_MINUS_TWO;
        } else {
            responseData = RESP_MINUS_ONE;
        }

        Log.d("onSetPinInputResponseV2", "mResponseData=" + responseData);
        latch.countDown();
    }

    public void onSetPromptResponse(boolean enter) {
        if (latch == null) {
            return;
        }
        responseData = enter ? "1" : "-1";
        latch.countDown();
    }

    public void onSetReadCardAgainResponse(boolean enter) {
        if (latch == null) {
            return;
        }
        responseData = enter ? "1" : "-1";
        latch.countDown();
    }

    public void onSetRemoveCardResponse() {
        if (latch == null) {
            return;
        }
        responseData = "1";
        latch.countDown();
    }

    public void onSetRequestAmountResponse(String amount) {
        Log.d("AmountResponse", "mController0=" + latch);
        if (latch == null) {
            return;
        }
        // The string is returned to the kernel as given. Null makes jniInputAmount return "-1".
        responseData = amount;
        latch.countDown();
        Log.d("onSetSelAppResponse", "mController1=" + latch);
    }

    public void onSetSelAppResponse(int index) {
        Log.d("onSetSelAppResponse", "mController0=" + latch);
        if (latch == null) {
            return;
        }

        Log.d("onSetSelAppResponse", "mController1=" + latch);

        // index is not range-checked against the candidate list here. Any int, for example -1, is
        // sent to the kernel as its decimal string.
        responseData = String.valueOf(index);
        latch.countDown();
    }

}
