/*
 * Keeps the KSN as a string in a file named "ksn" under /private/config. setKSN replaces the whole
 * file with the given text, and getKSN reads it back, returning null if the file is absent or
 * reading fails. Both directions use the platform default charset, and every exception is caught
 * and logged, so callers never see an error directly.
 */
package com.dorvovan.oaf.apiv3;

import com.dorvovan.common.LogUtils;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 嵌入sdk的ksn存取方式
 */
public class KsnUtils {

    private final static String DEVICEID = "ksn";

    private static String readPrivateFile(String fileName) {
        try {
            File file = new File("/private/config", fileName);
            if (!file.exists()) {
                return null;
            }

            // The whole file is sized with available() and read with a single read call into one
            // buffer.
            FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
            int length = fis.available();
            byte[] bytes = new byte[length];
            fis.read(bytes);
            fis.close();

            return new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void writePrivateFile(String fileName, String content) {
        try {
            File file = new File("/private/config", fileName);
            // Opening a FileOutputStream on an existing file truncates it, so each setKSN replaces
            // the previous value instead of appending.
            FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);
            fos.write(content.getBytes());
            fos.close();

            // Grants read, write and execute to all users. Because of &&, a failing call skips the
            // ones after it, and only the combined result is logged.
            boolean ret = file.setReadable(true, false)
                    && file.setWritable(true, false)
                    && file.setExecutable(true, false);
            LogUtils.debug("set file permission:{}", ret);

        } catch (Exception e) {
            LogUtils.error("writePrivateFile error:{}", e);
        }
    }

    public static void setKSN(String ksn) {
        writePrivateFile(DEVICEID, ksn);
    }

    public static String getKSN() {
        String ksn = readPrivateFile(DEVICEID);
        return ksn;
    }
}
