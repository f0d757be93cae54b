package com.sunmi.externalprinterlibrary2.style;

/**
 * Barcode symbologies a caller can choose, one constant per standard named in its comment.
 */
public enum BarcodeType {
    /**
     * UPC-A 条码类型
     */
    UPCA,
    /**
     * UPCE 条码类型
     */
    UPCE,
    /**
     * EAN13 条码类型
     */
    EAN13,
    /**
     * EAN8 条码类型
     */
    EAN8,
    /**
     * CODE39 条码类型
     */
    CODE39,
    /**
     * ITF 条码类型
     */
    ITF,
    /**
     * CODABAR 条码类型
     */
    CODABAR,
    /**
     * CODE93 条码类型
     */
    CODE93,
    /**
     * CODE128 条码类型
     */
    CODE128
}
