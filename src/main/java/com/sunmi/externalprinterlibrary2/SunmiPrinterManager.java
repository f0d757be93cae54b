package com.sunmi.externalprinterlibrary2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sunmi.cloudprinter.bean.PrinterDevice;
import com.sunmi.cloudprinter.bean.Router;
import com.sunmi.cloudprinter.presenter.SunmiPrinterClient;
import com.sunmi.externalprinterlibrary2.exceptions.IoException;
import com.sunmi.externalprinterlibrary2.exceptions.PrinterException;
import com.sunmi.externalprinterlibrary2.exceptions.SearchException;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;
import com.sunmi.externalprinterlibrary2.utils.BtHelper;
import com.sunmi.externalprinterlibrary2.utils.BytesUtil;
import com.sunmi.externalprinterlibrary2.utils.LanHelper;
import com.sunmi.externalprinterlibrary2.utils.UsbHelper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Single shared instance. It keeps only the latest WifiResult and SetWifiCallback, so a second
 * network setup started before the first one ends takes over its callbacks.
 */
public class SunmiPrinterManager implements SunmiPrinterClient.IPrinterClient{
    private WifiResult result;
    private SetWifiCallback callback;
    private SunmiPrinterClient sunmiPrinterClient;
    private SunmiPrinterManager() {
    }

    public static SunmiPrinterManager getInstance() {
        return SingletonEnum.SINGLETON.getInstance();
    }

    /**
     * Enum-backed singleton. The JVM creates the SINGLETON constant once, when the enum is first
     * used, so getInstance never hands out two managers.
     */
    private enum SingletonEnum {
        SINGLETON;
        private final SunmiPrinterManager instance;

        SingletonEnum() {
            instance = new SunmiPrinterManager();
        }

        private SunmiPrinterManager getInstance() {
            return instance;
        }
    }


    /**
     * search cloud printer.
     * @param context Android context
     * @param type the connect type: 1000 for USB, 2000 for LAN, 3000 for Bluetooth
     * @param searchCallback search result callback
     * @throws SearchException searching exception
     */
    public void searchCloudPrinter(Context context, int type, SearchCallback searchCallback) throws SearchException {
        // Only the callback is null-checked, and it is checked before the type. Context is passed
        // on as given.
        if (searchCallback == null) {
            throw new SearchException("Null parameter is not allowed!");
        }
        // 1000 means USB, 2000 LAN and 3000 Bluetooth. Any other value throws, and no search
        // starts.
        switch (type) {
            case 1000:
                UsbHelper.searchPrinter(context, searchCallback);
                break;
            case 2000:
                LanHelper.searchPrinter(context, searchCallback);
                break;
            case 3000:
                BtHelper.searchPrinter(context, searchCallback);
                break;
            default:
                throw new SearchException("Unknown method not allowed!");
        }
    }

    /**
     * stop search cloud printer.
     * @param context Android context
     * @param type the connect type: 1000 for USB, 2000 for LAN, 3000 for Bluetooth
     * @throws SearchException searching exception
     */
    public void stopSearch(Context context, int type) throws SearchException {
        // Uses the same type codes as searchCloudPrinter. Stop with the type the search was
        // started with.
        switch (type) {
            case 1000:
                UsbHelper.stopSearchPrinter(context);
                break;
            case 2000:
                LanHelper.stopSearchPrinter(context);
                break;
            case 3000:
                BtHelper.stopSearchPrinter(context);
                break;
            default:
                throw new SearchException("Unknown method not allowed!");
        }
    }

    /**
     * start a configration for printer network.
     * @param context Android context
     * @param printer the cloud printer found by searching
     * @param params the printer network param
     */
    public void startPrinterWifi(Context context, CloudPrinter printer, String params) {
        // Only a printer that carries a MAC address can be configured. A null printer fails here
        // with a NullPointerException before anything is checked.
        if (printer.getCloudPrinterInfo().mac == null) {
            throw new PrinterException("The printer network can only be configured via Bluetooth!");
        }
        // Rejects null or empty params before any Bluetooth connection is opened.
        if (TextUtils.isEmpty(params)) {
            throw new PrinterException("Invalid print param!");
        }
        try {
            BluetoothDevice device = BtHelper.getDevice(context, printer.getCloudPrinterInfo().mac);
            BluetoothSocket socket = BtHelper.getConnectSocket(device);
            // Fixed command header, sent in front of the caller's params. Both travel in one
            // write, so the header must stay first and unchanged.
            byte[] command = {0x1D, 0x28, 0x45, 0x03, 0x00, 0x13, 0x0E, 0x0D,
                    's', 'u', 'n', 'm', 'i', 'b', 'l', 'u', 'e', 't', 'o', 'o', 't', 'h'};
            // Uses the platform default charset, which is UTF-8 on Android.
            byte[] param = params.getBytes();
            byte[] total = BytesUtil.byteMerger(command, param);
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(total);
            // Blocks the calling thread for 500 ms after the write and before the socket is
            // closed. Without the pause, the socket would close right after write returns.
            SystemClock.sleep(500);
            socket.close();
        } catch (IoException | IOException e) {
            throw new PrinterException(e.getMessage());
        }
    }

