/*
 * Discovers network printers through Android NSD by browsing one DNS-SD service type and resolving
 * each found service to a host address and port. searchPrinter stops any running search, creates a
 * fresh list and registers a new NsdListener. The static listener and cloudPrinters fields are
 * shared between the static methods and that listener's callbacks. Each resolved address not yet
 * in the list becomes a CloudPrinter that is passed to the callback and then recorded, so a
 * printer seen again during one search is reported once. stopSearchPrinter unregisters the
 * listener and drops the list.
 */
package com.sunmi.externalprinterlibrary2.utils;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.sunmi.externalprinterlibrary2.SearchCallback;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 *  LAN 搜索处理类
 */
public class LanHelper {

    private static final String SERVICE_TYPE = "_afpovertcp._tcp.";      //打印服务搜索类型字符串
    private static List<CloudPrinter> cloudPrinters;                     //LAN 已发现打印机列表
    /**
     * Holds the currently registered listener. A delayed resolve retry compares itself against
     * this field to learn whether its search is still the current one.
     */
    private static NsdListener listener;                                 //LAN 搜索对象


    /**
     * 扫描LAN打印机
     * @param callback
     */
    public static void searchPrinter(Context context, SearchCallback callback) {
        // Stopping first keeps only one listener registered and clears the earlier search's
        // results, so printers already reported are reported again in the new search.
        stopSearchPrinter(context);
        cloudPrinters = new ArrayList<>();
        NsdManager nsdManager = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        // Without an NsdManager no listener is set, so the search finds nothing and the empty list
        // stays until the next stop.
        if (nsdManager != null) {
            listener = new NsdListener(nsdManager, callback);
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener);
        }
    }

    /**
     * 停止扫描Lan打印机
     * @param context   上下文
     */
    public static void stopSearchPrinter(Context context) {
        if (listener != null) {
            NsdManager nsdManager = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
            if (nsdManager != null) {
                // The listener is cleared only after it has been unregistered through a manager
                // that could be obtained.
                nsdManager.stopServiceDiscovery(listener);
                listener = null;
            }
        }
        if (cloudPrinters != null) {
            cloudPrinters.clear();
            cloudPrinters = null;
        }
    }

    /**
     * Scans the list linearly by host address. When no search is running the list is null and
     * every address counts as new.
     */
    private static boolean isNewPrinter(String newAddress) {
        if (cloudPrinters != null) {
            for (CloudPrinter c : cloudPrinters) {
                if (c.getCloudPrinterInfo().address.equals(newAddress)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static class NsdListener implements NsdManager.DiscoveryListener {

        private final NsdManager nsdManager;                 //扫描打印机 Nsd管理类
        /**
         * The weak reference keeps the listener from holding the caller alive. Once the callback
         * is collected, resolved services are neither reported nor recorded.
         */
        private final WeakReference<SearchCallback> callback;      //扫描结果回调的弱引用对象

        public NsdListener(NsdManager nsdManager, SearchCallback callback) {
            this.nsdManager = nsdManager;
            this.callback = new WeakReference<>(callback);
        }

        public void onDiscoveryStarted(String s) {       //搜索开始回调
            System.out.println("onDiscoveryStarted:" + s);
        }

        public void onDiscoveryStopped(String s) {        //搜索停止回调
            System.out.println("onDiscoveryStopped:" + s);
        }

        public void onServiceFound(NsdServiceInfo nsdServiceInfo) {  //发现服务回调
            // Every found service gets its own resolve request, and the results arrive in the
            // ResolveListener below.
            nsdManager.resolveService(nsdServiceInfo, new NsdManager.ResolveListener() {
                public void onResolveFailed(final NsdServiceInfo nsdServiceInfo, int i) {  //解析失败
                    // One resolve runs at a time: this one is tried again, while the search runs,
                    // once the other has had time to end.
                    if (i == NsdManager.FAILURE_ALREADY_ACTIVE) {
                        // The retry runs on the main looper after 100 ms. Any other failure code
                        // drops the service for this search.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                if (listener == NsdListener.this) onServiceFound(nsdServiceInfo);
                            }
                        }, 100);
                    }
                }

                public void onServiceResolved(NsdServiceInfo nsdServiceInfo) { //解析成功
                    // The host address is the identity key, so a second service on the same host
                    // with a different port is not reported.
                    if (isNewPrinter(nsdServiceInfo.getHost().getHostAddress())) {  //未发现过的打印机
                        // The printer is built and recorded only while the callback is alive, and
                        // onFound runs before the list add.
                        if (callback.get() != null) {
                            CloudPrinter printer = new CloudPrinter(nsdServiceInfo.getServiceName(),nsdServiceInfo.getHost().getHostAddress(),nsdServiceInfo.getPort());
                            callback.get().onFound(printer);
                            // After stopSearchPrinter the list is null, so a resolve that finishes
                            // late is still reported through onFound but is not recorded.
                            if (cloudPrinters != null) {
                                cloudPrinters.add(printer);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Lost services stay in the list, so a printer that comes back at the same address is not
         * reported again in the same search.
         */
        public void onServiceLost(NsdServiceInfo nsdServiceInfo) { }   //服务被丢失

        public void onStartDiscoveryFailed(String s, int i) {         //开始搜索失败
            listener = null; // not registered, so stopSearchPrinter has nothing to stop
        }

        public void onStopDiscoveryFailed(String s, int i) { }         //停止搜索失败
    }


}
