// Stand-in for the vendor's com.fenvevo.readerlib.utils.HexUtils, written from this project's
// callers (BtSmartCommunicationCallback, BtSmartStackProtector); the card-reader merchant app it
// belongs to is not in the commit.
package com.fenvevo.readerlib.utils;

public class HexUtils {

    /** The bytes as upper-case hex, a space between bytes when spaced is set. */
    public static String bsToString(byte[] bytes, boolean spaced) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                if (spaced && hex.length() > 0) {
                    hex.append(' ');
                }
                hex.append(String.format("%02X", b));
            }
        }
        return hex.toString();
    }
}