    /**
     * get networks' info.
     * @param context Android context
     * @param printer the cloud printer found by searching
     * @param result the callback for result
     */
    public void searchPrinterWifiList(Context context, CloudPrinter printer, WifiResult result) {
        if (printer.getCloudPrinterInfo().mac == null) {
            throw new PrinterException("The printer network can only be configured via Bluetooth!");
        }
        if (result == null) {
            throw new PrinterException("Invalid print param!");
        }
        // Overwrites any earlier WifiResult. Router and list events from now on go only to this
        // one.
        this.result = result;
        // Created lazily and shared by the list, set, delete and exit calls. The context from the
        // first call is kept until exitPrinterWifi drops the client.
        if (sunmiPrinterClient == null) {
            sunmiPrinterClient = new SunmiPrinterClient(context, this);
        }
        sunmiPrinterClient.getPrinterWifiList(printer.getCloudPrinterInfo().mac);
    }



    /**set network for printer with ssid and password
     *
     * @param context Android context
     * @param printer the cloud printer found by searching
     * @param ssid the wifi ssid in byte
     * @param passowrd the wifi passowrd
     * @param callback the callback for result
     */



    public void setPrinterWifi(Context context, CloudPrinter printer, byte[] ssid, String passowrd, SetWifiCallback callback) {
        if (printer.getCloudPrinterInfo().mac == null) {
            throw new PrinterException("The printer network can only be configured via Bluetooth!");
        }
        if (callback == null) {
            throw new PrinterException("Invalid print param!");
        }
        // Replaces any earlier SetWifiCallback. All three setup outcomes are reported to the
        // latest one.
        this.callback = callback;
        if (sunmiPrinterClient == null) {
            sunmiPrinterClient = new SunmiPrinterClient(context, this);
        }
        sunmiPrinterClient.setPrinterWifi(printer.getCloudPrinterInfo().mac, ssid, passowrd);
    }

    /**
     *  delete the printer's network config.
     * @param context Android context
     * @param printer the cloud printer found by searching
     */
    public void deletePrinterWifi(Context context, CloudPrinter printer) {
        if (printer.getCloudPrinterInfo().mac == null) {
            throw new PrinterException("The printer network can only be configured via Bluetooth!");
        }
        if (sunmiPrinterClient == null) {
            sunmiPrinterClient = new SunmiPrinterClient(context, this);
        }
        sunmiPrinterClient.deleteWifiInfo(printer.getCloudPrinterInfo().mac);
    }

    /**
     * exit network config for current printer.
     * @param context the Android context
     * @param printer the cloud printer found by searching
     */

    public void exitPrinterWifi(Context context, CloudPrinter printer) {
        if (printer.getCloudPrinterInfo().mac == null) {
            throw new PrinterException("The printer network can only be configured via Bluetooth!");
        }
        if (sunmiPrinterClient == null) {
            sunmiPrinterClient = new SunmiPrinterClient(context, this);
        }
        // Config mode is ended while still connected, then the link is dropped. Reversing the
        // order would send quitConfig after the disconnect.
        sunmiPrinterClient.quitConfig(printer.getCloudPrinterInfo().mac);
        sunmiPrinterClient.disconnect(printer.getCloudPrinterInfo().mac);
        // The next network call builds a new client with the context it is given.
        sunmiPrinterClient = null;
    }

    /**
     * Events this manager does not use. The empty bodies exist only because IPrinterClient
     * requires them.
     */
    @Override
    public void onPrinterFount(PrinterDevice printer) {

    }

    @Override
    public void getSnRequestSuccess() {

    }

    @Override
    public void onSnReceived(String s) {

    }

    @Override
    public void sendDataFail(int i, String s) {

    }

    @Override
    public void onGetWifiListFinish() {
        // result stays null until searchPrinterWifiList has run, so events that arrive earlier are
        // dropped.
        if (result != null) {
            result.onFinish();
        }
    }

    @Override
    public void onGetWifiListFail() {
        if (result != null) {
            result.onFailed();
        }
    }

    @Override
    public void onSetWifiSuccess() {
        // Reports that the network settings were sent. Whether the printer then joins the network
        // arrives separately, through wifiConfigSuccess or onWifiConfigFail.
        if (callback != null) {
            callback.onSetWifiSuccess();
        }
    }

    @Override
    public void wifiConfigSuccess() {
        if (callback != null) {
            callback.onConnectWifiSuccess();
        }
    }

    @Override
    public void onWifiConfigFail() {
        if (callback != null) {
            callback.onConnectWifiFailed();
        }
    }

    @Override
    public void routerFound(Router router) {
        if (result != null) {
            result.onRouterFound(router);
        }
    }



    /**
     * get current version of sdk.
     * @return version in string format
     */
    public String getVersionInfo() {
        return "Version: 1.0.1\nPrint SDK for Android\nCopyright by SUNMI\n";
    }

}
