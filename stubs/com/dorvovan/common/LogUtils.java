// Stand-in for the vendor's com.dorvovan.common.LogUtils, written from this project's callers
// (DorvovanSdkVersion, KsnUtils, AssetsFileUtilsHelper); the SmartPOS terminal SDK can't be had.
package com.dorvovan.common;

import android.util.Log;

/**
 * Logcat with "{}" placeholders, filled in order by the arguments; a Throwable left over after the
 * placeholders is logged with its stack trace.
 */
public class LogUtils {
    private static final String TAG = "dorvovan";

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args), throwable(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args), throwable(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args), throwable(format, args));
    }

    private static String format(String format, Object... args) {
        StringBuilder message = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", start);
            if (at < 0) {
                break;
            }
            message.append(format, start, at).append(arg);
            start = at + 2;
        }
        return message.append(format.substring(start)).toString();
    }

    private static Throwable throwable(String format, Object... args) {
        int placeholders = format.split("\\{\\}", -1).length - 1;
        if (args.length > placeholders && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }
}
