// Stand-in for the vendor's com.sunmi.externalprinterlibrary2.utils.BytesUtil, written from this
// project's callers (SunmiPrinterManager, EscUtil); the vendor's external printer library can't be
// had.
package com.sunmi.externalprinterlibrary2.utils;

public class BytesUtil {

    /** The bytes of first followed by those of second. */
    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }
}
