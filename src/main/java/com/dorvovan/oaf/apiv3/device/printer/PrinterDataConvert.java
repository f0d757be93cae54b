/*
 * Turns a list of print items into 1-bit BMP byte arrays on a dedicated background thread and
 * passes each result to a caller-supplied printer handler. convert() starts a HandlerThread whose
 * handler walks the list one item per MSG_START. For each item it splits over-wide text into
 * line-sized pieces, queues one MSG_CONVERT per piece, then queues the next MSG_START. MSG_CONVERT
 * renders a piece onto a 384-pixel-wide bitmap, encodes it as a BMP with one type byte appended,
 * and posts it to the printer handler. Once the iterator is exhausted, MSG_OVER sends a completion
 * message and stops the thread; every stage shares the one Paint, typeface and isSupply8 flag.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import j$.util.DesugarCollections;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PrinterDataConvert {

    /**
     * These what codes drive this class's own handler, but values 0 and 1 are also used as what on
     * messages sent to the printer handler: 0 carries converted data and 1 signals completion.
     */
    public static final int MSG_START = 0;
    public static final int MSG_CONVERT = 1;
    public static final int MSG_OVER = 2;
    public static final int MSG_TERMINATE = 3;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private List<PrinterData> printerDataList;
    private final Paint paint;
    private Handler mHandler;
    private Typeface typeface;
    /**
     * Set to true when the native adjust-spacing print call cannot be used; toBmpBytes then pads
     * the image height to a multiple of 8.
     */
    private boolean isSupply8 = false;

    public PrinterDataConvert(List<PrinterData> printerDataList) {
        this.printerDataList = DesugarCollections.synchronizedList(printerDataList);
        paint = new Paint();
        paint.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
        paint.setColor(Color.BLACK);
        paint.setLinearText(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Probes the native library once, at construction, before any conversion runs.
        setIsSupply8();
    }

    /**
     * The stored typeface is what handleStart passes to ConvertFactory; while it is null, inverted
     * items get an explicitly created font instead.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        paint.setTypeface(typeface);
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Each call starts a new thread and walks the list once through the iterator captured below;
     * getHandler returns null until this runs and again after MSG_OVER or MSG_TERMINATE.
     */
    public void convert(Handler printerHandler) {
        Iterator<PrinterData> iterator = printerDataList.iterator();
        HandlerThread handlerThread = new HandlerThread("Printer_Convert");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START:
                        LogUtils.error("sdk_handler_MSG_START, 当前线程：{}", Thread.currentThread());
                        // An empty list goes straight to MSG_OVER, so the printer handler still
                        // gets the completion message.
                        if (iterator.hasNext()) {
                            PrinterData printerData = iterator.next();
                            handleStart(printerData);
                        } else {
                            sendEmptyMessage(MSG_OVER);
                        }
                        break;
                    case MSG_CONVERT:
                        LogUtils.error("sdK_handler_MSG_CONVERT, 当前线程：{}", Thread.currentThread());
                        // Only handleStart posts MSG_CONVERT, always with a ConvertBean as obj.
                        ConvertBean bean = ConvertBean.class.cast(msg.obj);
                        handleConvert(bean.convert, bean.printerData, printerHandler);
                        break;
                    case MSG_OVER:
                        LogUtils.error("sdK_handler_MSG_OVER");
                        handleOver(printerHandler);
                        break;
                    case MSG_TERMINATE:
                        handleTerminate();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Starts the chain; every later MSG_START is queued by handleStart itself.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START));
    }

    /**
     * Removes queued work and quits the looper at once, sending nothing to the printer handler;
     * exceptions here are logged and swallowed.
     */
    private void handleTerminate() {
        try {
            mHandler.removeMessages(MSG_START);
            mHandler.removeMessages(MSG_CONVERT);
            mHandler.removeMessages(MSG_OVER);
            mHandler.getLooper().quit();
            mHandler = null;
        } catch (Exception e) {
            LogUtils.error("handleTerminate error ", e);
        }
    }

    private void handleOver(Handler printerHandler) {
        // Completion uses what 1 with arg1 0; quitSafely still delivers messages that are already
        // due before the looper stops.
        printerHandler.sendMessage(printerHandler.obtainMessage(MSG_CONVERT, 0, 0));
        mHandler.getLooper().quitSafely();
        mHandler = null;
    }

    private void handleConvert(Convert convert, PrinterData printerData, Handler printerHandler) {
        byte[] data = toFormatBmpBytes(convert, printerData);
        // arg1 carries the item type (0 text, 1 bitmap) and obj carries the BMP bytes plus the
        // trailing type byte.
        printerHandler.sendMessage(printerHandler.obtainMessage(MSG_START, printerData.getType(), 0, data));
    }

    private void handleStart(PrinterData printerData) {
        Convert convert;

        if (printerData != null && printerData.isInvert() && typeface == null) {
            convert = ConvertFactory.createConvert(printerData, Typeface.create("宋体", Typeface.NORMAL));
        } else {
            convert = ConvertFactory.createConvert(printerData, typeface);
        }

        if (printerData.getType() == 0) { // 文本
            if (printerData.isInvert()) {
                // Inverted text is drawn in white because toBitmap fills the background of
                // inverted items with black.
                paint.setColor(Color.WHITE);
            } else {
                paint.setColor(Color.BLACK);
            }

            // 判断文字宽度加左边距是否超出384，超出则按行拆分
            int rightWidth = convert.getTextWidth(paint, printerData, printerData.getText());
            // 384 is the fixed bitmap width used in toBitmap, so the text plus its left margin
            // must fit inside it.
            if (rightWidth + printerData.getMarginLeft() > 384) {
                char[] charArray = printerData.getText().toCharArray();
                int start = 0;
                int curWidth = 0;
                // Greedy split. With margin 0 and every char 24 wide, 20 chars total 480; i=0..15
                // reach exactly 384, which is not over the limit. At i=16 the sum is 408, so
                // substring(0,16) is sent and counting restarts at 24 from i=16, leaving a tail of
                // substring(16,20).
                for (int i = 0; i < charArray.length; i++) {
                    PrinterData newPrinterData;
                    int fontWidth = convert.getFontWidth(paint, printerData, charArray[i]);
                    curWidth += fontWidth;
                    if (curWidth > (384 - printerData.getMarginLeft())) {
                        String text = printerData.getText().substring(start, i);

                        newPrinterData = (PrinterData) printerData.clone();
                        newPrinterData.setText(text);
                        // Pieces emitted inside the loop drop the right-hand text; only the
                        // trailing piece sent after the loop keeps it.
                        newPrinterData.setRightText(null);
                        Message msg = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, newPrinterData));
                        mHandler.sendMessage(msg);

                        start = i;
                        curWidth = fontWidth;
                    }
                }
                // start stays 0 when no character pushed the running width past the limit, and in
                // that case the original item is sent whole.
                if (start != 0) {
                    String text = printerData.getText().substring(start, printerData.getText().length());
                    PrinterData newPrinterData = (PrinterData) printerData.clone();
                    newPrinterData.setText(text);
                    Message msg = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, newPrinterData));
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, printerData));
                    mHandler.sendMessage(msg);
                }
            } else {
                Message msg = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, printerData));
                mHandler.sendMessage(msg);
            }
        } else if (printerData.getType() == 1) {  // 位图
            Message msg = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, printerData));
            mHandler.sendMessage(msg);
        }

        // Queued after this item's pieces, so FIFO order renders all of them before the next item
        // is taken.
        mHandler.sendEmptyMessage(MSG_START);
    }

    private Bitmap toBitmap(Convert convert, PrinterData printerData) {

        int height;
        if (printerData.getType() == 0) {
            height = convert.getTextHeight(paint, printerData);
        } else {
            height = printerData.getBitmap().getHeight();
        }

        // Create an ARGB bitmap to draw the line into.
        Bitmap bmp = Bitmap.createBitmap(384, height + printerData.getLetterSpacing(), BITMAP_CONFIG);
        Canvas canvas = new Canvas(bmp);
        if (printerData.isInvert()) {
            canvas.drawColor(Color.BLACK);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        // The filter turns on anti-aliasing and bitmap filtering for every paint drawn on this
        // canvas.
        int flags = Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG;
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, flags));
        convert.drawToBitmap(bmp, canvas, paint, 0, printerData);
        return bmp;
    }


    /**
     * The probe calls the method with null and 0; any Exception, missing native link or missing
     * method sets isSupply8.
     */
    private void setIsSupply8() {
        try {
            Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(null, 0);
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            LogUtils.error("ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing is not exist");
            isSupply8 = true;
        }
    }

    private byte[] toFormatBmpBytes(Convert convert, PrinterData printerData) {
        Bitmap bitmap = toBitmap(convert, printerData);
        byte[] data = toBmpBytes(bitmap);
        // One byte is appended after the BMP, e.g. a 384x24 image is 62 + 1152 = 1214 bytes, so
        // the result is 1215.
        byte[] resultData = new byte[data.length + 1];
        System.arraycopy(data, 0, resultData, 0, data.length);
        resultData[data.length] = printerData.getDdiPrtType();
        return resultData;
    }

    private byte[] toBmpBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        //必须要8的倍数
        if (isSupply8) {
            // Rounds up to a multiple of 8, e.g. 21 → 28 >> 3 = 3 → 3 << 3 = 24.
            height = (height + 7) >> 3 << 3;
        }

        // 1 bit per pixel. Each row is padded to 32bit boundaries.
        int rowWidth = (width + 31) & ~31;
        // 14 bytes of file header, 40 of DIB header and 8 of two-entry palette make 62.
        final int pixelDataOffset = 0x3E;
        // e.g. 384 * 24 >> 3 = 1152 bytes.
        final long pixelDataSize = rowWidth * (long) height >> 3;
        final long fileSize = pixelDataSize + pixelDataOffset;
        ByteBuffer buffer = ByteBuffer.allocate((int) fileSize);

        // BITMAPFILEHEADER
        writeWord(buffer, 0x4D42);
        writeDword(buffer, fileSize);
        writeWord(buffer, 0); // Reserved
        writeWord(buffer, 0); // Reserved
        writeDword(buffer, pixelDataOffset);

        // DIB Header
        writeDword(buffer, 40);
        writeLong(buffer, width);
        // A positive height means rows are stored bottom-up.
        writeLong(buffer, height);
        writeWord(buffer, 1); // Planes
        writeWord(buffer, 1); // Number of bits per pixel
        writeDword(buffer, 0); // BI_RGB, No compression
        writeDword(buffer, pixelDataSize);
        writeLong(buffer, 0); // Horizontal resolution in pixels / meter, unused.
        writeLong(buffer, 0); // Vertical resolution in pixels / meter, unused.
        writeDword(buffer, 0); // Number of colors in the palette. Zero means 2^n where n is the number of bits per pixel.
        writeDword(buffer, 0); // 0 important color.In practice, this field is generally ignored by most readers
        // Written little-endian as B,G,R,reserved: entry 0 is black and entry 1 is white, so pixel
        // bit 1 prints white.
        writeLong(buffer, 0xFF000000); // Palette entry 0: black
        writeLong(buffer, 0xFFFFFFFF); // Palette entry 1: white

        int skipRowCount = 0;
        if (isSupply8) {
            // Padding rows are stored first (bottom of the image) and filled white
            skipRowCount = height - bitmap.getHeight();
            byte[] skipRowData = new byte[rowWidth * skipRowCount >> 3];
            Arrays.fill(skipRowData, (byte) 255);
            buffer.put(skipRowData);
        }
        // Pixel data, rows stored bottom-up
        byte[] pixelData = buffer.array();
        int pixelDataPos = buffer.position();
        int[] pixelInts = new int[width * (height - skipRowCount)];
        bitmap.getPixels(pixelInts, 0, width, 0, 0, width, height - skipRowCount);
        int idx = 0;
        // The bitmap's top row (idx 0) lands in the last stored row r = h-1, which produces the
        // bottom-up order.
        for (int r = height - skipRowCount - 1; r >= 0; r--) {
            int offset = pixelDataPos + ((rowWidth * r) >> 3);
            int d = 0;
            for (int i = 0; i < rowWidth; i++) {
                int c = 0;
                if (i < width) {
                    int color = pixelInts[idx++];
                    // An average channel value above 180 becomes bit 1 (white), anything darker
                    // becomes 0 (black); alpha is ignored.
                    c = ((Color.red(color) + Color.green(color) + Color.blue(color)) / 3 > 180) ? 1 : 0;
                }
                // Bits are packed most-significant first, and padding bits past width are 0.
                d = (d << 1) | c;
                if (((i + 1) % 8) == 0) {
                    pixelData[offset + ((i >> 3))] = (byte) d;
                    d = 0;
                }
            }
        }
        // The bitmap created by toBitmap is recycled here, so it must not be used after this call.
        bitmap.recycle();
        return pixelData;
    }

    /**
     * Little-endian 16-bit write, as the BMP header requires.
     */
    private static void writeWord(ByteBuffer buffer, int value) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (value & 0xff);
        bytes[1] = (byte) ((value >> 8) & 0xff);
        buffer.put(bytes);
    }

    private static void writeDword(ByteBuffer buffer, long value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xff);
        bytes[1] = (byte) ((value >> 8) & 0xff);
        bytes[2] = (byte) ((value >> 16) & 0xff);
        bytes[3] = (byte) ((value >> 24) & 0xff);
        buffer.put(bytes);
    }

    /**
     * Same byte layout as writeDword; it is used for the header fields that hold signed values.
     */
    private static void writeLong(ByteBuffer buffer, long value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xff);
        bytes[1] = (byte) ((value >> 8) & 0xff);
        bytes[2] = (byte) ((value >> 16) & 0xff);
        bytes[3] = (byte) ((value >> 24) & 0xff);
        buffer.put(bytes);
    }

    /**
     * Pairs a converter with the piece it must render, carried as msg.obj of MSG_CONVERT.
     */
    private class ConvertBean {
        Convert convert;
        PrinterData printerData;

        ConvertBean(Convert convert, PrinterData printerData) {
            this.convert = convert;
            this.printerData = printerData;
        }
    }
}
