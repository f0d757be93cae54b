/*
 * Wraps the native TR34 command dispatcher with one Java method per command. Every call uses file
 * id 0 and selects its operation by a command code: 0 version, 3 and 4 bind request/response, 5
 * and 6 unbind request/response, 7 and 8 key-token 2-pass request/response. Output commands give
 * the native side a fresh 4096-byte buffer and return a copy trimmed to the length it reports in
 * out_len[0]. Failures are logged through the Sentry logcat adapter and returned as null, or as
 * the native nonzero code for input-only commands.
 */
package com.dorvovan.libtr34;

import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Arrays;

public class Tr34Process {

    private static final String TAG = "tr34Process";

    /**
     * Size of every output buffer here, and the out_max_len value passed to native, so a single
     * reply can hold at most this many bytes.
     */
    private static final int TR34_MAX_OUT_DATA = 4096;

    /**
     * Logs the first len bytes of data as uppercase hex, in the form "paragram[len] - HEX". len
     * must not exceed data.length, or the loop throws ArrayIndexOutOfBoundsException.
     */
    public static void tr34HexPrint(String TAG, String paragram, int len, byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            // Masking with 0x0f removes sign extension. Byte 0xA5 is -91; -91 >> 4 is 0xFFFFFFFA,
            // and & 0x0f gives 10, which forDigit turns into 'a' (uppercased later). The low
            // nibble 5 gives '5', so the result is "A5".
            hex.append(Character.forDigit(((data[i] >> 4) & 0x0f), 16))
					    .append(Character.forDigit((data[i] & 0x0f), 16));
        }
        Log.i(TAG, paragram +
                "[" + len + "] - " +
                hex.toString().toUpperCase());
    }

    /*
     * @Description:  get version of the tr34 library
     * @param :
     * @return: the version string, or null on error
     */
    public static String tr34GetVerion() {
        String ret = null;
        int[] out_len = new int[1];
        byte[] out_data = new byte[TR34_MAX_OUT_DATA];

        // Command 0 takes no input. On success, out_len[0] holds the number of bytes written into
        // out_data.
        int res = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 0, 0, null, out_len, out_data, TR34_MAX_OUT_DATA);
        if (res != 0) {
            SentryLogcatAdapter.e(TAG, "tr34 Get Verion Error, ret: " + res);
            return ret;
        }

        // The bytes are decoded with the platform default charset.
        ret = new String(Arrays.copyOfRange(out_data, 0, out_len[0]));
        Log.i(TAG, "Get Verion Success, Version: " + ret);
        return ret;
    }

    /*
     * @Description: set the peripheral device side data to the pos machine
     * @param :out_data: Pinpad side data
     * @return:
     */
    public static byte[] tr34BindRequest() {
        byte[] ret = null;
        int[] out_len = new int[1];
        byte[] out_data = new byte[TR34_MAX_OUT_DATA];

        // Command 3 also takes no input; its reply is the bind request blob returned to the
        // caller.
        int res = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 3, 0, null, out_len, out_data, TR34_MAX_OUT_DATA);
        if (res != 0) {
            SentryLogcatAdapter.e(TAG, "tr34 Bind Request Error, ret: " + res);
            return ret;
        }

        tr34HexPrint(TAG, "Bind Request Data", out_len[0], out_data);

        ret = Arrays.copyOfRange(out_data, 0, out_len[0]);;
        return ret;
    }

    /*
     * @Description: send bind response data
     * @param  : in_data: Pos side data
     * @return :
     */
    public static int tr34BindResponse(byte[] in_data) {
        // Command 4 passes null output buffers and 0 as the maximum, so nothing comes back but the
        // status. A null in_data throws NullPointerException at in_data.length, before the native
        // call.
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 4, in_data.length, in_data, null, null, 0);
        if (ret != 0) {
            SentryLogcatAdapter.e(TAG, "tr34 Bind Response Error, ret: " + ret);
            return ret;
        }

        return 0;
    }

    /**
     * @return Description: the peripheral device side data to be unbundled
     */
    public static byte[] tr34UbindRequest(int randomLen) {
        byte[] ret = null;
        int[] out_len = new int[1];
        byte[] out_data = new byte[TR34_MAX_OUT_DATA];

        // Limiting the value to 0..127 keeps it inside a signed byte, so the cast below keeps its
        // value; 200, for example, would become -56.
        if (randomLen < 0 || randomLen > 127) {
            SentryLogcatAdapter.e(TAG, "tr34 Ubind Request Random Length Error, randomLen: " + randomLen);
            return null;
        }

        byte[] in_data = new byte[1];
        in_data[0] = (byte) randomLen;
        Log.i(TAG, "tr34 Ubind Request Random Length, randomLen: " + in_data[0]);

        // Command 5 sends the one-byte random length and returns the unbind request blob.
        int res = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 5, in_data.length, in_data, out_len, out_data, TR34_MAX_OUT_DATA);
        if (res != 0) {
            SentryLogcatAdapter.e(TAG, "tr34 Ubind Request Error, ret: " + res);
            return ret;
        }

        tr34HexPrint(TAG, "Ubind Request Data", out_len[0], out_data);

        ret = Arrays.copyOfRange(out_data, 0, out_len[0]);
        return ret;
    }

    /*
     * @Description: unbind response
     */
    public static int tr34UbindResponse(byte[] in_data) {
        // Command 6 takes input only and returns just the native status, like the bind response.
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 6, in_data.length, in_data, null, null, 0);
        if (ret != 0) {
            SentryLogcatAdapter.e(TAG, "tr34 Ubind Response Error, ret: " + ret);
            return ret;
        }

        return 0;
    }

    /*
     * @Description: Send a 2pass data message
     */
    public static byte[] tr34KeyToken2PassRequest(int randomLen) {
        byte[] ret = null;
        int[] out_len = new int[1];
        byte[] out_data = new byte[TR34_MAX_OUT_DATA];

        // Same 0..127 rule as the unbind request, for the same single-byte encoding.
        if (randomLen < 0 || randomLen > 127) {
            SentryLogcatAdapter.e(TAG, "tr34 Key Token 2Pass Request Random Length Error, randomLen: " + randomLen);
            return null;
        }

        byte[] in_data = new byte[1];
        in_data[0] = (byte) randomLen;
        Log.i(TAG, "tr34 Key Token 2Pass Request Random Length, randomLen: " + in_data[0]);

        // Command 7 sends the one-byte random length and returns the 2-pass request blob.
        int res = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 7, in_data.length, in_data, out_len, out_data, TR34_MAX_OUT_DATA);
        if (res != 0) {
            SentryLogcatAdapter.e(TAG, "tr34 Key Token 2Pass Request Error, ret: " + res);
            return ret;
        }

        tr34HexPrint(TAG, "tr34 Key Token 2Pass Request Data", out_len[0], out_data);

        ret = Arrays.copyOfRange(out_data, 0, out_len[0]);
        return ret;
    }

    /*
     * @Description: writes each value as four big-endian bytes, starting at offset
     */
    private static void tr34U32ToU8(byte[]bytes, int[] values, int offset) {
        // Writes each int big-endian at bytes[offset + 4*i]; 0x01020304 becomes 01 02 03 04.
        // Passing an empty values array throws, after the length check.
        if (bytes.length < values.length * 4) {
            throw new IllegalArgumentException("Byte array length must be at least " + (values.length * 4));
        }

        if (values.length < 1) {
            throw new IllegalArgumentException("Length array must contain at least one element");
        }

        for (int i = 0; i < values.length; i++) {
            int index = i * 4 + offset;
            int value = values[i];
            bytes[index] = (byte) (value >> 24);
            bytes[index + 1] = (byte) (value >> 16);
            bytes[index + 2] = (byte) (value >> 8);
            bytes[index + 3] = (byte) value;
        }
    }

    /*
     * @Description: Packing a 2pass packet header
     * @PackagingMethod: length[4]sessionKdb[4 * length]data
     * @return in_data: packaged data
     */
    private static byte[] tr34WapperKeyTokenResponse(int[] sessionKdb, byte[] data) {
        // Layout: a 4-byte big-endian count of keys, then 4 bytes per key, then data. For example,
        // sessionKdb {5} with 3 data bytes gives 11 bytes: 00 00 00 01, 00 00 00 05, then the
        // data.
        int fourLen = 4;
        byte[] in_data = new byte[fourLen + sessionKdb.length * 4 + data.length];
        int[] len = new int[1];
        len[0] = sessionKdb.length;
        // The count goes at offset 0 and the keys start at offset 4, right after it.
        tr34U32ToU8(in_data, len, 0);
        tr34U32ToU8(in_data, sessionKdb, fourLen);

        // Copy the original array to the new array
        System.arraycopy(data, 0, in_data, fourLen + sessionKdb.length * 4, data.length);

        return in_data;
    }

    /*
     * @Description: The host sends a 2pass response message
     */
    public static byte[] tr34KeyToken2PassResponse(int[] sessionKdb, byte[] data) {
        byte[] ret = null;
        int[] out_len = new int[1];
        byte[] out_data = new byte[TR34_MAX_OUT_DATA];

        // The packed buffer is logged in full before sending. Its length, not the key count, is
        // what the native side receives as in_indata_len.
        byte[] in_data = tr34WapperKeyTokenResponse(sessionKdb, data);
        tr34HexPrint(TAG, "tr34 Key Token 2Pass Response In Data", in_data.length, in_data);

        // Command 8 sends the packed keys and data and returns the native reply trimmed to
        // out_len[0].
        int res = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0, 8, in_data.length, in_data, out_len, out_data, TR34_MAX_OUT_DATA);
        if (res != 0) {
            SentryLogcatAdapter.e(TAG, "tr34 Key Token 2Pass Response Error, ret: " + res);
            return ret;
        }

        tr34HexPrint(TAG, "tr34 Key Token 2Pass Response Out Data", out_len[0], out_data);

        ret = Arrays.copyOfRange(out_data, 0, out_len[0]);
        return ret;
    }

}
