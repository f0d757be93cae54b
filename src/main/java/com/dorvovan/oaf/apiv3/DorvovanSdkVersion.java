/*
 * Stores a fixed SDK version string and keeps a per-package list of SDK records in one JSON file
 * at a fixed absolute path. writeSdkInfo first loads the current list through getInfosList. It
 * then swaps out any record with the same package name and writes the whole list back in the form
 * {"SmartSDKInfo":[{...},...]}. getInfosList reads the whole file back into SmartSDKInfo objects.
 * The file is the only state the two methods share.
 */
package com.dorvovan.oaf.apiv3;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.dorvovan.common.LogUtils;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class DorvovanSdkVersion {

    /**
     * Fixed value that getSdkVersion returns unchanged.
     */
    private static final String SdkVersion = "3.08.014";

    /**
     * SdkVersion
     *
     * @return sdk version
     */
    String getSdkVersion() {
        return SdkVersion;
    }

    /**
     * DorvovanPackageUtil
     *
     * @return DorvovanPackageUtil
     */
    DorvovanPackageUtil getDorvovanPackageUtil() {
        // DorvovanPackageUtil is an inner (non-static) class, so each call builds a new helper
        // bound to this outer instance; it keeps no state of its own beyond constants.
        return new DorvovanPackageUtil();
    }

    /**
     * Plain record for one file entry; writeSdkInfo requires pName and sVersion to be non-empty,
     * while rfu1 and rfu2 may be null.
     */
    static class SmartSDKInfo {
        private String pName; // 包名
        private String sVersion; // sdk 版本号
        private String rfu1;
        private String rfu2;

        public String getpName() {
            return pName;
        }

        public void setpName(String pName) {
            this.pName = pName;
        }

        public String getsVersion() {
            return sVersion;
        }

        public void setsVersion(String sVersion) {
            this.sVersion = sVersion;
        }

        public String getRfu1() {
            return rfu1;
        }

        public void setRfu1(String rfu1) {
            this.rfu1 = rfu1;
        }

        public String getRfu2() {
            return rfu2;
        }

        public void setRfu2(String rfu2) {
            this.rfu2 = rfu2;
        }
    }

    /**
     * Its string constants double as the JSON keys, so renaming a value here changes the file
     * format and stops older files from being read.
     */
    class DorvovanPackageUtil {
        private String path = "/private/config/DorvovanSmartSDKInfo.txt";
        private final String SmartSDKInfo = "SmartSDKInfo";
        private final String pName = "packageName"; // 包名
        private final String sVersion = "sdkVersion"; // sdk 版本号
        private final String rfu1 = "rfu1";
        private final String rfu2 = "rfu2";


        /**
         * Rejects a null record or an empty package name or version without touching the file;
         * otherwise the whole file is rewritten, never appended to.
         */
        void writeSdkInfo(SmartSDKInfo sdkinfo) {
            if (sdkinfo == null || TextUtils.isEmpty(sdkinfo.getpName()) || TextUtils.isEmpty(sdkinfo.getsVersion())) {
                LogUtils.error("parameter error");
                return;
            }
            List<SmartSDKInfo> infosList = getInfosList();
            // Null means the file is missing or could not be parsed, so writing then starts from
            // just the new record.
            if (infosList == null || infosList.size() == 0) {
                infosList = new ArrayList<>();
            } else {
                // Only the first record with the same package name is removed, and the break right
                // after remove is what keeps the for-each from failing on its next step; e.g. [A
                // 1.0, B 2.0] plus A 3.0 gives [B 2.0, A 3.0].
                for (SmartSDKInfo info : infosList) {
                    if (info.getpName().equals(sdkinfo.getpName())) {
                        infosList.remove(info);
                        break;
                    }
                }
            }
            infosList.add(sdkinfo);
            LogUtils.debug("info list size:{}", infosList.size());
            try {
                JsonWriter writer;
                LogUtils.debug("path:{}", path);
                File file = new File(path);
                // The file is deleted and recreated either way, and setX(true, false) grants read,
                // write and execute to every user rather than only the owner.
                if (file.exists()) {
                    boolean d = file.delete();
                    LogUtils.debug("file delete:{}", d);
                    boolean c2 = file.createNewFile();
                    file.setExecutable(true, false);
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                    LogUtils.debug("file create:{}", c2);
                } else {
                    boolean c = file.createNewFile();
                    file.setExecutable(true, false);
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                    LogUtils.debug("file create2:{}", c);
                }
                // The Sentry factory wraps the plain stream so file I/O is reported to Sentry;
                // writes still go to the same file.
                FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);
                writer = new JsonWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));

                // Produces e.g. {"SmartSDKInfo":[{"packageName":"p","sdkVersion":"v"}]}, with rfu
                // keys added only when set.
                writer.beginObject();
                writer.name(SmartSDKInfo);
                writer.beginArray();
                for (int i = 0; i < infosList.size(); i++) {
                    writer.beginObject();
                    SmartSDKInfo info = infosList.get(i);
                    writer.name(pName).value(info.getpName());
                    writer.name(sVersion).value(info.getsVersion());
                    // 没有的话就不写入了
                    if (!TextUtils.isEmpty(info.getRfu1())) {
                        writer.name(rfu1).value(info.getRfu1());
                    }
                    if (!TextUtils.isEmpty(info.getRfu2())) {
                        writer.name(rfu2).value(info.getRfu2());
                    }
                    writer.endObject();
                }
                writer.endArray();
                writer.endObject();
                // Flush pushes the buffered JSON through both writers to the file; any exception
                // in this block is dropped silently.
                writer.flush();
            } catch (Exception e) {
            }
        }


        /**
         * Returns null when the file does not exist or any exception is thrown; a file with no
         * SmartSDKInfo key yields an empty list.
         */
        List<SmartSDKInfo> getInfosList() {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            try {
                InputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
                // The whole file is read with one read call into a buffer sized by available().
                byte[] bs = new byte[fis.available()];
                int len = fis.read(bs);
                LogUtils.debug("len=" + len);
                String json = new String(bs);
                StringReader stringReader = new StringReader(json);
                JsonReader reader = new JsonReader(stringReader);
                List<SmartSDKInfo> list = new ArrayList<>();
                String name = null;
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    // Here SmartSDKInfo resolves to the string field, not the nested class,
                    // because Java prefers a variable over a type with the same simple name.
                    if (SmartSDKInfo.equals(name)) {
                        reader.beginArray();
                        try {
                            while (reader.hasNext()) {
                                SmartSDKInfo info = new SmartSDKInfo();
                                reader.beginObject();

                                // Unknown keys are skipped and missing ones leave the field null,
                                // so a record may come back without a package name.
                                while (reader.hasNext()) {
                                    name = reader.nextName();
                                    if (DorvovanPackageUtil.this.pName.equals(name)) {
                                        info.setpName(reader.nextString());
                                    } else if (DorvovanPackageUtil.this.sVersion.equals(name)) {
                                        info.setsVersion(reader.nextString());
                                    } else if (DorvovanPackageUtil.this.rfu1.equals(name)) {
                                        info.setRfu1(reader.nextString());
                                    } else if (DorvovanPackageUtil.this.rfu2.equals(name)) {
                                        info.setRfu2(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                list.add(info);
                                reader.endObject();
                            }
                        } catch (IllegalStateException e) {
                            LogUtils.error("read error");
                            break;
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
                return list;
            } catch (Exception e) {
                LogUtils.info("获取文件内容异常", e.toString());
                return null;
            }
        }
    }
}
