/*
 * Drives an extended LCD attached to the device by forwarding each call to a native Ddi lcdex
 * function and handing its int status back to the caller. Nearly every call catches both Exception
 * and Error, logs it and returns -1 (or false), so a missing native library becomes a status code
 * rather than a crash. Argument checks that fail return -2 before any native call is made. Bitmap
 * display works in two steps: showBitmap encodes the bitmap as an uncompressed 24-bit BMP file in
 * external storage with saveBitmapAsBMP, then passes that file path to showBmp.
 */
package com.dorvovan.oaf.apiv3.device.lcd;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Utils;
import com.obmelio.ddiinterface.Ddi;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ExtendLcdImpl implements ExtendLcd {

    /**
     * The context is not stored or used, and the instance holds no fields.
     */
    public ExtendLcdImpl(Context context) {
    }

    @Override
    public int open() {
        // Catching Error as well as Exception covers linkage errors such as UnsatisfiedLinkError
        // from the native call; the same pattern repeats in the methods below, each falling
        // through to -1.
        try {
            LogUtils.debug("open----");
            return Ddi.ddi_lcdex_open();
        } catch (Exception e) {
            LogUtils.error("open error", e.getMessage());
        } catch (Error error) {
            LogUtils.error("open error", error.getMessage());
        }
        return -1;
    }

    @Override
    public int close() {
        try {
            LogUtils.debug("close----");
            return Ddi.ddi_lcdex_close();
        } catch (Exception e) {
            LogUtils.error("close error", e.getMessage());
        } catch (Error error) {
            LogUtils.error("close error", error.getMessage());
        }
        return -1;
    }

    @Override
    public int showText(int x, int y, String rgb) {
        try {
            LogUtils.debug("showText x:{} y:{} rgb:{}", x, y, rgb);
            return Ddi.ddi_lcdex_show_text(x, y, rgb);
        } catch (Exception e) {
            LogUtils.error("showText error", e.getMessage());
        } catch (Error error) {
            LogUtils.error("showText error", error.getMessage());
        }
        return -1;
    }

    @Override
    public int brushScreen() {
        try {
            LogUtils.debug("brushScreen----");
            return Ddi.ddi_lcdex_brush_screen();
        } catch (Exception e) {
            LogUtils.error("brushScreen error", e.getMessage());
        } catch (Error error) {
            LogUtils.error("brushScreen error", error.getMessage());
        }
        return -1;
    }

    @Override
    public int showBmp(String path) {
        LogUtils.debug("showBmp path:{}", path);
        try {
            int ret = Ddi.ddi_lcdex_bmp_show(path);
            LogUtils.debug("ddi_lcdex_bmp_show ret:{}", ret);
            return ret;
        } catch (Exception e) {
            LogUtils.error("showBmp error", e);
        } catch (Error error) {
            LogUtils.error("showBmp error", error);
        }
        return -1;
    }

    /**
     * Writes the bitmap as an uncompressed 24-bit BMP, a 54-byte header followed by pixel rows.
     * Returns false for null arguments or an IOException, and true only after all rows are written
     * and flushed.
     */
    public static boolean saveBitmapAsBMP(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return false;
        }

        FileOutputStream outputStream = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            LogUtils.debug("saveBitmapAsBMP width:{} height:{}", width, height);

            // Each pixel takes three bytes, and BMP rows must be padded to a multiple of 4 bytes.
            // Example: width 5 gives rowSize 15, padding (4 - 3) % 4 = 1 and adjustedSize 16;
            // width 4 gives padding (4 - 0) % 4 = 0, the outer % 4 keeping it from becoming 4.
            int rowSize = width * 3;
            int padding = (4 - (rowSize % 4)) % 4;
            int adjustedSize = rowSize + padding;
            int imageSize = adjustedSize * height;

            // 54 is the 14-byte file header plus the 40-byte info header; a 5x2 bitmap gives 16 *
            // 2 = 32 image bytes and a fileSize of 86.
            int fileSize = 54 + imageSize;

            // The Sentry wrapper instruments the write; the stream is closed in the finally block
            // on success and failure alike.
            outputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);
            byte[] header = new byte[54];
            header[0] = (byte) 'B';
            header[1] = (byte) 'M';
            // Multi-byte header fields are little-endian, lowest byte first. Fields left at zero
            // include compression (none) and the image size, which BMP readers accept as zero for
            // uncompressed data.
            header[2] = (byte) (fileSize);
            header[3] = (byte) (fileSize >> 8);
            header[4] = (byte) (fileSize >> 16);
            header[5] = (byte) (fileSize >> 24);
            // Offset 10 holds where pixel data starts, right after the header; offset 14 holds the
            // info header size, 18 and 22 the width and height, 26 the plane count and 28 the bits
            // per pixel.
            header[10] = (byte) (54);
            header[14] = (byte) (40);
            header[18] = (byte) (width);
            header[19] = (byte) (width >> 8);
            header[20] = (byte) (width >> 16);
            header[21] = (byte) (width >> 24);
            header[22] = (byte) (height);
            header[23] = (byte) (height >> 8);
            header[24] = (byte) (height >> 16);
            header[25] = (byte) (height >> 24);
            header[26] = (byte) 1;
            header[28] = (byte) 24;
            outputStream.write(header, 0, 54);

            // One row buffer is reused for every row. index restarts at zero, so each write sends
            // exactly adjustedSize bytes.
            byte[] imgRow = new byte[adjustedSize];
            // Rows go from the bottom of the bitmap up because a positive height in the header
            // marks a bottom-up BMP.
            for (int i = height - 1; i >= 0; --i) {
                int index = 0;
                for (int j = 0; j < width; ++j) {
                    int pixel = bitmap.getPixel(j, i);
                    // getPixel returns a packed ARGB int. Writing its low byte first yields the
                    // blue, green, red order that BMP stores, and the alpha byte is dropped.
                    imgRow[index++] = (byte) (pixel & 0xFF);
                    imgRow[index++] = (byte) ((pixel >> 8) & 0xFF);
                    imgRow[index++] = (byte) ((pixel >> 16) & 0xFF);
                }
                for (int k = 0; k < padding; ++k) {
                    imgRow[index++] = 0;
                }
                outputStream.write(imgRow, 0, index);
            }
            outputStream.flush();
            return true;
        } catch (IOException e) {
            LogUtils.error("saveBitmapAsBMP error:{}", e.toString());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogUtils.error("close outputStream error:{}", e.toString());
                }
            }
        }
        return false;
    }

    /**
     * A null bitmap returns -2 and a failed save or an error returns -1. Otherwise the showBmp
     * result is returned.
     */
    @Override
    public int showBitmap(Bitmap bitmap) {
        LogUtils.debug("showBmp bitmap:{}", bitmap);
        if (bitmap == null) {
            return -2;
        }
        try {
            // The temporary file sits at the root of external storage under a fixed name, so each
            // call replaces the previous image. It is deleted only before the next save, not after
            // display.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            File bitmapFile = new File(path, "ExtendLcdTempXxX.bmp");
            if (bitmapFile.exists()) {
                bitmapFile.delete();
            }
            boolean result = saveBitmapAsBMP(bitmap, bitmapFile);
            LogUtils.debug("saveBitmapAsBMP bool:{}", result);
            if (!result) {
                return -1;
            }
            // The native side reads the file by path, so the save must finish and its stream must
            // close before this call.
            return showBmp(bitmapFile.getAbsolutePath());
        } catch (Exception e) {
            LogUtils.error("showBmp error", e);
        }
        return -1;
    }

    @Override
    public int showBmp(int x, int y, String path) {
        LogUtils.debug("showBmp x:{} y:{} path:{}", x, y, path);
        try {
            int ret = Ddi.ddi_lcdex_bmp_rect_show(x, y, path);
            LogUtils.debug("ddi_lcdex_bmp_rect_show ret:{}", ret);
            return ret;
        } catch (Exception e) {
            LogUtils.error("showBmp error", e);
        } catch (Error error) {
            LogUtils.error("showBmp error", error);
        }
        return -1;
    }

    @Override
    public int clearScreen() {
        try {
            LogUtils.debug("clearScreen----");
            return Ddi.ddi_lcdex_clear_screen();
        } catch (Exception e) {
            LogUtils.error("clearScreen error", e.getMessage());
        } catch (Error error) {
            LogUtils.error("clearScreen error", error.getMessage());
        }
        return -1;
    }

    @Override
    public int setFontSize(ExtendLcdFontSizeEnum fontSizeEnum) {
        LogUtils.debug("setFontSize----fontSizeEnum:{}", fontSizeEnum);
        try {
            // A null size falls back to FONT_ASC16X32. The enum's font size value, not its
            // ordinal, goes to the native call.
            return Ddi.ddi_lcdex_font_set(
                    (fontSizeEnum == null ? ExtendLcdFontSizeEnum.FONT_ASC16X32 : fontSizeEnum).getFontSize());
        } catch (Exception e) {
            LogUtils.error("setFontSize error", e.getMessage());
        } catch (Error error) {
            LogUtils.error("setFontSize error", error.getMessage());
        }
        return -1;
    }

    @Override
    public ExtendLcdFontSizeEnum getFontSize() {
        LogUtils.debug("getFontSize----");
        int[] outData = new int[2];
        // Unlike the other native calls here, this one is not wrapped in try, so any exception or
        // error reaches the caller. The native side fills outData[0] with the current font value,
        // and it is read only on a zero return.
        int ret = Ddi.ddi_lcdex_font_get(outData);
        LogUtils.debug("ddi_lcdex_font_get ret:{} outData:{}", ret, Arrays.toString(outData));
        if (ret == 0) {
            LogUtils.debug("getFontSize----fontSizeEnum:{}", ExtendLcdFontSizeEnum.values()[outData[0] - 2]);
            // The reported value minus 2 is used as the enum ordinal, so a reported 2 maps to the
            // first declared constant and 3 to the second. A nonzero status returns null.
            return ExtendLcdFontSizeEnum.values()[outData[0] - 2];
        }
        return null;
    }

    @Override
    public int setDisplayMode(ExtendLcdDisplayModeEnum displayModeEnum, int timeout) {
        LogUtils.debug("setDisplayMode displayModeEnum:{} timeout:{}", displayModeEnum, timeout);
        // A null mode or a timeout below 1 returns -2 without a native call; timeout 1 is the
        // smallest value passed through.
        if (displayModeEnum == null || timeout < 1) {
            return -2;
        }
        try {
            int ret = Ddi.ddi_lcdex_mode_set(displayModeEnum.getValue(), timeout);
            LogUtils.debug("ddi_lcdex_mode_set ret:{}", ret);
            return ret;
        } catch (Exception e) {
            LogUtils.error("setDisplayMode error", e);
        } catch (Error error) {
            LogUtils.error("setDisplayMode error", error);
        }
        return -1;
    }

    @Override
    public int adSetWorkingMode(ExtendLcdAdWorkingModeEnum workingModeEnum) {
        LogUtils.debug("adSetWorkingMode workingModeEnum:{}", workingModeEnum);
        if (workingModeEnum == null) {
            return -2;
        }
        try {
            int ret = Ddi.ddi_lcdex_ad_mode_set(workingModeEnum.getValue());
            LogUtils.debug("ddi_lcdex_ad_mode_set ret:{}", ret);
            return ret;
        } catch (Exception e) {
            LogUtils.error("adSetWorkingMode error", e);
        } catch (Error error) {
            LogUtils.error("adSetWorkingMode error", error);
        }
        return -1;
    }

    @Override
    public int adAddBmp(int second, String path) {
        LogUtils.debug("adAddBmp second:{} path:{}", second, path);
        try {
            // An empty or null path, or a negative duration, returns -2. Zero seconds is accepted
            // and passed on.
            if ((TextUtils.isEmpty(path) || second < 0)) {
                return -2;
            }
            int ret = Ddi.ddi_lcdex_ad_bmp_add(second, path);
            LogUtils.debug("ddi_lcdex_ad_bmp_add ret:{}", ret);
            return ret;
        } catch (Exception e) {
            LogUtils.error("adAddBmp error", e);
        } catch (Error error) {
            LogUtils.error("adAddBmp error", error);
        }
        return -1;
    }

    @Override
    public int adDeleteBmp(String path) {
        LogUtils.debug("adDeleteBmp path:{}", path);
        try {
            // A null or empty path returns -2 before the native call.
            if (TextUtils.isEmpty(path)) {
                return -2;
            }
            int ret = Ddi.ddi_lcdex_ad_bmp_del(path);
            LogUtils.debug("ddi_lcdex_ad_bmp_del ret:{}", ret);
            return ret;
        } catch (Exception e) {
            LogUtils.error("adDeleteBmp error", e);
        } catch (Error error) {
            LogUtils.error("adDeleteBmp error", error);
        }
        return -1;
    }

    @Override
    public int adClearList() {
        LogUtils.debug("adClearList");
        try {
            int ret = Ddi.ddi_lcdex_ad_list_clear();
            LogUtils.debug("ddi_lcdex_ad_list_clear ret:{}", ret);
            return ret;
        } catch (Exception e) {
            LogUtils.error("adClearList error", e);
        } catch (Error error) {
            LogUtils.error("adClearList error", error);
        }
        return -1;
    }

    @Override
    public int adGetListMaxSize() {
        LogUtils.debug("adGetListMaxSize");
        try {
            // The native return value is handed back unchanged as the result.
            int ret = Ddi.ddi_lcdex_ad_list_get();
            LogUtils.debug("ddi_lcdex_ad_list_get ret:{}", ret);
            return ret;
        } catch (Exception e) {
            LogUtils.error("adGetListMaxSize error", e);
        } catch (Error error) {
            LogUtils.error("adGetListMaxSize error", error);
        }
        return -1;
    }

    @Override
    public boolean isExtendLcdExist() {
        LogUtils.debug("isExtendLcdExist");
        try {
            byte[] outData = new byte[32];
            // The native return value is only logged. Presence depends only on the first byte the
            // call writes into outData being 1, so any other byte, including the zero the array
            // starts with, means absent.
            LogUtils.debug("ddi_cop_lcdex_detect ret:{} outData:{}", Ddi.ddi_cop_lcdex_detect(outData), ByteUtils.byteArray2HexString(outData));
            return outData[0] == 1;
        } catch (Exception e) {
            LogUtils.error("isExtendLcdExist error", e);
        } catch (Error error) {
            LogUtils.error("isExtendLcdExist error", error);
        }
        return false;
    }

    @Override
    public int[] getExtendLcdSize() {
        LogUtils.debug("getLcdSize");
        try {
            // The model comes from a vendor type property, falling back to the product model
            // property and then to an empty string.
            String deviceModel = Utils.getProperty("ro.xgd.type", Utils.getProperty("ro.product.model", ""));
            // Three model strings map to fixed {width, height} pairs. The second match ignores
            // case, while the first and third are exact.
            if ("N86".equals(deviceModel)) {
                return new int[]{192, 32};
            }
            if ("N86Pro".equalsIgnoreCase(deviceModel)) {
                return new int[]{284, 76};
            }
            if ("N92".equals(deviceModel)) {
                return new int[]{320, 240};
            }
        } catch (Exception e) {
            LogUtils.error("getLcdSize error:{}", e.toString());
        } catch (Error error) {
            LogUtils.error("getLcdSize error:{}", error.toString());
        }
        // Any other model, or an exception while reading properties, yields {0, 0}.
        return new int[]{0, 0};
    }
}
