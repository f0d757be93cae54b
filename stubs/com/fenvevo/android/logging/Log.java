// Stand-in for the vendor's com.fenvevo.android.logging.Log, written from this project's callers
// (BluetoothDeviceUtils, BtSmartStackProtector); the card-reader merchant app it belongs to is not
// in the commit.
package com.fenvevo.android.logging;

/** Logcat under one tag. */
public class Log {
    private static final String TAG = "fenvevo";

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
