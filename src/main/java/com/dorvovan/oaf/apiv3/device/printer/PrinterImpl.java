/*
 * Queues print items (plain or two-column text, images, barcodes, QR codes) as PrinterData entries
 * and prints them on a thermal printer through the Ddi native calls. startPrint opens the printer
 * and applies the gray level. It then hands the queue and a Handler running on a new "Printer"
 * HandlerThread to PrinterDataConvert. That Handler receives MSG_START messages carrying byte
 * buffers to print, and a MSG_OVER message that feeds paper, waits for the printer, clears the
 * queue, closes the printer, stops the thread and reports to the listener. A non-null mHandler
 * marks a running job, and both initPrinter and startPrint refuse to act while it is set. Raw
 * driver status values are mapped to this API's codes by convertStatus.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libgencode.GenCode;
import com.dorvovan.oaf.apiv3.Model;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Package-private implementation; the Context is used only to find the app's files directory for
 * the temporary barcode and QR images.
 */
class PrinterImpl implements Printer {
    private final String TAG = "PrinterService";
    private Context mContext;
    private Handler mHandler;
    /**
     * Copied into each PrinterData when it is appended, so a change affects only items added
     * afterwards; initPrinter resets it to 2.
     */
    private int letterSpacing = 2;//字间距，默认2px
    /**
     * Callers append to this list while the printer thread clears it in handlePrintOver; a
     * copy-on-write list lets those happen from different threads without
     * ConcurrentModificationException during iteration.
     */
    private List<PrinterData> printerDatas = new CopyOnWriteArrayList<>();
    /**
     * Starts true and turns false for good the first time a newer driver call throws or is
     * missing; initPrinter does not reset it.
     */
    private boolean isSupportNewInterface = true;
    /**
     * Sent to the driver in preparePrint; LEVEL_0 also forces the FONT_SMALL type byte on every
     * buffer in handleInsertPrintData.
     */
    private GrayLevelEnum level;
    /**
     * Maps a regular ASCII dot-matrix font to its bold form; the last three entries map a font to
     * itself, so a font that is already bold stays unchanged.
     */
    private HashMap<DotMatrixFontEnum, DotMatrixFontEnum> ascFontEntityMap;
    /**
     * Passed to PrinterDataConvert only when non-null; the setter ignores null, so only
     * initPrinter clears it.
     */
    private Typeface typeface;
    /**
     * Values of Message.what handled by the print Handler created in startPrint.
     */
    public static final int MSG_START = 0;//开始打印
    public static final int MSG_OVER = 1;//打印完成
    /**
     * Default invert flag copied into each new item; a LineOptionEntity passed to an append call
     * can override it.
     */
    private boolean isInvert = false;

    /**
     * mHandler is still null here, so the initPrinter call always resets the state and returns 0.
     */
    PrinterImpl(Context context) {
        this.mContext = context;

        initPrinter();
    }

    @Override
    public int initPrinter() {
        // While a job is running, the queued data and the settings are left as they are.
        if (mHandler != null) {//打印未结束
            return -1004;
        }

        // Drops any items queued but never printed, so the next job starts empty.
        printerDatas.clear();

        letterSpacing = 2;

        level = GrayLevelEnum.LEVEL_1;

        typeface = null;
        // 初始化字号map
        initAscFontEntityMap();
        isInvert = false;
        return 0;
    }

