/*
 * Copies an asset packaged with the app to a filesystem path, copies one file to another path,
 * deletes a file and creates a directory tree. Both copy methods move bytes through a fixed-size
 * buffer into an output stream created by Sentry's file-instrumentation factory, so the writes can
 * be recorded by Sentry. The methods share no state and can be called in any order. Errors in the
 * copy methods are caught and only logged or printed, never passed to the caller.
 */
package com.dorvovan.oaf.apiv3.platform;

import android.content.Context;

import com.dorvovan.common.LogUtils;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsFileUtilsHelper {

    /**
     * 将assets 中资源文件拷贝到指定目录下
     * <p>
     * resFileName 拷贝的资源文件名
     * fileName   拷贝的文件名（保存文件名）
     */

    public boolean assetsFileToDesDir(Context context, String resFileName, String fileName) throws IOException {
        LogUtils.debug("resFileName:{} fileName:{}", resFileName, fileName);
        try {
            OutputStream myOutput = null;
            InputStream InputStream = null;
            int length;
            //目的路径输出流
            File file = new File(fileName);
            // Any existing target is deleted and recreated first, so the copy always starts from
            // an empty file; the results of delete and create are only logged, not checked.
            if(file.exists()){
                LogUtils.debug("delete file:{}",file.delete());
            }
            LogUtils.debug("createFile:{}",file.createNewFile());
            // Passing false for ownerOnly makes the file readable by every user, not just the
            // owner.
            LogUtils.debug("setReadable:{}",file.setReadable(true, false));

            myOutput = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);
            //资源文件输入流
            InputStream = context.getAssets().open(resFileName);
            byte[] buffer = new byte[5000];

            length = InputStream.read(buffer);
            // The loop stops on a read of 0 or -1, and -1 marks the end of the asset.
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = InputStream.read(buffer);
            }
            myOutput.flush();
            InputStream.close();
            myOutput.close();

            // True is returned only when the whole copy finished; any exception, such as a missing
            // asset name, is logged and gives false.
            return true;
        } catch (Exception e) {
            LogUtils.error("assetsFileToDesDir error", e);
        }
        return false;
    }

    public void deleteFile(String fileName) throws IOException {
        LogUtils.debug("fileName:{}", fileName);
        File file = new File(fileName);
        if(file.exists()){
            // A missing file is only logged, so deleting twice is harmless.
            LogUtils.debug("delete file:{}",file.delete());
        }else {
            LogUtils.debug("file is not exist");
        }
    }

    public void CreateDir(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            // mkdirs also creates any missing parent directories; its result is logged, not
            // checked.
            LogUtils.debug("mkdirs:{}",file.mkdirs());
        }
    }

    public void copyFile(String oldPath, String newPath) {
        try {
            int byteread = 0;
            File oldfile = new File(oldPath);
            // A missing source copies nothing and reports no error.
            if (oldfile.exists()) { // 文件存在时
                InputStream inStream = SentryFileInputStream.Factory.create(new FileInputStream(oldPath), oldPath); // 读入原文件
                // Opening newPath this way truncates any existing file there.
                FileOutputStream fs = SentryFileOutputStream.Factory.create(new FileOutputStream(newPath), newPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
