/*
 * Works out the device model and a few hardware traits from Build.MODEL and from system
 * properties. The properties are read by calling android.os.SystemProperties.get through
 * reflection. The baseband version and the beeper property are read once, when the class
 * initializes, and cached in static fields. getModel normalizes the reported model name, and the
 * pin-pad checks compare against that result.
 */
package com.dorvovan.oaf.apiv3;

import android.os.Build;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 功能描述:
 * 设备型号
 */
public class Model {

    private final static String MODEL_N6 = "N6";
    private final static String MODEL_N6S = "N6S";
    private final static String MODEL_CT20 = "CT20";
    private final static String MODEL_CT20P = "CT20P";
    private final static String MODEL_N82 = "N82";
    private final static String MODEL_N80 = "N80";
    private final static String MODEL_N92 = "N92";
    private final static String MODEL_N92B = "N92B";
    private final static String MODEL_N62 = "N62";
    private final static String MODEL_P100 = "P100";
    private final static String MODEL_UN20 = "UN20";
    private final static String MODEL_N89 = "N89";
    private final static String MODEL_N96 = "N96";
    public final static String N3 = "N3";
    public final static String N5 = "N5";
    public final static String G870 = "G870";
    /**
     * Both statics are filled during class initialization, so property changes after the class
     * loads are not seen.
     */
    private static String sBasebandVer = getBasebandVer();
    private static String mIsExistBeeper = getBeeperProperty();

    /**
     * 除 G870 外均为虚拟键盘
     *
     * @return
     */
    public static boolean isVirtualPinPad() {
        // Only an exact, case-sensitive "G870" counts as a physical keypad here; every other
        // Build.MODEL value yields true.
        return !Build.MODEL.equals(G870);
    }

    /**
     * 无蜂鸣器
     *
     * @return
     */
    public static boolean isWithoutBeeper() {
        // 不为空说明已经获取到蜂鸣器的值且有效，否则使用其他方法判断是否存在蜂鸣器，为了稳健，保留其他判断方法
        if (mIsExistBeeper != null && !mIsExistBeeper.isEmpty()) {
            LogUtils.info("mIsExistBeeper is {}", mIsExistBeeper);
            // A property value of "true", in any case, means a beeper exists and gives false; any
            // other non-empty value gives true. The fallback below runs only when the property was
            // null or empty.
            return !"true".equals(mIsExistBeeper.toLowerCase());
        }
        // N3 设备无蜂鸣器
        // EC25 模块设备无蜂鸣器
        return Build.MODEL.equals(N3) ||
                (sBasebandVer != null && sBasebandVer.toUpperCase().contains("EC25"));
    }

    /**
     * 获取基带版本
     *
     * @return
     */
    private static String getBasebandVer() {
        String ver = getProperty("gsm.version.baseband");
        LogUtils.debug("基带版本 {}", ver);
        return ver;
    }

    /**
     * 获取蜂鸣器值
     * "true"：存在
     *
     * @return
     */
    private static String getBeeperProperty() {
        String beeper = null;
        try {
            beeper = getProperty("ro.xgd.beep.exist");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        LogUtils.debug("蜂鸣器是否存在 {}", beeper);
        return beeper;
    }

    /**
     * 获取所需值
     *
     * @param key
     * @return
     */
    private static String getProperty(String key) {
        String ret = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Class<?>[] paramTypes = new Class<?>[]{String.class, String.class};
            // The second argument, null, is the default returned when the key is unset. Any
            // reflection failure is printed and also leaves the result null.
            Object[] args = new Object[]{key, null};
            Method method = clazz.getMethod("get", paramTypes);
            // The getter is static, so the class object passed as the receiver is ignored by
            // invoke.
            ret = (String) method.invoke(clazz, args);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean isPhysicalPinPad() {
        try {
            String model = getModel();
            // Compares against the normalized getModel result, ignoring case; any exception,
            // including one from a null model, ends in false.
            return model.equalsIgnoreCase(MODEL_CT20)
                    || model.equalsIgnoreCase(MODEL_CT20P)
                    || model.equalsIgnoreCase(MODEL_N80);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isSecondDisplay() {
        try {

            LogUtils.debug("isExtendLcdExist");

            byte[] outData = new byte[32];

            // The 32-byte buffer is filled by the native detect call; only outData[0] is checked,
            // and a value of 1 means an extended LCD is present. Catching Error as well means a
            // failing native call also gives false instead of crashing.
            int ret = Ddi.ddi_cop_lcdex_detect(outData);
            LogUtils.debug("ddi_cop_lcdex_detect ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));

            return outData[0] == 1;
        } catch (Exception | Error e) {
            LogUtils.error("isExtendLcdExist error: {}", e.toString());
        }
        return false;
    }


    public static boolean isN92B() {
        try {
            // Uses the helper Utils.getProperty rather than this class's own getProperty; any
            // exception while reading or comparing gives false.
            String model = Utils.getProperty("ro.xgd.ckd");
            if (model.equalsIgnoreCase(MODEL_N92B)) {
                LogUtils.debug("==============N92B==================");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getModel() {
        // The ro.xgd.type property is used first, and Build.MODEL only when it is null or empty.
        String model = getProperty("ro.xgd.type");

        LogUtils.debug("getModel model = {}", model);
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        // Any name containing "N5", case-insensitively, collapses to "N5"; for example "n5c"
        // becomes "N5". This check runs before the N6 check.
        if (model.toUpperCase().contains(N5)) {
            model = N5;
        }

        // Both "N6" and "N6S", in any case, normalize to "N6", so callers compare against a single
        // name.
        if (model.equalsIgnoreCase(MODEL_N6) || model.equalsIgnoreCase(MODEL_N6S)) {
            model = MODEL_N6;
        }

        LogUtils.debug("getModel model = {}", model);
        return model;
    }

}
