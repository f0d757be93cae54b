/*
 * Bluetooth bonding helpers that call the public BluetoothDevice methods on KitKat and later and
 * reach the same methods by reflection on older releases; removeBond always uses reflection.
 * Failures are caught and reported through the return value or the log, never thrown to the
 * caller.
 */
package com.fenvevo.merchant.util;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.fenvevo.android.logging.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MiuraBluetoothDeviceUtils {

    public enum CreateBondResult {
        SUCCESSFUL,
        ERROR,
        INVOCATION_TARGET_ERROR,
    }

    public static CreateBondResult createBond(BluetoothDevice device) {
        // Stays ERROR when the call returns false or when the reflective lookup or access fails.
        CreateBondResult result = CreateBondResult.ERROR;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            result = device.createBond() ? CreateBondResult.SUCCESSFUL : CreateBondResult.ERROR;
        else {

            try {
                Method m = BluetoothDevice.class.getMethod("createBond");
                // The reflective call returns a boxed Boolean, which is unboxed in the check
                // below.
                Boolean methodCall = (Boolean) (m.invoke(device));
                result = methodCall ? CreateBondResult.SUCCESSFUL : CreateBondResult.ERROR;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // Only this failure is reported to the backend, and only it gets its own result
                // value.
                LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + '#' + "createBond" + '#' + "InvocationTargetException");
                e.printStackTrace();
                result = CreateBondResult.INVOCATION_TARGET_ERROR;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static void removeBond(BluetoothDevice device) {
        try {
            new StringBuilder("Removing bond for device ").append(device.getName());//$NON-NLS-1$
            final Method m = BluetoothDevice.class.getMethod("removeBond"); //$NON-NLS-1$
            // Any exception, including a missing method, is caught and logged.
            m.invoke(device);
        } catch (final Exception e) {
            Log.e(e.toString());
        }
    }

    public static void setPairingConfirmation(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // The platform throws SecurityException when the app lacks the permission this
                // call needs; it is caught and printed.
                device.setPairingConfirmation(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Method m = BluetoothDevice.class.getMethod("setPairingConfirmation", boolean.class);
                m.invoke(device, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