    /**
     * 初始化字号map
     */
    private void initAscFontEntityMap() {
        // Built only once; later resets reuse the same map.
        if (ascFontEntityMap == null) {
            ascFontEntityMap = new HashMap<>();
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_8X16, DotMatrixFontEnum.ASC_SONG_BOLD_8X16);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_12X24, DotMatrixFontEnum.ASC_SONG_BOLD_12X24);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_16X24, DotMatrixFontEnum.ASC_SONG_BOLD_16X24);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_16X32, DotMatrixFontEnum.ASC_SONG_BOLD_16X32);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_16X48, DotMatrixFontEnum.ASC_SONG_BOLD_16X48);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_12X24, DotMatrixFontEnum.ASC_MYuen_BOLD_12X24);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_16X24, DotMatrixFontEnum.ASC_MYuen_BOLD_16X24);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_16X32, DotMatrixFontEnum.ASC_MYuen_BOLD_16X32);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_16X48, DotMatrixFontEnum.ASC_MYuen_BOLD_16X48);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_24X48, DotMatrixFontEnum.ASC_SONG_BOLD_24X48);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_BOLD_20X32, DotMatrixFontEnum.ASC_MYuen_BOLD_20X32);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_BOLD_28X48, DotMatrixFontEnum.ASC_SONG_BOLD_28X48);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_BOLD_16X16, DotMatrixFontEnum.ASC_SONG_BOLD_16X16);
        }
    }

    @Override
    public void setLetterSpacing(int letterSpacing) {
        // Zero is accepted (appendBarcode relies on it); only negative values are ignored.
        if (letterSpacing < 0) {
            return;
        }

        this.letterSpacing = letterSpacing;
    }

    @Override
    public void setGray(GrayLevelEnum level) {
        if (level == null) {
            return;
        }

        this.level = level;
    }

    @Override
    public void setTypeface(Typeface typeface) {
        if (typeface == null) {
            return;
        }
        this.typeface = typeface;
    }


    @Override
    public void setInvert(boolean isInvert) {
        this.isInvert = isInvert;
    }

    /**
     * Returns -2 when the listener is null, and -1001 when the queue is empty, with no callback in
     * either case. When the printer is busy or preparePrint fails, it returns 0 and reports the
     * code through the listener. On success it returns 0 at once, and the final result reaches the
     * listener later on the printer thread.
     */
    @Override
    public int startPrint(final boolean rollPaperEnd, final OnPrintListener listener) {
        if (listener == null) {
            return -2;
        }

        if (mHandler != null) {//打印未结束
            LogUtils.error("printer busy");
            listener.onPrintResult(-1004);
            return 0;
        }

        if (printerDatas.size() == 0) {
            LogUtils.debug("Printer", "打印数据为空");
            return -1001;
        }

        LogUtils.debug("开始打印");

        //转化数据
        int printReturn = preparePrint();
        // mHandler is still null here, so another start can be tried; the queue is kept.
        if (printReturn != 0) {
            listener.onPrintResult(printReturn);

            return 0;
        }

        //子线程打印
        final PrinterDataConvert dataConvert = new PrinterDataConvert(printerDatas);

        if (typeface != null) {
            dataConvert.setTypeface(typeface);
        }

        // One thread per job; handlePrintOver quits its looper, which ends the thread.
        HandlerThread thread = new HandlerThread("Printer");
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START:
                        // A buffer that arrives after the job has been torn down is dropped
                        // instead of being sent to the driver.
                        if (mHandler == null) {
                            break;
                        }

                        byte[] buffer = (byte[]) msg.obj;
                        // msg.arg1 reaches handleInsertPrintData only as a logging value.
                        int printReturn = handleInsertPrintData(buffer, msg.arg1);
                        if (printReturn != 0) {
                            // The conversion side may already have finished and have no handler,
                            // hence the null check; the stop request (what 3) is put at the front
                            // of its queue.
                            Handler convertHandler = dataConvert.getHandler();
                            if (convertHandler != null) {
                                // 通知转换线程停止
                                convertHandler.sendMessageAtFrontOfQueue(convertHandler.obtainMessage(3));
                            }
                            // Sent at the front so it runs before any MSG_START still queued; arg1
                            // carries the failure code that handlePrintOver reports.
                            this.sendMessageAtFrontOfQueue(this.obtainMessage(MSG_OVER, printReturn, 0));
                        }
                        break;
                    case MSG_OVER:
                        // Pending buffers are discarded so nothing prints after the job is
                        // declared over.
                        this.removeMessages(MSG_START);

                        // arg1 is the job result: 0 takes the feed-and-wait path in
                        // handlePrintOver, and anything else reads the driver status.
                        handlePrintOver(msg.arg1, rollPaperEnd, listener);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        dataConvert.convert(mHandler);

        return 0;
    }

    /**
     * 打印前的准备
     */
    private int preparePrint() {
        //打印机打开
        int result = Ddi.ddi_thmprn_open();
        if (result != 0) {
            return convertStatus(result);
        }

        // setGray and initPrinter never store null, so this check only matters if the field is
        // changed elsewhere. The return value of the gray call is not checked.
        if (level != null) {
            LogUtils.debug("current gray level:{}", level);
            switch (level) {
                case LEVEL_0:
                    Ddi.ddi_thmprn_ioctl_setGray(0);
                    break;
                case LEVEL_1:
                    Ddi.ddi_thmprn_ioctl_setGray(1);
                    break;
                case LEVEL_2:
                    Ddi.ddi_thmprn_ioctl_setGray(2);
                    break;
                case LEVEL_3:
                    Ddi.ddi_thmprn_ioctl_setGray(3);
                    break;
                case LEVEL_4:
                    Ddi.ddi_thmprn_ioctl_setGray(4);
                    break;
                // Any other enum constant falls back to gray 1 and is stored, so later reads see
                // LEVEL_1.
                default:
                    level = GrayLevelEnum.LEVEL_1;
                    Ddi.ddi_thmprn_ioctl_setGray(1);
                    break;
            }
        }

        return 0;
    }

    /**
     * The last byte of buffer is the print type and the bytes before it are the image data. A
     * 49-byte buffer sends 48 data bytes with byte 48 as type. Returns 0 on success, the result of
     * waitForFinish when the driver returns 1, and -1001 for any other non-zero result.
     */
    private int handleInsertPrintData(byte[] buffer, int type) {
        LogUtils.debug("handleInsertPrintData type:{}", Integer.valueOf(type));
        try {
            if (isSupportNewInterface) {
                if (level != null && level == GrayLevelEnum.LEVEL_0) {//加深模式时使用小号字体类型
                    // The buffer is changed in place; FONT_SMALL has ordinal 1, so in LEVEL_0
                    // every buffer is sent with type 1.
                    buffer[buffer.length - 1] = (byte) (PrintTypeEnum.FONT_SMALL.ordinal());
                }
                // If this throws or the native method is missing, the catch below turns the newer
                // interface off, so the print call that follows already uses the older function.
                Ddi.ddi_thmprn_param_set(buffer[buffer.length - 1], 0, 0, 0, 0);
            }
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            LogUtils.error("不支持新打印接口");
            isSupportNewInterface = false;
        }

        int result;
        if (isSupportNewInterface) {
            try {
                result = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(buffer, buffer.length - 1);
            } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
                LogUtils.error("不支持新打印接口");
                isSupportNewInterface = false;
                // Fallback for a driver without the spacing-aware call; the flag makes all later
                // buffers go straight to this call.
                result = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(buffer, buffer.length - 1);
            }
        } else {
            result = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(buffer, buffer.length - 1);
        }

        LogUtils.debug("ddi打印返回值{}", result);

        if (result != 0) {
            // A driver result of 1 means the job waits until the printer is no longer busy; the
            // converted status becomes this buffer's result.
            if (result == 1) {
                return waitForFinish();
            }
            return -1001;
        }

        return 0;
    }

    /**
     * printResult starts at -1001 and is replaced only by a non-zero converted status or by
     * waitForFinish. Teardown order matters: mHandler is cleared before the listener runs, so the
     * callback can start a new job at once.
     */
    private void handlePrintOver(int result, boolean rollPaperEnd, OnPrintListener listener) {
        int printResult = -1001;
        if (result == 0) {
            if (rollPaperEnd) {
                // Feed length is chosen per device: 140 by default, 90 for one Build.MODEL, 165
                // when Model.isSecondDisplay(), 190 when Model.isN92B(). The later check wins, so
                // 190 replaces 165 when both are true.
                int feedPaperLength = 140;
                if (Build.MODEL.equals("G870")) {
                    feedPaperLength = 90;
                }
                try {
                    if (Model.isSecondDisplay()) {
                        LogUtils.debug("==============SecondDisplay==================");
                        feedPaperLength = 165;
                    }
                    if (Model.isN92B()) {
                        LogUtils.debug("==============N92B==================");
                        feedPaperLength = 190;
                    }
                } catch (Exception e) {
                    LogUtils.debug("ro.xgd.ckd not exist");
                    e.printStackTrace();
                }
                LogUtils.debug("feedPaperLength:{}", feedPaperLength);
                result = Ddi.ddi_thmprn_feed_paper(feedPaperLength);

                // Any non-zero feed result is turned into -1001 so the status branch below runs.
                if (result != 0) {
                    result = -1001;
                }
            }
            if (result == 0) {
                printResult = waitForFinish();
            } else {
                // Status 1 converts to 0, which does not replace the default, so a failed feed on
                // an idle printer still reports -1001.
                int convertResult = convertStatus(Ddi.ddi_thmprn_get_status());
                if (convertResult != 0) {
                    printResult = convertResult;
                }
            }
        } else {
            int convertResult = convertStatus(Ddi.ddi_thmprn_get_status());
            if (convertResult != 0) {
                printResult = convertResult;
            }
        }

        printerDatas.clear();

        //关闭打印
        Ddi.ddi_thmprn_close();
        // Quitting the looper ends the thread after this message; anything still queued is never
        // handled.
        mHandler.getLooper().quit();
        mHandler = null;

        // Runs on the printer thread, not the thread that called startPrint.
        listener.onPrintResult(printResult);
    }

    /**
     * Opens the printer, reads and converts the status, then closes it. An open failure returns
     * the converted open code without calling close. A thrown Exception or link error returns -1.
     */
    @Override
    public int getStatus() {
        try {
            //打印机打开
            int result = Ddi.ddi_thmprn_open();
            if (result != 0) {
                return convertStatus(result);
            }
            result = Ddi.ddi_thmprn_get_status();
            LogUtils.debug("获取打印机的状态为：" + result);
            result = convertStatus(result);
            //打印机关闭
            Ddi.ddi_thmprn_close();
            return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int appendPrnStr(String printStr, int fontSize, AlignEnum alignEnum, boolean isBoldFont) {
        LineOptionEntity lineOptionEntity = new LineOptionEntity();
        lineOptionEntity.setBold(isBoldFont);
        lineOptionEntity.setInvert(isInvert);
        return appendPrnStr(printStr, fontSize, alignEnum, lineOptionEntity);
    }

    @Override
    public int appendPrnStr(String printStr, int fontSize, AlignEnum alignEnum, LineOptionEntity lineOptionEntity) {
        try {
            //参数检查
            if (TextUtils.isEmpty(printStr)) {
                return -1006;
            }

            if (fontSize < 0) {
                return -1006;
            }

            if (alignEnum == null) {
                return -1006;
            }

            PrinterData printerData = new PrinterData();
            printerData.setType(0);
            printerData.setFontSize(fontSize);
            switch (alignEnum) {
                case LEFT:
                    printerData.setAlignType(0);
                    break;
                case RIGHT:
                    printerData.setAlignType(1);
                    break;
                case CENTER:
                    printerData.setAlignType(2);
                    break;
            }
            printerData.setText(printStr);
            printerData.setInvert(isInvert);
            printerData.setLetterSpacing(letterSpacing);
            if (lineOptionEntity != null) {
                printerData.setUnderline(lineOptionEntity.isUnderline());
                printerData.setMarginLeft(lineOptionEntity.getMarginLeft());
                printerData.setIsBoldFont(lineOptionEntity.isBold());
                printerData.setZoomX(lineOptionEntity.isZoomX());
                printerData.setZoomY(lineOptionEntity.isZoomY());
                printerData.setInvert(lineOptionEntity.isInvert());
            }
            // The driver type FONT_BOLD (2) is used only for bold text holding a wide character.
            // For example, bold "总计" gets 2, while bold "Total" and non-bold text get FONT_SMALL
            // (1).
            if (printerData.getIsBoldFont() && isHasChinese(printStr)) {
                printerData.setDdiPrtType((byte) PrintTypeEnum.FONT_BOLD.ordinal());
            } else {
                printerData.setDdiPrtType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
            }

            // A multi-line string becomes one item per line through dealLineBreak, each a copy of
            // this item; the item itself is not queued.
            if (printStr.contains("\n")) {//存在换行
                dealLineBreak(printStr, printerData);
            } else {
                printerDatas.add(printerData);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
        return 0;
    }

    @Override
    public int appendPrnStr(String printStr, FontEntity font, AlignEnum alignEnum) {
        return appendPrnStr(printStr, font, alignEnum, null);
    }

    /**
     * A char counts as single-byte when narrowing it to a byte and widening it back gives the same
     * value. 'A' (0x41) passes. '中' (0x4E2D) becomes 0x002D, so the method returns true. Chars
     * 0x80–0xFF are also seen as wide, while 0xFF80–0xFFFF survive the round trip.
     */
    private boolean isHasChinese(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        for (char ch : content.toCharArray()) {
            if ((char) (byte) ch != ch) {
                return true;
            }
        }
        return false;
    }

    /**
     * 对应的字体是否加粗
     *
     * @param fontEntity      字体
     * @param lineOptionEntity 行选项
     * @return boolean true：加粗  false:不加粗
     */
    private boolean fontEntityIsBold(FontEntity fontEntity, LineOptionEntity lineOptionEntity) {
        // The line option can make a non-bold font bold, but it cannot make a bold font regular.
        if (fontEntity == null) {
            return false;
        }
        //字体是加粗的，或者增加的行选项是加粗的
        return fontEntity.isBold() || (lineOptionEntity != null && lineOptionEntity.isBold());
    }

    /**
     * The opposite test to isHasChinese: true if at least one char survives the byte round trip.
     * "中文" gives false and "中A" gives true.
     */
    private boolean isHasAsc(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        for (char ch : content.toCharArray()) {
            if ((char) (byte) ch == ch) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加粗时用加粗字体的英文字体代替
     */
    private void changeAscFontEntity(FontEntity fontEntity, boolean isBoldFont) {
        if (fontEntity == null || !isBoldFont) {
            return;
        }
        DotMatrixFontEnum ascFont = fontEntity.getAscFont();
        LogUtils.debug("ascFont0 " + ascFont);
        if (ascFont != null && ascFont.getWidth() >= 8) {
            if (ascFontEntityMap == null) {
                initAscFontEntityMap();
            }

            // A linear scan over the entries that finds the same value a direct get would.
            for (Map.Entry<DotMatrixFontEnum, DotMatrixFontEnum> fontEntityEntry : ascFontEntityMap.entrySet()) {
                DotMatrixFontEnum key = fontEntityEntry.getKey();
                DotMatrixFontEnum value = fontEntityEntry.getValue();
                if (ascFont.equals(key)) {
                    fontEntity.setAscFont(value);
                    return;
                }
            }
        }
    }

    @Override
    public int appendPrnStr(String printStr, FontEntity font, AlignEnum alignEnum, LineOptionEntity lineOptionEntity) {
        //参数检查
        if (TextUtils.isEmpty(printStr) ||
                font == null ||
                alignEnum == null) {
            return -1006;
        }

        try {
            //先判断中英文加粗的情况， 即判断英文是否需要加粗，中文默认加粗
            boolean isBold = fontEntityIsBold(font, lineOptionEntity);
            if (isBold && !isHasAsc(printStr)) {
                LineOptionEntity option = new LineOptionEntity();
                option.setBold(isBold);
                option.setInvert(isInvert);
                if (font.isZoomX()) {
                    option.setZoomX(true);
                }
                if (font.isZoomY()) {
                    option.setZoomY(true);
                }
                if (lineOptionEntity != null) {
                    option.setUnderline(lineOptionEntity.isUnderline());
                    option.setMarginLeft(lineOptionEntity.getMarginLeft());
                    option.setInvert(lineOptionEntity.isInvert());
                    option.setZoomX(lineOptionEntity.isZoomX());
                    option.setZoomY(lineOptionEntity.isZoomY());
                }
                // The width of the main font becomes the font size, and the line option keeps the
                // font's zoom unless lineOptionEntity overrides it.
                return appendPrnStr(printStr, font.getFont().getWidth(), alignEnum, option);//全角加粗，直接走加粗的字符串输入
            }

            //复制一份
            FontEntity fontEntity = new FontEntity(font.getFont(), font.getAscFont(), font.isZoomX(), font.isZoomY());
            fontEntity.setBold(font.isBold());

            PrinterData printerData = new PrinterData();
            printerData.setType(0);
            switch (alignEnum) {
                case LEFT:
                    printerData.setAlignType(0);
                    break;
                case RIGHT:
                    printerData.setAlignType(1);
                    break;
                case CENTER:
                    printerData.setAlignType(2);
                    break;
            }
            printerData.setText(printStr);
            printerData.setInvert(isInvert);
            //加粗时替换为加粗的英文点阵字体
            changeAscFontEntity(fontEntity, isBold);
            printerData.setDdiPrtType((byte) (PrintTypeEnum.FONT_SMALL.ordinal()));
            printerData.setIsBoldFont(false);//字型设置为非加粗

            printerData.setDotMatrixFont(fontEntity);
            printerData.setLetterSpacing(letterSpacing);

            if (fontEntity.isZoomX()) {
                printerData.setZoomX(true);
            }
            if (fontEntity.isZoomY()) {
                printerData.setZoomY(true);
            }
            // These values replace the zoom flags taken from the font even when they are false, so
            // a non-null option decides the zoom.
            if (lineOptionEntity != null) {
                printerData.setUnderline(lineOptionEntity.isUnderline());
                printerData.setMarginLeft(lineOptionEntity.getMarginLeft());
                printerData.setZoomX(lineOptionEntity.isZoomX());
                printerData.setZoomY(lineOptionEntity.isZoomY());
                printerData.setInvert(lineOptionEntity.isInvert());
            }
            if (printStr.contains("\n")) {//存在换行
                dealLineBreak(printStr, printerData);
            } else {
                printerDatas.add(printerData);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
        return 0;
    }

    @Override
    public int appendPrnStr(String leftStr, String rightStr, int fontSize, boolean isBoldFont) {
        LineOptionEntity lineOptionEntity = new LineOptionEntity();
        lineOptionEntity.setBold(isBoldFont);
        lineOptionEntity.setInvert(isInvert);
        return appendPrnStr(leftStr, rightStr, fontSize, lineOptionEntity);
    }

    @Override
    public int appendPrnStr(String leftStr, String rightStr, int fontSize, LineOptionEntity lineOptionEntity) {
        try {
            //参数检查
            if (leftStr == null ||
                    rightStr == null ||
                    (TextUtils.isEmpty(leftStr) && TextUtils.isEmpty(rightStr)) ||
                    fontSize < 0) {
                return -1006;
            }

            PrinterData printerData = new PrinterData();
            printerData.setType(0);
            printerData.setFontSize(fontSize);
            printerData.setAlignType(0);
            printerData.setText(leftStr);
            printerData.setRightText(rightStr);
            printerData.setLetterSpacing(letterSpacing);
            printerData.setInvert(isInvert);
            if (lineOptionEntity != null) {
                printerData.setUnderline(lineOptionEntity.isUnderline());
                printerData.setMarginLeft(lineOptionEntity.getMarginLeft());
                printerData.setIsBoldFont(lineOptionEntity.isBold());
                printerData.setZoomX(lineOptionEntity.isZoomX());
                printerData.setZoomY(lineOptionEntity.isZoomY());
                printerData.setInvert(lineOptionEntity.isInvert());
            }
            // Both sides are checked together; a wide character on either side makes a bold line
            // use FONT_BOLD (2).
            if (printerData.getIsBoldFont() && isHasChinese(leftStr + rightStr)) {
                printerData.setDdiPrtType((byte) PrintTypeEnum.FONT_BOLD.ordinal());
            } else {
                printerData.setDdiPrtType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
            }

            printerDatas.add(printerData);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
        return 0;
    }


    @Override
    public int appendPrnStr(String leftStr, String rightStr, FontEntity font) {
        return appendPrnStr(leftStr, rightStr, font, null);
    }

    @Override
    public int appendPrnStr(String leftStr, String rightStr, FontEntity font, LineOptionEntity lineOptionEntity) {
        //参数检查
        if (leftStr == null ||
                rightStr == null ||
                (TextUtils.isEmpty(leftStr) && TextUtils.isEmpty(rightStr)) ||
                font == null) {
            return -1006;
        }

        try {
            //判断对应的字体是否需要加粗
            boolean isBold = fontEntityIsBold(font, lineOptionEntity);
            if (isBold && !isHasAsc(leftStr + rightStr)) {
                LineOptionEntity option = new LineOptionEntity();
                option.setBold(isBold);
                if (font.isZoomX()) {
                    option.setZoomX(true);
                }
                if (font.isZoomY()) {
                    option.setZoomY(true);
                }
                if (lineOptionEntity != null) {
                    option.setUnderline(lineOptionEntity.isUnderline());
                    option.setMarginLeft(lineOptionEntity.getMarginLeft());
                    option.setZoomX(lineOptionEntity.isZoomX());
                    option.setZoomY(lineOptionEntity.isZoomY());
                }
                // The width of the main font is passed as the font size, as in the single-string
                // version.
                return appendPrnStr(leftStr, rightStr, font.getFont().getWidth(), option);//全角加粗，直接走加粗的字符串输入
            }
            //复制一份
            FontEntity fontEntity = new FontEntity(font.getFont(), font.getAscFont(), font.isZoomX(), font.isZoomY());
            fontEntity.setBold(font.isBold());

            PrinterData printerData = new PrinterData();
            printerData.setType(0);
            printerData.setAlignType(0);

            //加粗时替换为加粗的英文点阵字体
            changeAscFontEntity(fontEntity, isBold);
            printerData.setDdiPrtType((byte) (PrintTypeEnum.FONT_SMALL.ordinal()));
            printerData.setIsBoldFont(false);//字型设置为非加粗

            printerData.setDotMatrixFont(fontEntity);
            printerData.setText(leftStr);
            printerData.setRightText(rightStr);
            printerData.setLetterSpacing(letterSpacing);
            if (fontEntity.isZoomX()) {
                printerData.setZoomX(true);
            }
            if (fontEntity.isZoomY()) {
                printerData.setZoomY(true);
            }
            // Non-null option values replace the zoom flags taken from the font, as in the
            // single-string version.
            if (lineOptionEntity != null) {
                printerData.setUnderline(lineOptionEntity.isUnderline());
                printerData.setMarginLeft(lineOptionEntity.getMarginLeft());
                printerData.setZoomX(lineOptionEntity.isZoomX());
                printerData.setZoomY(lineOptionEntity.isZoomY());
            }
            printerDatas.add(printerData);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
        return 0;
    }


    @Override
    public int appendImage(Bitmap bitmap, AlignEnum alignEnum) {
        return publicAppendImage(bitmap, alignEnum, PrintTypeEnum.IMAGE_SMALL);
    }

    /**
     * Returns -1006 for null arguments and -1003 if scaling or queueing throws. Bitmaps wider than
     * 384 are scaled down by the same factor on both axes, e.g. 576x200 becomes 384x133 (factor
     * 0.667). The item has type 1, and the chosen PrintTypeEnum ordinal is its driver type byte.
     */
    private int publicAppendImage(Bitmap bitmap, AlignEnum alignEnum, PrintTypeEnum printTypeEnum) {
        // 参数检查
        if (bitmap == null ||
                alignEnum == null ||
                printTypeEnum == null) {
            return -1006;
        }

        try {
            LogUtils.debug("bitmap width {},height {}", bitmap.getWidth(), bitmap.getHeight());

            if (bitmap.getWidth() > 384) {
                //按打印宽度384等比缩放
                Matrix matrix = new Matrix();
                matrix.postScale(384 / (float) bitmap.getWidth(), 384 / (float) bitmap.getWidth());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            int imgHeight = bitmap.getHeight();

            //设置数据变量
            PrinterData printerData = new PrinterData();
            printerData.setType(1);
            printerData.setLetterSpacing(letterSpacing);
            printerData.setBitmap(bitmap);
            switch (alignEnum) {
                case LEFT:
                    printerData.setAlignType(0);
                    break;
                case RIGHT:
                    printerData.setAlignType(1);
                    break;
                case CENTER:
                    printerData.setAlignType(2);
                    break;
            }
            printerData.setDdiPrtType((byte) printTypeEnum.ordinal());
            printerDatas.add(printerData);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1003;
        }

        return 0;
    }

    @Override
    public int appendBarcode(String content, int height, int width, int fontSize, BarcodeFormatEnum barcodeFormatEnum, AlignEnum alignEnum) {
        return appendBarcode(content, height, width, fontSize, barcodeFormatEnum, alignEnum, true);
    }

    @Override
    public int appendBarcode(String content, int height, int width, int fontSize, BarcodeFormatEnum barcodeFormatEnum,
                             AlignEnum alignEnum, boolean isShowText) {
        try {
            //参数检查
            if (TextUtils.isEmpty(content) ||
                    height <= 0 ||
                    fontSize < 0 ||
                    width < 0 ||
                    barcodeFormatEnum == null ||
                    alignEnum == null) {
                return -1003;
            }

            // A font size of 0 passes validation and is raised to 1 before generation.
            if (fontSize == 0) {
                fontSize = 1;
            }

            //生成条码
            String path = mContext.getFilesDir().getAbsolutePath() + File.separator + "tmpBarcode.png";
            String barcode = GenCode.genBarcode(content, height, width, fontSize, barcodeFormatEnum.getValue(), path);
            LogUtils.debug("genBarcode code:{}", barcode);
            // A null result means generation failed; otherwise the returned string is the text
            // printed below the bars.
            if (barcode == null) {
                return -1003;
            }

            //获取位图信息
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            new File(path).delete();
            // Width is capped at 384 while height is stretched to exactly the requested value. For
            // example, a 500x80 image with height 100 scales by 0.768 and 1.25 to 384x100.
            float scale = bitmap.getWidth() > 384 ? 384 / (float) bitmap.getWidth() : 1;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, height / (float) bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            //打印内容
            PrintTypeEnum printTypeEnum = PrintTypeEnum.BARCODE_BIG;
            int result;
            if (isShowText) {
                // Letter spacing is set to 0 only while the image item is created, then restored
                // so the text line and later items use the caller's value.
                int letterSpacing = this.letterSpacing;

                setLetterSpacing(0);
                result = publicAppendImage(bitmap, alignEnum, printTypeEnum);
                setLetterSpacing(letterSpacing);

                // The text line is 20, non-bold and uses the default invert flag; its return value
                // is ignored, so the method reports only the image result.
                appendPrnStr(barcode, 20, alignEnum, false);
            } else {
                result = publicAppendImage(bitmap, alignEnum, printTypeEnum);
            }
            return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public int appendQRcode(String content, int size, AlignEnum alignEnum) {
        try {
            //参数检查
            if (TextUtils.isEmpty(content) ||
                    size <= 0 ||
                    alignEnum == null) {
                return -1003;
            }

            //生成二维码
            String path = mContext.getFilesDir().getAbsolutePath() + File.separator + "tmpQrcode.png";
            if (GenCode.genQrcode(content, 1, 1, 2, path) != 0) {
                return -1003;
            }

            //获取位图信息
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            new File(path).delete();
            Matrix matrix = new Matrix();
            matrix.postScale(size / (float) bitmap.getWidth(), size / (float) bitmap.getWidth());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            //打印内容
            PrintTypeEnum printTypeEnum = PrintTypeEnum.QRCODE_SMALL;
            // A size of 180 or more uses QRCODE_BIG (ordinal 5); smaller sizes use QRCODE_SMALL
            // (6).
            if (size >= 180) {
                printTypeEnum = PrintTypeEnum.QRCODE_BIG;
            }

            int result = publicAppendImage(bitmap, alignEnum, printTypeEnum);

            return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public int appendQRcode(String content, int size, int version, int errorLevel, AlignEnum alignEnum) {
        try {
            //参数检查
            if (TextUtils.isEmpty(content) ||
                    size <= 0 ||
                    version < 0 || version > 40 ||
                    errorLevel < 0 || errorLevel > 3 ||
                    alignEnum == null) {
                return -1003;
            }

            if (version == 0) {
                version = 1;
            }

            //生成二维码
            String path = mContext.getFilesDir().getAbsolutePath() + File.separator + "tmpQrcode.png";
            if (GenCode.genQrcode(content, version, errorLevel, 2, path) != 0) {
                return -1003;
            }

            //获取位图信息
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            new File(path).delete();
            Matrix matrix = new Matrix();
            matrix.postScale(size / (float) bitmap.getWidth(), size / (float) bitmap.getWidth());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            //打印内容
            PrintTypeEnum printTypeEnum = PrintTypeEnum.QRCODE_SMALL;
            if (size >= 180) {
                printTypeEnum = PrintTypeEnum.QRCODE_BIG;
            }

            int result = publicAppendImage(bitmap, alignEnum, printTypeEnum);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public void feedPaper(int length) {
        //参数检查
        if (length < 0) {
            return;
        }
        if (length >= 0) {
            try {
                //打印机打开
                Ddi.ddi_thmprn_open();
                //走纸
                if (Ddi.ddi_thmprn_feed_paper(length) == 0) {
                    //等待完成
                    waitForFinish();
                }
                //关闭打印
                Ddi.ddi_thmprn_close();
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cutPaper() {
        try {
            //打印机打开
            Ddi.ddi_thmprn_open();
            //走纸
            int feedPaperLength = 140;
            if (Build.MODEL.equals("G870")) {
                feedPaperLength = 90;
            }
            try {
                if (Model.isSecondDisplay()) {
                    LogUtils.debug("==============SecondDisplay==================");
                    feedPaperLength = 165;
                }
                if (Model.isN92B()) {
                    LogUtils.debug("==============N92B==================");
                    feedPaperLength = 190;
                }
            } catch (Exception e) {
                LogUtils.debug("ro.xgd.ckd error");
                e.printStackTrace();
            }
            LogUtils.debug("feedPaperLength:{}", feedPaperLength);
            if (Ddi.ddi_thmprn_feed_paper(feedPaperLength) == 0) {
                //等待完成
                waitForFinish();
                //关闭打印
                Ddi.ddi_thmprn_close();
            } else {
                Ddi.ddi_thmprn_close();

                //打印机打开
                Ddi.ddi_thmprn_open();
                int result = Ddi.ddi_thmprn_get_status();
                Ddi.ddi_thmprn_close();
                //返回状态
                convertStatus(result);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * The ordinal of each constant is the type byte sent to the driver, e.g. FONT_SMALL is 1 and
     * QRCODE_BIG is 5. Reordering or inserting constants changes the bytes sent.
     */
    private enum PrintTypeEnum {
        EXTEND,          //printx 扩展(0)
        FONT_SMALL,      //小号字体(1)
        FONT_BOLD,       //大号字体加粗(2)
        BARCODE_BIG,     //大条形码(3)
        BARCODE_SMALL,   //小条形码(4)
        QRCODE_BIG,      //大二维码(5)
        QRCODE_SMALL,    //小二维码(6)
        IMAGE_SMALL,     //小图片(7)
        IMAGE_BOLD       //大图片(8)
    }

    /**
     * Polls the driver every 100 ms and keeps looping while the converted status is -1009, which
     * is raw status 2. It returns the first other converted value, for example 0 once the raw
     * status becomes 1. An interrupt is logged and the polling goes on.
     */
    private int waitForFinish() {
        int result;
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            result = Ddi.ddi_thmprn_get_status();
            result = convertStatus(result);

        } while (result == -1009);//打印机忙时继续等待

        return result;
    }

    /**
     * Maps raw driver status to API codes: -4 to -1010, 1 to 0, 2 to -1009, 3 to -1005, 4 to
     * -1008. Any other value, including 0, becomes -1001, which is why preparePrint and getStatus
     * convert an open result only when it is non-zero.
     */
    private int convertStatus(int status) {
        int returnStatus;
        switch (status) {
            case -4:
                returnStatus = -1010;
                break;
            case 1:
                returnStatus = 0;
                break;
            case 2:
                returnStatus = -1009;
                break;
            case 3:
                returnStatus = -1005;
                break;
            case 4:
                returnStatus = -1008;
                break;
            default:
                returnStatus = -1001;
                break;
        }
        LogUtils.debug("convertStatus in {},out {}", status, returnStatus);
        return returnStatus;
    }

    /**
     * Adds one clone of printerData per line, and the template itself is never queued. Empty
     * segments between consecutive newlines become blank items, but an empty tail after the last
     * newline is dropped. For example, "A\n\nB\n" gives three items: "A", "" and "B".
     */
    private void dealLineBreak(String printStr, PrinterData printerData) {
        Pattern p = Pattern.compile("\n");
        Matcher m = p.matcher(printStr);
        int lastIndex = 0;
        PrinterData tempPrinterData;
        while (m.find()) {
            //找到这一行的数据
            String string = printStr.substring(lastIndex, m.start());
            if (!TextUtils.isEmpty(string)) {
                tempPrinterData = (PrinterData) printerData.clone();
                tempPrinterData.setText(string);
                printerDatas.add(tempPrinterData);
            } else {
                tempPrinterData = (PrinterData) printerData.clone();
                tempPrinterData.setText("");
                printerDatas.add(tempPrinterData);
            }
            lastIndex = m.start() + 1;
        }
        //最后一行的数据
        String str = printStr.substring(lastIndex);
        if (!TextUtils.isEmpty(str)) {
            tempPrinterData = (PrinterData) printerData.clone();
            tempPrinterData.setText(str);
            printerDatas.add(tempPrinterData);
        }
    }
}
