package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * The append methods add content to a buffer. startPrint prints that buffer and then clears it, so
 * each job must append its content again before the next startPrint.
 */
public interface Printer {

    /**
     * Initializes the printer.
     *
     * @return <0: Failed
     * =0: Normal
     */
    int initPrinter();

    /**
     * feed paper
     */
    void feedPaper(int line);

    int getStatus();

    /**
     * Cut paper.
     */
    void cutPaper();

    /**
     * Sets letter spacing.
     *
     */
    void setLetterSpacing(int spacing);

    /**
     * Sets the printed gray level.
     *
     * @param level GrayLevelEnum, ENUM
     */
    void setGray(GrayLevelEnum level);

    /**
     * Sets whether the printed fonts are reversed.
     *
     * @param invert true: reversed
     *               <p>
     *               false: normal
     */
    void setInvert(boolean invert);

    void setTypeface(Typeface font);

    /**
     * These overloads differ in how the font is given (size, name, FontEntity), whether alignment
     * is passed, and whether styling comes as a LineOptionEntity or as a single bold flag.
     */
    int appendPrnStr(String content, int fontSize, AlignEnum align, LineOptionEntity lineOption);

    int appendPrnStr(String content, String fontName, int fontSize, LineOptionEntity lineOption);

    int appendPrnStr(String content, String font, FontEntity fontEntity, LineOptionEntity lineOption);

    int appendPrnStr(String content, FontEntity fontEntity, AlignEnum alignEnum);

    int appendPrnStr(String content, String font, FontEntity fontEntity);

    /**
     * A bold flag stands in for LineOptionEntity, so invert, underline, zoom and margin cannot be
     * set through this overload.
     */
    int appendPrnStr(String content, int fontSize, AlignEnum align, boolean isBold);

    int appendPrnStr(String content, String font, int fontSize, boolean isBold);

    int appendPrnStr(String content, FontEntity font, AlignEnum align, LineOptionEntity options);

    /**
     * Same as the overload below, but isShowText also controls whether the content is printed as
     * text with the barcode.
     */
    int appendBarcode(String content, int width, int height, int type, BarcodeFormatEnum format, AlignEnum align, boolean isShowText);

    /**
     * Appends one-dimensional code image content to buffer.
     *
     * @param code         content
     * @param align        center/left/right. See {@link AlignEnum};
     * @param width        image width
     * @param height       image height
     * @param ImageType    image type
     * @param barcodeForat ENUM for barcode format
     * @return <0: Failed
     * =0: Normal
     */
    int appendBarcode(String code, int width, int height, int ImageType, BarcodeFormatEnum barcodeForat, AlignEnum align);

    /**
     * Unlike the three-argument appendQRcode, this one takes both height and an image type.
     */
    int appendQRcode(String code, int width, int height, int ImageType, AlignEnum align);

    int appendImage(Bitmap bitmap, AlignEnum align);
    /**
     * Appends two-dimensional code image content to buffer.
     *
     * @param code  content
     * @param width width in pixels
     * @param align center/left/right. See {@link AlignEnum};
     * @return <0: Failed
     * =0: Normal
     */
    int appendQRcode(String code, int width, AlignEnum align);

    /**
     * Overlays print buffer content to print, then clears the buffer.
     *
     * @param isCahce  whether use cache mode
     * @param listener customer need to pass in this listener when  it needs
     *                 to know the printing progress.
     * @return <0: Failed
     * =0: Normal
     */
    int startPrint(boolean isCahce, OnPrintListener listener);
}
