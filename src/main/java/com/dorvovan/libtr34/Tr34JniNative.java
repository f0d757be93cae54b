/*
 * Loads the native "tr34" library when the class is first used and exposes its single
 * command-dispatch entry point, which Tr34Process calls.
 */
package com.dorvovan.libtr34;

public class Tr34JniNative {

    static {
        System.loadLibrary("tr34");
    }

    public static native int ddi_security_pinpad_tr34_cmd_deal(int in_file_id, int in_cmd, int in_indata_len, byte[] in_indata, int[] out_len, byte[] out_data, int out_max_len);

}
