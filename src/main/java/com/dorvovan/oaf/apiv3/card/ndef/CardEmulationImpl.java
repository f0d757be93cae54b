/*
 * Emulates an NFC tag of Type 2 or Type 4 through the Ddi RF interface, and builds the NDEF
 * message bytes that such a tag serves. The getNfcDataWith* methods check their input and hand
 * encoding to NfcUserMessage, returning null when input is rejected. openNfc and
 * openNfcExchangeCmd stop any running worker, store the listener, data, timeout and tag type in
 * fields, and start one background thread. Each thread builds a listen-mode configuration block,
 * then opens, configures and powers on RF, and polls status until the timeout passes or the static
 * isRunning flag is cleared. The SP thread hands the payload over with the configuration, the AP
 * thread answers read commands itself from the payload, and the command thread passes each
 * received command to a listener and sends back its reply. closeNfc clears isRunning, joins the
 * thread and powers RF off.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.synerio.nfcusermessage.AarNdefRtd;
import com.synerio.nfcusermessage.CustomNdefRecord;
import com.synerio.nfcusermessage.NfcUserMessage;
import com.synerio.nfcusermessage.NfcUserMessageRecord;
import com.synerio.nfcusermessage.TextNdefRtd;
import com.synerio.nfcusermessage.UriNdefRtd;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

public class CardEmulationImpl implements CardEmulationHandler {
    private OnCardEmulationListener listener;
    private OnCardEmulationCmdListener cmdListener;
    /**
     * Static, so it is shared by every instance: clearing it in one instance stops a worker
     * started by any instance, and each worker loop re-reads it on every pass.
     */
    private static boolean isRunning;
    private Thread nfcThread;
    /**
     * Payload set by openNfc and read by the worker thread; the AP thread serves 16-byte reads
     * from it, and the SP thread copies it into the configuration block.
     */
    private byte[] inData;
    /**
     * Two copies of inData placed end to end, so that a read running past the end of the payload
     * continues from its start.
     */
    private byte[] inDataDouble;
    /**
     * Session limit in seconds; each worker compares elapsed milliseconds against timeout * 1000L.
     */
    private int timeout = 0;
    /**
     * Status values of Ddi.ddi_rf_get_status that the worker loops treat as a reader having
     * selected the emulated tag.
     */
    private static final int TYPE_T2T = 20;
    private static final int TYPE_T4T = 21;
    /**
     * Chooses whether each worker copies the T2T or the T4T identity (UID, SENS_RES, SEL_RES,
     * historical bytes) into its configuration block.
     */
    private NfcTagTypeEnum currentTagType = NfcTagTypeEnum.T2T;
    private boolean isUseSpFlag = true; // 数据传入SP端，由SP进行数据处理
    /**
     * Command codes passed to ddi_rf_ioctl_for_java: one sends the configuration, one fetches the
     * next command from the reader, and one sends the reply to it.
     */
    private static final int DDI_RF_CTL_LM_CONFIG = 80;
    private static final int DDI_RF_CTL_LM_GET_CMD = 81;
    private static final int DDI_RF_CTL_LM_SET_RESPONSE = 82;


    /**
     * Hidden so that instances are only created through the Context constructor, which ignores its
     * argument and keeps no state.
     */
    private CardEmulationImpl() {
    }

    public CardEmulationImpl(Context context) {
    }

    /**
     * Formats the first len bytes as upper-case two-digit hex, each followed by a space, so {0x30,
     * 0x04} becomes "30 04 "; len must not exceed bytes.length. It is used only to log
     * unrecognised commands.
     */
    protected String hex2String(byte[] bytes, int len) {
        int i;
        String resultString = "";
        for (i = 0; i < len; i++) {
            resultString = resultString + String.format("%02X ", bytes[i]);
        }
        return resultString;
    }


    @Override
    public byte[] getNfcDataWithAmt(NfcTagTypeEnum tagType, String amt, String languageCode, String activityFullName, String activityData, String packageName) {
        LogUtils.debug("getNfcDataWithAmt tagType:{} amt:{} languageCodeAmt", tagType, amt, languageCode);
        LogUtils.debug("activityFullName:{} activityData:{} packageName:{}", activityFullName, activityData, packageName);
        // amt, activityFullName and packageName must be non-empty, while languageCode and
        // activityData may be empty or null and are passed on unchanged.
        if (tagType == null || TextUtils.isEmpty(amt) || TextUtils.isEmpty(activityFullName) || TextUtils.isEmpty(packageName)) {
            LogUtils.error("amt/activityFullName/packageName is null");
            return null;
        }
        NfcUserMessage nfcUserMessage = new NfcUserMessage();
        return nfcUserMessage.getAppWithAmtData(tagType.getValue(), amt, languageCode, activityFullName, activityData, packageName);
    }

    @Override
    public byte[] getNfcDataWithText(NfcTagTypeEnum tagType, String languageCode, String text) {
        LogUtils.debug("getNfcDataWithText tagType:{} languageCode:{} text:{}", tagType, languageCode, text);
        if (tagType == null || TextUtils.isEmpty(languageCode) || TextUtils.isEmpty(text)) {
            LogUtils.error("languageCode/text is null");
            return null;
        }
        NfcUserMessage nfcUserMessage = new NfcUserMessage();
        // The 0 passed here is the text encoding argument, fixed by this method; callers can't
        // choose it.
        return nfcUserMessage.getNfcTextData(tagType.getValue(), 0, languageCode, text);
    }

    @Override
    public byte[] getNfcDataWithUri(NfcTagTypeEnum tagType, int uriProtocols, String uri) {
        LogUtils.debug("getNfcDataWithUri tagType:{} uriProtocols:{} uri:{}", tagType, uriProtocols, uri);
        // Only protocol codes 0 to 36 inclusive are accepted; anything outside that range returns
        // null before any encoding.
        if (tagType == null || uriProtocols < 0 || uriProtocols > 36 || TextUtils.isEmpty(uri)) {
            LogUtils.error("uriProtocols/uri is null");
            return null;
        }
        NfcUserMessage nfcUserMessage = new NfcUserMessage();
        return nfcUserMessage.getNfcUriData(tagType.getValue(), uriProtocols, uri);
    }

    @Override
    public byte[] getNfcDataWithUserMessage(NfcTagTypeEnum tagType, NdefUserMessageRecord nfcUserMessageRecord) {
        LogUtils.debug("getNfcDataWithUserMessage tagType:{} nfcUserMessageRecord:{}", tagType, nfcUserMessageRecord);
        if (tagType == null || nfcUserMessageRecord == null) {
            LogUtils.error("tagType/nfcUserMessageRecord is null");
            return null;
        }

        // Copies the caller's record wrapper field by field into the library's
        // NfcUserMessageRecord, because getNfcUserMessage accepts only that type. A null or empty
        // array leaves the matching field unset; any exception, for example from a null array
        // element, is logged and ends in a null return.
        try {
            NfcUserMessageRecord mNfcUserMessageRecord = new NfcUserMessageRecord();
            if (nfcUserMessageRecord.getTextArray() != null && nfcUserMessageRecord.getTextArray().length > 0) {
                int len = nfcUserMessageRecord.getTextArray().length;
                LogUtils.debug("textArray isn't null, len:{}", len);
                mNfcUserMessageRecord.textArray = new TextNdefRtd[len];
                for (int i = 0; i < len; i++) {
                    NdefTextRtd ndefTextRtd = nfcUserMessageRecord.getTextArray()[i];
                    TextNdefRtd textNdefRtd = new TextNdefRtd();
                    textNdefRtd.encode = ndefTextRtd.getEncode();
                    textNdefRtd.text = ndefTextRtd.getText();
                    textNdefRtd.languageCode = ndefTextRtd.getLanguageCode();
                    mNfcUserMessageRecord.textArray[i] = textNdefRtd;
                }
            }

            if (nfcUserMessageRecord.getUriArray() != null && nfcUserMessageRecord.getUriArray().length > 0) {
                int len = nfcUserMessageRecord.getUriArray().length;
                LogUtils.debug("uriArray isn't null, len:{}", len);
                mNfcUserMessageRecord.uriArray = new UriNdefRtd[len];
                for (int i = 0; i < len; i++) {
                    NdefUriRtd ndefUriRtd = nfcUserMessageRecord.getUriArray()[i];
                    UriNdefRtd uriNdefRtd = new UriNdefRtd();
                    uriNdefRtd.uiProtocol = ndefUriRtd.getUiProtocol();
                    uriNdefRtd.uri = ndefUriRtd.getUri();
                    mNfcUserMessageRecord.uriArray[i] = uriNdefRtd;
                }
            }

            if (nfcUserMessageRecord.getAarArray() != null && nfcUserMessageRecord.getAarArray().length > 0) {
                int len = nfcUserMessageRecord.getAarArray().length;
                LogUtils.debug("AarArray isn't null, len:{}", len);
                mNfcUserMessageRecord.AarArray = new AarNdefRtd[len];
                for (int i = 0; i < len; i++) {
                    NdefAarRtd ndefAarRtd = nfcUserMessageRecord.getAarArray()[i];
                    AarNdefRtd aarNdefRtd = new AarNdefRtd();
                    aarNdefRtd.packageName = ndefAarRtd.getPackageName();
                    mNfcUserMessageRecord.AarArray[i] = aarNdefRtd;
                }
            }

            if (nfcUserMessageRecord.getCustomArray() != null && nfcUserMessageRecord.getCustomArray().length > 0) {
                int len = nfcUserMessageRecord.getCustomArray().length;
                LogUtils.debug("customArray isn't null, len:{}", len);
                mNfcUserMessageRecord.customArray = new CustomNdefRecord[len];
                for (int i = 0; i < len; i++) {
                    NdefCustomRecord ndefCustomRecord = nfcUserMessageRecord.getCustomArray()[i];
                    CustomNdefRecord customNdefRecord = new CustomNdefRecord();
                    customNdefRecord.id = ndefCustomRecord.getId();
                    customNdefRecord.type = ndefCustomRecord.getType();
                    customNdefRecord.tnf = ndefCustomRecord.getTnf();
                    customNdefRecord.payLoad = ndefCustomRecord.getPayLoad();
                    mNfcUserMessageRecord.customArray[i] = customNdefRecord;
                }
            }

            NfcUserMessage nfcUserMessage = new NfcUserMessage();
            return nfcUserMessage.getNfcUserMessage(tagType.getValue(), mNfcUserMessageRecord);
        } catch (Exception e) {
            LogUtils.error("getNfcDataWithUserMessage error:{}", e);
        }
        return null;
    }

    @Override
    public int openNfc(NfcTagTypeEnum type, byte[] inData, int time, OnCardEmulationListener listener) {
        LogUtils.debug("openNdef type:{} timeout:{}", type, time);
        // A missing listener, tag type or data, or a non-positive timeout, returns -2 without
        // touching the running session.
        if (listener == null || type == null || inData == null || time <= 0) {
            LogUtils.error("Parameters invalid");
            return -2;
        }
        this.listener = listener;
        this.inData = inData;
        this.timeout = time;
        this.currentTagType = type;
        // Builds the doubled payload: for 64 bytes of data it holds bytes 0..63 followed again by
        // bytes 0..63.
        inDataDouble = new byte[inData.length * 2];
        System.arraycopy(inData, 0, inDataDouble, 0, inData.length);
        System.arraycopy(this.inData, 0, inDataDouble, this.inData.length, this.inData.length);
        // A previous session shares these fields and the RF module, so it is stopped first.
        // interrupt wakes it from its 20 ms sleep, and join waits until it has finished its own RF
        // power-off and close before a new thread opens RF again.
        if (null != nfcThread) {
            isRunning = false;
            try {
                LogUtils.debug("nfcThread is exist, close ----");
                nfcThread.interrupt();
                nfcThread.join();
                LogUtils.debug("join ----isInterrupted:{}", nfcThread.isInterrupted());
            } catch (Exception e) {
                LogUtils.error("openNfc error:{}", e.getMessage());
            }
            nfcThread = null;
        }
        // Set only after the old thread has been joined, because setting it earlier would let the
        // old loop keep running.
        isRunning = true;
        // The mode is read at start, so a change made by setDataHandleMode applies only to the
        // next openNfc call.
        if (isUseSpFlag) {
            nfcThread = new Thread(runnableSp);
            nfcThread.setName("NfcSpThread");
            nfcThread.start();
        } else {
            nfcThread = new Thread(runnable);
            nfcThread.setName("NfcApThread");
            nfcThread.start();
        }
        return 0;
    }

    @Override
    public int openNfcExchangeCmd(int timeout, OnCardEmulationCmdListener listener) {
        LogUtils.debug("openNfcExchangeCmd timeout:{}", timeout);
        if (listener == null || timeout <= 0) {
            LogUtils.error("Parameters invalid");
            return -2;
        }
        this.cmdListener = listener;
        this.timeout = timeout;
        // Command mode always configures the T4T identity, whatever tag type an earlier openNfc
        // chose.
        this.currentTagType = NfcTagTypeEnum.T4T;
        if (null != nfcThread) {
            isRunning = false;
            try {
                LogUtils.debug("nfcCmdThread is exist, close ----");
                nfcThread.interrupt();
                nfcThread.join();
                LogUtils.debug("join ----isInterrupted:{}", nfcThread.isInterrupted());
            } catch (Exception e) {
                LogUtils.error("openNfcExchangeCmd error:{}", e.getMessage());
            }
            nfcThread = null;
        }
        isRunning = true;
        nfcThread = new Thread(runnableCmd);
        nfcThread.setName("NfcCmdThread");
        nfcThread.start();
        return 0;
    }

    @Override
    public void closeNfc() {
        LogUtils.debug("closeNfc");
        try {
            // Cleared before the join so that the worker loop ends; the join can also wait on a
            // thread blocked in a Ddi call that does not return.
            isRunning = false;
            if (nfcThread != null) {
                try {
                    nfcThread.interrupt();
                    nfcThread.join();
                } catch (Exception e) {
                    LogUtils.error("closeNfc error:{}", e.getMessage());
                }
                nfcThread = null;
            }

            // RF is powered off and closed here even though the worker also does so on exit, so
            // closeNfc also leaves RF closed when no thread was running. Error is caught together
            // with Exception, so closeNfc never throws.
            Ddi.ddi_rf_poweroff();
            int ddiRet = Ddi.ddi_rf_close();
            LogUtils.debug("closeNfc ddi_rf_close ret:{}", ddiRet);
        } catch (Exception | Error e) {
            LogUtils.error("closeNfc error:{}", e.getMessage());
        }
    }

    @Override
    public int setUid(NfcTagTypeEnum type, byte[] uid) {
        LogUtils.debug("setUid type:{} uid:{}", type, ByteUtils.byteArray2HexString(uid));
        // Only 4-byte UIDs are accepted; anything else returns -2.
        if (type == null || uid == null || uid.length != 4) {
            LogUtils.error("Parameters invalid");
            return -2;
        }
        // Any type other than T2T sets the T4T UID. Both fields are static, so the value applies
        // to every instance and is read when a worker builds its configuration; call this before
        // openNfc for it to take effect.
        if (type == NfcTagTypeEnum.T2T) {
            T2T.NFCID1 = uid;
        } else {
            T4T.NFCID1 = uid;
        }
        return 0;

    }


    /**
     * Picks which worker the next openNfc starts: true for the SP thread, which gives the payload
     * to the RF layer, false for the AP thread, which answers reads in Java.
     */
    public void setDataHandleMode(boolean isSpHandle) {
        this.isUseSpFlag = isSpHandle;
    }

    private final Runnable runnableSp = new Runnable() {
        int ret;
        byte offset;
        int i;

        @Override
        public void run() {
            // Sized to fit the 80-byte header plus the payload, so copying the whole payload
            // always fits.
            byte[] lParam = new byte[328 + inData.length];
            int inDataLen = inData.length;
            byte[] wParam = new byte[328 + inData.length];


            LogUtils.debug("sp mode----thread:{}", Thread.currentThread());
            offset = 1;

            // The block starts with a fixed leading byte of 1, so the identity fields begin at
            // index 1.
            lParam[0] = 1;

            // UID field is fixed at 10 bytes, followed by the actual UID length
            if (currentTagType == NfcTagTypeEnum.T2T) {
                T2T mT2t = new T2T();
                System.arraycopy(T2T.NFCID1, 0, lParam, offset, T2T.NFCID1.length);
                // The pointer moves past the full 10-byte slot even for a shorter UID, so a 4-byte
                // UID fills indices 1..4, leaves zeros up to 10, and puts its length byte at index
                // 11.
                offset += 10;
                lParam[offset++] = (byte) T2T.NFCID1.length;

                System.arraycopy(mT2t.SENS_RES, 0, lParam, offset, mT2t.SENS_RES.length);
                offset += 2;

                lParam[offset++] = mT2t.SEL_RES;

                System.arraycopy(mT2t.ATS_HistoricalByte, 0, lParam, offset, mT2t.ATS_HistoricalByte.length);
                // Historical bytes get a fixed 15-byte slot at indices 15..29, and their real
                // length goes in index 30, so the identity part always ends at offset 31.
                offset += 15;
                lParam[offset++] = (byte) mT2t.ATS_HistoricalByte.length;
            } else {
                T4T mT4t = new T4T();
                System.arraycopy(T4T.NFCID1, 0, lParam, offset, T4T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T4T.NFCID1.length;

                System.arraycopy(mT4t.SENS_RES, 0, lParam, offset, mT4t.SENS_RES.length);
                offset += 2;

                lParam[offset++] = mT4t.SEL_RES;

                System.arraycopy(mT4t.ATS_HistoricalByte, 0, lParam, offset, mT4t.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT4t.ATS_HistoricalByte.length;
            }
            // lplen is 31 here; the 47 bytes skipped next stay zero and make up the rest of the
            // configuration header, which ends at offset 78.
            int lplen = offset;
            offset += 47;


            Ddi.ddi_ddi_sys_init();
            int ret = Ddi.ddi_rf_open();
            LogUtils.debug("ddi_rf_open ret:{}", ret);
            if (ret != 0) {
                isRunning = false;
                listener.onProcessResult(ret, "ddi_rf_open fail");
                return;
            }

            try {
                LogUtils.debug("offset:{} inDataLen:{}", offset, inDataLen);
                // The payload length is written big-endian into indices 78 and 79; for 300 bytes
                // these are 0x01 and 0x2C.
                lParam[offset++] = (byte) ((inDataLen & 0xff00) >> 8);
                lParam[offset++] = (byte) (inDataLen & 0xff);
                // 31 + 49 = 80 covers the 47 zero bytes and the two length bytes, so the payload
                // starts at index 80.
                lplen += 49;
                System.arraycopy(inData, 0, lParam, offset, inDataLen);
                offset = (byte) (offset + inDataLen);
            } catch (Exception e) {
                LogUtils.error("current thread:{} ", Thread.currentThread());
                LogUtils.error("Added inData error", e);
                return;
            }
            // The total length sent is 80 plus the payload length, for example 380 for a 300-byte
            // payload.
            lplen += inDataLen;

            // wplen is a one-element array so the native call can report back how many bytes it
            // wrote into wParam.
            int[] wplen = {1};
            wParam[0] = 0;

            LogUtils.debug("lplen:{}", lplen);
            LogUtils.debug("配置信息lParam:{}", ByteUtils.byteArray2HexString(java.util.Arrays.copyOfRange(lParam, 0, lplen)));
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_CONFIG, lplen, lParam, wplen, wParam);
            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);

            if (ret != 0) {
                listener.onProcessResult(ret, "ddi_rf_ioctl_for_java fail ret:" + ret);
                return;
            }

            ret = Ddi.ddi_rf_poweron(0x80000000);
            LogUtils.debug("ddi_rf_poweron ret:{}", ret);
            if (ret != 0) {
                listener.onProcessResult(ret, "ddi_rf_poweron fail ret:" + ret);
                return;
            }

            // The SP answers the reader itself; here only the status is polled until timeout or close
            long currentTime = System.currentTimeMillis();
            // The payload was given to the RF layer along with the configuration, so this loop
            // only tracks elapsed time and status until timeout or until isRunning is cleared by
            // closeNfc or openNfc.
            while (isRunning) {
                try {
                    if (System.currentTimeMillis() - currentTime > timeout * 1000L) {
                        LogUtils.debug("timeout");
                        isRunning = false;
                        listener.onProcessResult(-3, "timeout");
                        break;
                    }
                    ret = Ddi.ddi_rf_get_status();
                    LogUtils.debug("ddi_rf_get_status ret: {}", ret);
                    // Only status TYPE_T2T skips the 20 ms pause; any other status waits before
                    // polling again.
                    if (ret != TYPE_T2T) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            LogUtils.error("Thread sleep 100ms exception:{}", e.toString());
                        }
                    }
                } catch (Exception e) {
                    LogUtils.error("Thread exception", e);
                    if (listener != null) {
                        listener.onProcessResult(-1, "Thread exception: " + e.getMessage());
                    }
                }
            }


            // Reached after a timeout or after isRunning was cleared, so RF is released whichever
            // way the loop ended.
            Ddi.ddi_rf_poweroff();
            ret = Ddi.ddi_rf_close();

            LogUtils.debug("ddi_rf_close ret:{}", ret);

        }
    };

    private final Runnable runnable = new Runnable() {
        int ret;
        int lplen;
        byte offset;
        // One buffer serves three uses in turn: the configuration block, the length prefix of each
        // fetch request, and the 16-byte read reply.
        byte[] lParam = new byte[328];
        byte[] wParam = new byte[328];
        int[] wplen = new int[1];

        @Override
        public void run() {

            offset = 1;
            lParam[0] = 1;
            LogUtils.debug("ap mode----thread:{}", Thread.currentThread());
            // UID field is fixed at 10 bytes, followed by the actual UID length
            if (currentTagType == NfcTagTypeEnum.T2T) {
                T2T mT2t = new T2T();
                System.arraycopy(T2T.NFCID1, 0, lParam, offset, T2T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T2T.NFCID1.length;

                System.arraycopy(mT2t.SENS_RES, 0, lParam, offset, mT2t.SENS_RES.length);
                offset += 2;

                lParam[offset++] = mT2t.SEL_RES;

                System.arraycopy(mT2t.ATS_HistoricalByte, 0, lParam, offset, mT2t.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT2t.ATS_HistoricalByte.length;
            } else {
                T4T mT4t = new T4T();
                System.arraycopy(T4T.NFCID1, 0, lParam, offset, T4T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T4T.NFCID1.length;

                System.arraycopy(mT4t.SENS_RES, 0, lParam, offset, mT4t.SENS_RES.length);
                offset += 2;

                lParam[offset++] = mT4t.SEL_RES;

                System.arraycopy(mT4t.ATS_HistoricalByte, 0, lParam, offset, mT4t.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT4t.ATS_HistoricalByte.length;
            }
            // lplen is 78 here: the AP configuration carries no payload length or data, because
            // reads are answered below from inData.
            lplen = offset + 47;

            Ddi.ddi_ddi_sys_init();
            ret = Ddi.ddi_rf_open();
            LogUtils.debug("ddi_rf_open ret:{}", ret);
            if (ret != 0) {
                isRunning = false;
                listener.onProcessResult(ret, "ddi_rf_open fail");
                return;
            }

            wplen[0] = 1;
            wParam[0] = 0;

            LogUtils.debug("lplen:{}", lplen);
            LogUtils.debug("配置信息lParam:{}", ByteUtils.byteArray2HexString(java.util.Arrays.copyOfRange(lParam, 0, lplen)));
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_CONFIG, lplen, lParam, wplen, wParam);
            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
            LogUtils.debug("wParam:{}", ByteUtils.byteArray2HexString(java.util.Arrays.copyOfRange(wParam, 0, wplen[0])));
            if (ret != 0) {
                listener.onProcessResult(ret, "ddi_rf_ioctl_for_java fail ret:" + ret);
                return;
            }

            ret = Ddi.ddi_rf_poweron(0x80000000);
            LogUtils.debug("ddi_rf_poweron ret:{}", ret);
            if (ret != 0) {
                listener.onProcessResult(ret, "ddi_rf_poweron fail ret:" + ret);
                return;
            }

            long currentTime = System.currentTimeMillis();
            // Set when the reader sends a halt. It is not cleared again in this run, so after a
            // halt the inner loop is skipped and the thread only waits for timeout or close.
            boolean isHaltFlag = false;
            // Each outer pass checks the timeout, then polls status; until status is TYPE_T2T or
            // TYPE_T4T it sleeps 20 ms and polls again.
            while (isRunning) {
                try {
                    if (System.currentTimeMillis() - currentTime > timeout * 1000L) {
                        LogUtils.debug("timeout");
                        isRunning = false;
                        listener.onProcessResult(-3, "timeout");
                        break;
                    }
                    ret = Ddi.ddi_rf_get_status();
                    LogUtils.debug("ddi_rf_get_status ret: {}", ret);
                    if (ret != TYPE_T2T && ret != TYPE_T4T) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            LogUtils.error("Thread sleep 100ms exception:{}", e.toString());
                        }
                        continue;
                    }
                    // Command loop: it fetches one reader command per pass and does not check the
                    // timeout, so it ends only on a halt, a fetch result other than 0 or -2, or a
                    // cleared isRunning.
                    while (!isHaltFlag) {
                        byte[] byteLenL = new byte[4];
                        // The fetch request is the buffer's capacity written big-endian into its
                        // first 4 bytes; 328 becomes 00 00 01 48.
                        byteLenL[0] = (byte) ((lParam.length >> 24) & 0xFF);
                        byteLenL[1] = (byte) ((lParam.length >> 16) & 0xFF);
                        byteLenL[2] = (byte) ((lParam.length >> 8) & 0xFF);
                        byteLenL[3] = (byte) (lParam.length & 0xFF);
                        System.arraycopy(byteLenL, 0, lParam, 0, byteLenL.length);
                        lplen = byteLenL.length;
                        wplen[0] = 1;
                        wParam[0] = 0;
                        LogUtils.debug("lParam:{}", ByteUtils.byteArray2HexString(java.util.Arrays.copyOfRange(lParam, 0, lplen)));
                        ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_GET_CMD, lplen, lParam, wplen, wParam);
                        LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
                        // A result of -2 means another fetch is made at once, with no sleep and no
                        // check of isRunning.
                        if (-2 == ret) {
                            continue;
                        }
                        if (ret == 0) {
                            LogUtils.debug("wParam:{}", ByteUtils.byteArray2HexString(java.util.Arrays.copyOfRange(wParam, 0, wplen[0])));
                            // A 4-byte command whose first byte is 0x30 is treated as a read, with
                            // the block number in its second byte.
                            if (wParam[0] == 0x30 && wplen[0] == 4) {
                                //调用 读块 函数操作
                                int start_block_no = wParam[1];
                                // Turns the signed byte into 0..255: 0xC8 is read as -56, becomes
                                // 0x48 = 72 after the mask, and 72 + 0x80 = 200.
                                if (start_block_no < 0) {
                                    start_block_no &= 0x7F;
                                    start_block_no += 0x80;
                                }
                                LogUtils.debug("start_block_no:{}", start_block_no);
                                // The buffer is zeroed here, which overwrites the configuration
                                // bytes; they were already sent, and the next fetch rewrites the
                                // first 4 bytes.
                                Arrays.fill(lParam, (byte) 0x00);
                                int nIndex = 0;
                                // Blocks are 4 bytes and each reply is 16 bytes, which is four
                                // blocks. With 64 bytes of data, block 14 starts at byte 56; since
                                // 56 + 16 = 72 is past the 64-byte payload but within the 128-byte
                                // doubled copy, the reply is bytes 56..63 followed by bytes 0..7.
                                if (start_block_no * 4 + 16 <= inData.length) {
                                    System.arraycopy(inData, start_block_no * 4, lParam, nIndex, 16);
                                } else if (start_block_no * 4 + 16 <= inDataDouble.length) {
                                    System.arraycopy(inDataDouble, start_block_no * 4, lParam, nIndex, 16);
                                } else {
                                    LogUtils.error("start_block_no out of range:{}", start_block_no);
                                    // If a read would pass the end of the doubled copy, no reply
                                    // is sent and the next command is fetched.
                                    continue;
                                }
                                nIndex += 16;
                                LogUtils.debug("lParam 2: {}", ByteUtils.byteArray2HexString(java.util.Arrays.copyOfRange(lParam, 0, nIndex)));
                                ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_SET_RESPONSE, nIndex, lParam, wplen, wParam);
                                LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
                                if (ret != 0) {
                                    continue;
                                }
                            } else if (wParam[0] == (byte) 0x50 && (wParam[1] & 0xFF) == 0 && wplen[0] == 4) {
                                LogUtils.debug("HLTA");
                                isHaltFlag = true;
                                break;
                            } else {
                                // Any other command from the reader is logged and gets no reply.
                                LogUtils.debug("err: fail to identify. tips:{}", hex2String(wParam, wplen[0]));
                            }
                        } else {

                            // A fetch result other than 0 or -2 goes back to the outer loop, which
                            // re-checks the timeout and status.
                            break;
                        }
                        if (!isRunning) {
                            break;
                        }
                    }


                } catch (Exception e) {
                    // An exception, from a Ddi call or from the listener, is reported as -1 and
                    // the loop goes on, so a session ends only by timeout or close.
                    LogUtils.error("Thread exception", e);
                    if (listener != null) {
                        listener.onProcessResult(-1, "Thread exception: " + e.getMessage());
                    }
                }
            }


            // RF is powered off and closed on every normal exit from the polling loop.
            Ddi.ddi_rf_poweroff();
            ret = Ddi.ddi_rf_close();

            LogUtils.debug("ddi_rf_close ret:{}", ret);

        }
    };

    private final Runnable runnableCmd = new Runnable() {
        int ret;
        int i;
        int lplen;
        byte offset;
        // A 2048-byte buffer, so commands and replies can be longer than in the AP thread; its
        // capacity is the length prefix sent with each fetch.
        final byte[] lParam = new byte[2048];
        final byte[] wParam = new byte[328];
        final int[] wplen = new int[1];

        @Override
        public void run() {
            offset = 1;
            lParam[0] = 1;

            LogUtils.debug("T4T apdu cmd----thread:{}", Thread.currentThread());

            // UID field is fixed at 10 bytes, followed by the actual UID length
            if (currentTagType == NfcTagTypeEnum.T2T) {
                T2T mT2t = new T2T();
                System.arraycopy(T2T.NFCID1, 0, lParam, offset, T2T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T2T.NFCID1.length;

                System.arraycopy(mT2t.SENS_RES, 0, lParam, offset, mT2t.SENS_RES.length);
                offset += 2;

                lParam[offset++] = mT2t.SEL_RES;

                System.arraycopy(mT2t.ATS_HistoricalByte, 0, lParam, offset, mT2t.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT2t.ATS_HistoricalByte.length;
            } else {
                T4T mT4t = new T4T();
                System.arraycopy(T4T.NFCID1, 0, lParam, offset, T4T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T4T.NFCID1.length;

                System.arraycopy(mT4t.SENS_RES, 0, lParam, offset, mT4t.SENS_RES.length);
                offset += 2;

                lParam[offset++] = mT4t.SEL_RES;

                System.arraycopy(mT4t.ATS_HistoricalByte, 0, lParam, offset, mT4t.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT4t.ATS_HistoricalByte.length;
            }
            // lplen is 78, the same header without payload as in the AP thread.
            lplen = offset + 47;

            Ddi.ddi_ddi_sys_init();
            ret = Ddi.ddi_rf_open();
            LogUtils.debug("ddi_rf_open ret:{}", ret);
            if (ret != 0) {
                isRunning = false;
                // Unlike the other threads, this thread closes RF on each setup failure and
                // reports it through onExchangeCmd with null data.
                Ddi.ddi_rf_close();
                cmdListener.onExchangeCmd(ret, "ddi_rf_open fail", null);
                return;
            }

            wplen[0] = 1;
            wParam[0] = 0;

            LogUtils.debug("lplen:{}", lplen);
            LogUtils.debug("配置信息lParam:{}", ByteUtils.byteArray2HexString(java.util.Arrays.copyOfRange(lParam, 0, lplen)));
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_CONFIG, lplen, lParam, wplen, wParam);
            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
            LogUtils.debug("wParam:{}", ByteUtils.byteArray2HexString(java.util.Arrays.copyOfRange(wParam, 0, wplen[0])));
            if (ret != 0) {
                isRunning = false;
                Ddi.ddi_rf_close();
                cmdListener.onExchangeCmd(ret, "config parameters fail", null);
                return;
            }

            ret = Ddi.ddi_rf_poweron(0x80000000);
            LogUtils.debug("ddi_rf_poweron ret:{}", ret);
            if (ret != 0) {
                isRunning = false;
                Ddi.ddi_rf_close();
                cmdListener.onExchangeCmd(ret, "powerOn fail", null);
                return;
            }

            long currentTime = System.currentTimeMillis();
            while (isRunning) {
                try {
                    if (System.currentTimeMillis() - currentTime > timeout * 1000L) {
                        LogUtils.debug("timeout");
                        isRunning = false;
                        cmdListener.onExchangeCmd(-3, "timeout", null);
                        break;
                    }
                    ret = Ddi.ddi_rf_get_status();
                    LogUtils.debug("ddi_rf_get_status ret: {}", ret);
                    // Only status TYPE_T2T or TYPE_T4T starts command exchange; any other status
                    // is polled again at once, with no pause.
                    if ((ret == TYPE_T2T) || (ret == TYPE_T4T)) {
                        while (isRunning) {
                            byte[] byteLenL = new byte[4];
                            // The length prefix is 2048 written big-endian, giving 00 00 08 00.
                            byteLenL[0] = (byte) ((lParam.length >> 24) & 0xFF);
                            byteLenL[1] = (byte) ((lParam.length >> 16) & 0xFF);
                            byteLenL[2] = (byte) ((lParam.length >> 8) & 0xFF);
                            byteLenL[3] = (byte) (lParam.length & 0xFF);
                            System.arraycopy(byteLenL, 0, lParam, 0, byteLenL.length);
                            lplen = byteLenL.length;
                            wplen[0] = 1;
                            wParam[0] = 0;
                            LogUtils.debug("lParam:{}", ByteUtils.byteArray2HexString(java.util.Arrays.copyOfRange(lParam, 0, lplen)));
                            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_GET_CMD, lplen, lParam, wplen, wParam);
                            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
                            if (-2 == ret) {
                                continue;
                            }
                            if (ret == 0) {
                                LogUtils.debug("wParam:{}", ByteUtils.byteArray2HexString(java.util.Arrays.copyOfRange(wParam, 0, wplen[0])));
                                // The listener gets ret 0, an empty message and a copy of exactly
                                // wplen[0] command bytes; whatever it returns is sent to the
                                // reader as the reply.
                                byte[] responseData = cmdListener.onExchangeCmd(ret, "", java.util.Arrays.copyOfRange(wParam, 0, wplen[0]));
                                LogUtils.debug("responseData:{}", ByteUtils.byteArray2HexString(responseData));
                                // A null reply sends nothing, and the next command is fetched.
                                if (responseData != null) {
                                    ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_SET_RESPONSE, responseData.length, responseData, wplen, wParam);
                                    LogUtils.debug("ddi_rf_ioctl_for_java ret:{}", ret);
                                }
                            } else {
                                // A fetch result other than 0 or -2 returns to the outer loop,
                                // which re-checks the timeout and status.
                                break;
                            }
                            if (!isRunning) {
                                break;
                            }
                        }

                    }
                } catch (Exception e) {
                    // A listener or Ddi exception is reported as -1 and the session continues
                    // until timeout or close.
                    LogUtils.error("Thread exception", e);
                    if (cmdListener != null) {
                        cmdListener.onExchangeCmd(-1, "Thread exception:" + e.getMessage(), null);
                    }
                }
            }

            // RF is released after the loop ends, whether by timeout or by a cleared isRunning.
            Ddi.ddi_rf_poweroff();
            ret = Ddi.ddi_rf_close();

            LogUtils.debug("ddi_rf_close ret:{}", ret);

        }
    };
}
