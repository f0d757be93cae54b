// Stand-in for the vendor's com.sunmi.cloudprinter.presenter.SunmiPrinterClient, written from this
// project's callers (SunmiPrinterManager). It sets up a cloud printer's Wi-Fi over the printer's
// own Bluetooth protocol: a device that can't be had, so every request answers, on the main thread,
// that the printer could not be reached.
package com.sunmi.cloudprinter.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sunmi.cloudprinter.bean.PrinterDevice;
import com.sunmi.cloudprinter.bean.Router;

public class SunmiPrinterClient {
    private final IPrinterClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SunmiPrinterClient(Context context, IPrinterClient client) {
        this.client = client;
    }

    public void getPrinterWifiList(String mac) {
        handler.post(client::onGetWifiListFail);
    }

    public void setPrinterWifi(String mac, byte[] ssid, String password) {
        handler.post(client::onWifiConfigFail);
    }

    public void deleteWifiInfo(String mac) {
    }

    public void quitConfig(String mac) {
    }

    public void disconnect(String mac) {
    }

    /** Events of the printer's Bluetooth link. */
    public interface IPrinterClient {
        void onPrinterFount(PrinterDevice printer);

        void getSnRequestSuccess();

        void onSnReceived(String sn);

        void sendDataFail(int code, String message);

        void onGetWifiListFinish();

        void onGetWifiListFail();

        void onSetWifiSuccess();

        void wifiConfigSuccess();

        void onWifiConfigFail();

        void routerFound(Router router);
    }
}
