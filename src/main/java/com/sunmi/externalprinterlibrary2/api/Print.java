package com.sunmi.externalprinterlibrary2.api;

import android.graphics.Bitmap;

import com.sunmi.externalprinterlibrary2.PropCallback;
import com.sunmi.externalprinterlibrary2.ResultCallback;
import com.sunmi.externalprinterlibrary2.StatusCallback;
import com.sunmi.externalprinterlibrary2.style.AlignStyle;
import com.sunmi.externalprinterlibrary2.style.BarcodeType;
import com.sunmi.externalprinterlibrary2.style.CutterMode;
import com.sunmi.externalprinterlibrary2.style.EncodeType;
import com.sunmi.externalprinterlibrary2.style.ErrorLevel;
import com.sunmi.externalprinterlibrary2.style.HriStyle;
import com.sunmi.externalprinterlibrary2.style.ImageAlgorithm;
import com.sunmi.externalprinterlibrary2.style.UnderlineStyle;

/**
 * Printer command contract. Every method returns void, so device state, the model, the SN and the
 * result of committing the transaction buffer come back only through their callbacks. Feed amounts
 * are in lines for lineFeed and in dots for dotsFeed and postCutPaper. Style setters describe a
 * print state that restoreDefaultSettings and initStyle put back to its starting values. The doc
 * on appendText refers to printText for the meaning of its content. printColumnsText takes three
 * arrays that are documented as per-column text, width and alignment.
 */
public  interface Print {

    /**
     * print text
     * @param text The text string
     */
    void printText(String text);

    /**
     * append new text content in the tail of buffer
     * @param content 与{@link #printText(String text)}相同
     */
    void appendText(String content);

    /**
     * print and feed lines of  printed paper.
     * @param lines lines Count
     */
    void lineFeed(int lines);

    /**
     * feed paper for the given height in dots.
     * @param value dot count
     */
    void dotsFeed(int value);

    /**
     * force printing, cut paper after feeding the height.
     * @param partial is partial
     * @param value dot count
     */
    void postCutPaper(boolean partial,int value);

    /**
     * cut paper.
     * @param partial partial cut mode, partialy or fully cut
     */
    void cutPaper(boolean partial);

    /**
     * open cash box.
     */
    void openCashBox();

    /**
     * get device state(whether an error happens ).
     * @param callback status callback
     */
    void getDeviceState(StatusCallback callback);

    /**
     * clear the printer transaction buffer.
     */
    void clearTransBuffer();

    /**
     * commit the printer transaction buffer.
     * @param callback result callback
     */
    void commitTransBuffer(ResultCallback callback);

    /**********style settings**********/

    /**
     * set text alignment.
     * @param alignStyle alignStyle
     *
     * @see AlignStyle
     */
    void setAlignment(AlignStyle alignStyle);

    /**
     * *** set width for printing both accii char and Non-accii char
     * @param width  width
     * @param height  height
     */
    void setCharacterSize(int width, int height);

    /**
     * header size for ASCII
     * @param value  value
     */
    void setAsciiSize(int value);

    /**
     * header size for Non-accii char, like  Chinese character
     * @param value value
     */
    void setCjkSize(int value);

    /**
     * set header size for symbol and number
     * @param value value
     */
    void setOtherSize(int value);

    /**
     * *** set line spacing
     * @param spacing spacing
     */
    void setLineSpacing(int spacing);

    /**
     * restore default line spacing
     */
    void restoreDefaultLineSpacing();

    /**
     * *** set upside down mode
     * @param enabled enabled
     */
    void setUpsideDownMode(boolean enabled);

    /***** set print Density
     * @param value value
     */
    void setPrintDensity(int value);

    /**
     *  *** set print speed
     * @param value value
     */
    void setPrintSpeed(int value);

    /**** select ASCII character font
     * @param value font index
     */
    void selectAsciiCharFont(int value);

    /**
     * select printing CJK character font
     * @param value font index
     */
    void selectCjkCharFont(int value);

    /**
     * select extended symbol and number font
     * @param value value
     */
    void selectOtherCharFont(int value);

    /**
     * *** set underline
     * @param style style
     */
    void setUnderlineMode(UnderlineStyle style);

    /**
     * *** bold mode
     * @param enabled enabled
     */
    void setBoldMode(boolean enabled);

    /**
     * *** Black and white reverse
     * @param enabled enabled
     */
    void setBlackWhiteReverseMode(boolean enabled);

    /**
     *  *** set print cutter mode
     * @param mode mode
     */
    void setPrintCutter(CutterMode mode);

    /**
     * horizontal tab
     * @param value value
     */
    void horizontalTab(int value);

    /**
     * set absolute print position
     * @param position position
     */
    void setAbsolutePrintPosition(int position);

    /**
     * set relative print position
     * @param position position
     */
    void setRelativePrintPosition(int position);

    /**
     * set the left space of the text.
     * @param value value
     */
    void setLeftSpace(int value);

    /**
     * set print state to default state
     */
    void restoreDefaultSettings();

    /********* Graphic print**********/

    /**
     * print image
     * @param bitmap bitmap data
     * @param algorithm algorithm convert bitmap 2 binary bmp
     * @see com.sunmi.externalprinterlibrary2.style.ImageAlgorithm
     */
    void printImage(Bitmap bitmap, ImageAlgorithm algorithm);

    /**************print qrcode *************/

    /**
     * print 2D qrcode
     * @param data  qrcode data
     * @param moduleSize qrcode cell size
     * @param errorLevel qrcode errorlevel
     */
    void printQrcode(String data, int moduleSize, ErrorLevel errorLevel);

    /************print barcode************/

    /**
     * print barcode
     * @param data barcode data
     * @param symbology  barcode symbology
     * @param width barcode width
     * @param hight barcode hight
     * @param hriStyle hriStyle
     * @see com.sunmi.externalprinterlibrary2.style.HriStyle
     */
    void printBarcode(String data, BarcodeType symbology, int width, int hight, HriStyle hriStyle);

    /**
     * set encode mode
     * @param type type
     */
    void setEncodeMode(EncodeType type);

    /****************── Columns Text API ──**********/

    /**
     * print columns text,sepreated by custom width of columns
     * @param text text list
     * @param width width
     * @param align align
     * @see AlignStyle
     */
    void printColumnsText( String[] text,int[] width,AlignStyle[] align);

    /**
     * get printer device mode
     * @param callback propCallback
     */
    void getDeviceModel(PropCallback callback);

    /**
     * get printer device SN
     * @param callback propCallback
     */
    void getDeviceSN(PropCallback callback);

    /**
     * send raw data to printer
     * @param data  byte array
     */
    void appendRawData(byte[] data);

    /**
     * set print state to initial state
     */
    void initStyle();
}
