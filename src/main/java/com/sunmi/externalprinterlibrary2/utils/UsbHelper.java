/*
 * Finds USB printers with one vendor id and two product ids. It first checks the devices already
 * attached, then registers a receiver for attach broadcasts to catch devices plugged in later.
 * Both paths filter with isCloudPrinter and isNewPrinter against the shared static list, report
 * each match to the callback as a CloudPrinter named from its product id, and then record it.
 * stopSearchPrinter unregisters the receiver and drops the list, and searchPrinter calls it first
 * so each search starts empty.
 */
package com.sunmi.externalprinterlibrary2.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sunmi.externalprinterlibrary2.SearchCallback;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  USB 搜索处理类
 */
public class UsbHelper {

    /**
     * Shared by searchPrinter and the receiver, and null whenever no search is running.
     */
    private static List<CloudPrinter> cloudPrinters;        //USB 已发现打印机列表
    private static UsbBroadcastReceiver br;          //USB广播接收器


    /**
     * 扫描USB打印机
     */
    public static void searchPrinter(Context context, SearchCallback callback) {
        // After this stop br is always null, so the check below always registers a new receiver
        // that carries this call's callback.
        stopSearchPrinter(context);
        cloudPrinters = new ArrayList<>();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList;
        if (manager != null) {
            deviceList = manager.getDeviceList();
            for (UsbDevice device : deviceList.values()) { //先匹配当前已连接的设备
                if (isCloudPrinter(device) && isNewPrinter(device)) {
                    // The name comes only from the product id, so a device with product id 210
                    // becomes "CloudPrint_210".
                    String printerName="CloudPrint_"+device.getProductId();
                    CloudPrinter cloudPrinter = new CloudPrinter(printerName, device.getVendorId(), device.getProductId());
                    callback.onFound(cloudPrinter);
                    cloudPrinters.add(cloudPrinter);
                }
            }
        }
        if (br == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            br = new UsbBroadcastReceiver(callback);
            // Registered on the application context so it outlives the caller's context;
            // stopSearchPrinter unregisters it through the same context.
            context.getApplicationContext().registerReceiver(br, intentFilter);
        }
    }

    /**
     * 停止扫描Usb打印机
     * @param context
     */
    public static void stopSearchPrinter(Context context) {
        if (br != null) {
            context.getApplicationContext().unregisterReceiver(br);
            br = null;
        }
        if (cloudPrinters != null) {
            cloudPrinters.clear();
            cloudPrinters = null;
        }
    }

    /***
     * 是否是CloudPrinter打印机，vid=12879(0x324F),pid=2(0x02)或210(0xD2)
     * @param device
     * @return
     */
    private static boolean isCloudPrinter(UsbDevice device) {
        // An attach intent without a device extra yields null here, and the receiver then skips
        // it.
        if (device == null) return false;
        return (device.getVendorId() == 12879) && (device.getProductId() == 2 || device.getProductId() == 0xd2);
    }

    private static boolean isNewPrinter(UsbDevice newDevice) {
        if (cloudPrinters != null) {
            for (CloudPrinter c : cloudPrinters) {
                // Identity is the vid and pid pair, so a second printer of the same model is
                // treated as already found and is not reported.
                if (newDevice.getVendorId() == c.getCloudPrinterInfo().vid && newDevice.getProductId() == c.getCloudPrinterInfo().pid) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     *  Usb广播接收器
     */
    private static class UsbBroadcastReceiver extends BroadcastReceiver {
        /**
         * A strong reference, unlike LanHelper's weak one, so the callback stays reachable until
         * stopSearchPrinter unregisters the receiver.
         */
        private final SearchCallback searchCallback;
        public UsbBroadcastReceiver(SearchCallback searchCallback) {
            this.searchCallback = searchCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only attach broadcasts are handled. A detached printer stays in the list, so
            // plugging it in again during the same search reports nothing.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isCloudPrinter(device) && isNewPrinter(device)) {
                    String printerName="CloudPrint_"+device.getProductId();
                    CloudPrinter cloudPrinter = new CloudPrinter(printerName, device.getVendorId(), device.getProductId());
                    searchCallback.onFound(cloudPrinter);
                    // The null check stops a broadcast that arrives after the list has been
                    // dropped from throwing an exception.
                    if (cloudPrinters != null) {
                        cloudPrinters.add(cloudPrinter);
                    }
                }
            }
        }
    }

}
