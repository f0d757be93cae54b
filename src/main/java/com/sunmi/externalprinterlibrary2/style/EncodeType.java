package com.sunmi.externalprinterlibrary2.style;

import java.nio.charset.StandardCharsets;

/**
 * Text encodings for printed strings. Each constant carries the charset name that getType()
 * returns.
 */
public enum EncodeType {
    /**
     * ASCII 美国标准信息交换代码
     */
    ASCII(StandardCharsets.US_ASCII.toString()),
    /**
     * GB18030 中华人民共和国国家标准 中日韩汉字编码扩展
     */
    GB18030("gb18030"),
    /**
     * BIG5 繁体中文
     */
    BIG5("big5"),
    /**
     * SHIFT_JIS 日文编码
     */
    SHIFT_JIS("SHIFT_JIS"),
    /**
     * JIS_0208 日文编码
     */
    JIS_0208("JIS0208"),
    /**
     * KSC_5601 韩文编码
     */
    KSC_5601("KSC5601"),
    /**
     * UTF_8 一种针对Unicode的可变长度字符编码
     */
    UTF_8(StandardCharsets.UTF_8.toString());

    private String type;

    EncodeType(String type) {
        this.type = type;
    }

    /**
     * Returns the charset name passed to the constructor; it is never null for the declared
     * constants.
     */
    public String getType() {
        return type;
    }
}
