/*
 * Exposes terminal platform functions (app install and removal, firmware and boot media updates,
 * power, network, system UI keys, beeper, card-slot settings and blind PIN pad audio) by
 * forwarding each request either to managers taken from the SystemServiceHelper singleton or to
 * static Ddi and GeneralDdi calls. initPlatform hands the context and listener to
 * SystemServiceHelper.init, and every later service call fetches its manager from that same
 * singleton. Results mostly follow one convention: 0 for success, -2 for rejected arguments, -1
 * for a failed call, and -201xx, -202xx or -203xx for install, uninstall and TMS codes mapped by
 * the private converters at the end.
 */
package com.dorvovan.oaf.apiv3.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.OnAppOperatListener;
import com.dorvovan.oaf.apiv3.PlatformGeneralCallback;
import com.dorvovan.oaf.apiv3.SystemServiceHelper;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardUtils;
import com.dorvovan.oaf.apiv3.onMobileDataNetworkListener;
import com.synerio.smartpos.manager.IGeneralCallback;
import com.synerio.smartpos.manager.app.IAppDeleteObserver;
import com.synerio.smartpos.manager.app.IAppInstallObserver;
import com.synerio.smartpos.manager.system.ITeleListener;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * 系统平台接口实现类
 */
public class PlatformImpl implements Platform {
    /**
     * Context given at construction; it supplies the package name for installs, the content
     * resolver for the airplane query, broadcasts for the navigation bar and asset access for
     * audio copying, and each of those paths checks it for null or passes it on.
     */
    private Context mContext;
    private static final int CMD_BASE = 50000000;
    /**
     * Per-model command bases; a general command id is one of these plus a function value, as in
     * shutDownDevice, where the chosen base is added to the shutdown function value.
     */
    private static final int CMD_N5_BASE = 10000000;
    private static final int CMD_N3_BASE = 20000000;
    private static final int CMD_N5S_BASE = 30000000;
    private static final int CMD_N82_BASE = 80000000;//N82
    private static final int CMD_N86_BASE = 50000000;//N86
    private static final int CMD_UN20_BASE = 70000000;//UN20
    private static final int CMD_N5P_BASE = 60000000;//N5_pro
    /**
     * Update type handed to updateSystem together with the firmware path.
     */
    private static final int UPDATE_OS = 1;

    /**
     * Package-private, so instances are created inside this package; the context is stored as
     * given and may be null, which some methods check before use.
     */
    PlatformImpl(Context context) {
        this.mContext = context;
    }

    /**
     * Does nothing but log when the listener is null, so SystemServiceHelper is not initialised
     * through this call in that case.
     */
    @Override
    public void initPlatform(final OnPlatformInitListener listener) {
        LogUtils.debug("initPlatform listener:{}", listener);
        if (listener == null) {
            LogUtils.error("OnPlatformInitListener is null");
            return;
        }
        SystemServiceHelper.getInstance().init(mContext, listener);
    }

    /**
     * Starts an asynchronous install; the returned 0 only means the request reached the app
     * manager, and the real outcome arrives later through listener.onOperatResult as a converted
     * code.
     */
    @Override
    public int installApp(String filePath, final OnAppOperatListener listener) {

        // An empty path, a null listener or a null context is rejected with -2 before any service
        // is touched.
        if (TextUtils.isEmpty(filePath) || listener == null || mContext == null) {
            return -2;
        }

        try {
            IAppInstallObserver.Stub observer = new IAppInstallObserver.Stub() {


                @Override
                public void onProgressChanged(int sessionId, float status) throws RemoteException {
                    LogUtils.debug("sessionId:{}  progress:{}", sessionId, status);
                }

                @Override
                public void onInstallFinished(String packageName, int returnCode, String msg) {
                    LogUtils.debug("installApp packageName = {}", packageName);
                    LogUtils.debug("installApp returnCode = {}", returnCode);
                    LogUtils.debug("installApp msg = {}", msg);

                    // Maps the service return code to this API's codes; for example a service code
                    // of -4 becomes -20104 and 1 becomes 0.
                    listener.onOperatResult(installResultConvert(returnCode));
                }
            };
            // The caller's own package name is passed along with the path and observer.
            SystemServiceHelper.getInstance().getAppManager().installApp(filePath, observer, mContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("installApp service error");
            // Any exception while building the stub or calling the service gives -1, and the
            // listener is then not called by this method.
            return -1;
        }
        return 0;
    }

    /**
     * Works like installApp: returns 0 once the request is sent, and the converted result reaches
     * the listener asynchronously.
     */
    @Override
    public int uninstallApp(String packageName, final OnAppOperatListener listener) {
        if (TextUtils.isEmpty(packageName) || listener == null || mContext == null) {
            return -2;
        }


        try {
            IAppDeleteObserver.Stub observer = new IAppDeleteObserver.Stub() {

                @Override
                public void onDeleteFinished(String packageName, int returnCode, String msg) {
                    LogUtils.debug("uninstallApp packageName = {}", packageName);
                    LogUtils.debug("uninstallApp returnCode = {}", returnCode);
                    LogUtils.debug("uninstallApp msg = {}", msg);


                    // For example a service code of -2 becomes -20202; codes outside the known set
                    // become -1.
                    listener.onOperatResult(uninstallResultConvert(returnCode));
                }
            };
            SystemServiceHelper.getInstance().getAppManager().uninstallApp(packageName, observer);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("uninstallApp service error");
            return -1;
        }
        return 0;
    }

    /**
     * Checks only that the path is non-empty and names an existing file, then asks the system
     * manager to apply it with the UPDATE_OS type.
     */
    @Override
    public int updateFirmware(String firmwareFilePath) {
        if (TextUtils.isEmpty(firmwareFilePath)) {
            return -2;
        }
        try {
            File file = new File(firmwareFilePath);
            // A missing file gives -2 without contacting the service.
            if (!file.exists()) {
                LogUtils.error("firmwareFilePath file not exist!");
                return -2;
            }
            SystemServiceHelper.getInstance().getSystemManager().updateSystem(firmwareFilePath, UPDATE_OS);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateFirmware service error");
        }
        return 0;
    }

    /**
     * The service result goes through updateTmsResultConvert; if the call throws, updateResult
     * stays -1, which that converter maps to -2.
     */
    @Override
    public int updateBootLogo(String bootLogoFilePath) {
        if (TextUtils.isEmpty(bootLogoFilePath)) {
            return -2;
        }

        int updateResult = -1;
        try {
            updateResult = SystemServiceHelper.getInstance().getSystemManager().updateTms(bootLogoFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }

        return updateTmsResultConvert(updateResult);
    }

    /**
     * Uses the same updateTms call as updateBootLogo, so the service receives only the path and
     * both methods share the same result mapping.
     */
    @Override
    public int updateBootAnimation(String bootAnimationFilePath) {
        if (TextUtils.isEmpty(bootAnimationFilePath)) {
            return -2;
        }

        int updateResult = -1;
        try {
            updateResult = SystemServiceHelper.getInstance().getSystemManager().updateTms(bootAnimationFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }

        return updateTmsResultConvert(updateResult);
    }

    /**
     * Chooses between a shell command and a general command by model: N3 and P100 run a power-off
     * command and report 0 or -1 from its boolean, while every other model builds a command id
     * from a model base plus a fixed function value.
     */
    @Override
    public int shutDownDevice() {
        String type = getModel();
        // An empty model string gives -1 before any service call.
        if (TextUtils.isEmpty(type)) {
            return -1;
        }
        LogUtils.debug("Build.VERSION.SDK_INT = {}", Build.VERSION.SDK_INT);
        boolean bool = false;
        try {
            if (type.equalsIgnoreCase("N3") || type.equalsIgnoreCase("P100")) {
                bool = SystemServiceHelper.getInstance().getSystemManager().executeCmd("reboot -p");
            } else {
                // Example: model N6 takes CMD_N5S_BASE, so the id is 30000000 + 201226 = 30201226;
                // UN20 gives 70201226.
                int baseCmd;
                if (type.equalsIgnoreCase("N6")) {
                    baseCmd = CMD_N5S_BASE;
                } else if (type.equalsIgnoreCase("P200") || type.equalsIgnoreCase("N86")) {
                    baseCmd = CMD_N86_BASE;
                } else if (type.equalsIgnoreCase("UN20")) {
                    baseCmd = CMD_UN20_BASE;
                } else if (type.equalsIgnoreCase("N82")) {
                    baseCmd = CMD_N82_BASE;
                } else {
                    // getModel folds every model containing N5 into "N5", which matches none of
                    // the branches above, so such devices reach getCMDBASE, which reads the raw
                    // properties again; a raw type of N5PRO there yields 60000000 and an id of
                    // 60201226.
                    baseCmd = getCMDBASE();
                }
                int cmd_shutDown = baseCmd + 201226;
                LogUtils.debug("cmd_shutDown = {}", cmd_shutDown);
                // The three 128-byte buffers are zero-filled and only sized for the service; no
                // input is written into them.
                byte[] inParam = new byte[128];
                byte[] otherParam = new byte[128];
                byte[] outParam = new byte[128];
                // On this branch the service result is returned directly, so the bool-based return
                // below applies only to the N3 and P100 path or to an exception.
                return SystemServiceHelper.getInstance().executeGeneralMethod(cmd_shutDown, inParam, otherParam, outParam);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("shutDownDevice service error");
        }

        return bool ? 0 : -1;
    }

    /**
     * 获取设备类型
     */
    private String getModel() {
        // Prefers the ro.xgd.type property and falls back to Build.MODEL when it is empty.
        String model = Utils.getProperty("ro.xgd.type");
        LogUtils.debug("getModel model = {}", model);
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        // The check is case-insensitive, so values such as N5s or n5pro all become the single name
        // "N5".
        if (model.toUpperCase().contains("N5")) {
            //所有N5系列型号按N5处理
            model = "N5";
        }
        LogUtils.debug("getModel model = {}", model);
        return model;
    }

    /**
     * Requests a reboot and reports 0 whether the call returns or throws.
     */
    @Override
    public int rebootDevice() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().reboot();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("rebootDevice service error");
        }

        return 0;
    }

    @Override
    public int setNtpServer(String ntpServerAddr) {
        // 地址会拼进命令行, 只允许主机名/IP字符
        if (TextUtils.isEmpty(ntpServerAddr) || !ntpServerAddr.matches("[A-Za-z0-9._:\\-]+")) {
            return -2;
        }

        boolean bool = false;
        try {
            // Stores the server in a persist property rather than calling a time API; success
            // depends only on the boolean returned by executeCmd.
            String cmd = "setprop persist.backup.ntpServer " + ntpServerAddr;
            LogUtils.error("cmd:" + cmd);
            bool = SystemServiceHelper.getInstance().getSystemManager().executeCmd(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("setNtpServer service error");
        }

        return bool ? 0 : -1;
    }

    @Override
    public int forceStopApp(String packageName) {
        // 包名会拼进命令行, 只允许包名字符
        if (TextUtils.isEmpty(packageName) || !packageName.matches("[A-Za-z0-9_.]+")) {
            return -2;
        }

        boolean bool = false;
        try {
            // Success or failure comes from executeCmd's boolean; an exception leaves bool false
            // and gives -1.
            String cmd = "am force-stop " + packageName;
            bool = SystemServiceHelper.getInstance().getSystemManager().executeCmd(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("forceStopApp service error");
        }

        return bool ? 0 : -1;
    }

    @Override
    public int grantLogPermission(String packageName) {
        // 包名会拼进命令行, 只允许包名字符
        if (TextUtils.isEmpty(packageName) || !packageName.matches("[A-Za-z0-9_.]+")) {
            return -2;
        }

        boolean bool = false;
        try {
            String cmd = "pm grant " + packageName + " android.permission.READ_LOGS";
            bool = SystemServiceHelper.getInstance().getSystemManager().executeCmd(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("grantLogPermission service error");
        }

        return bool ? 0 : -1;
    }

    /**
     * Switches the USB CDC mode on through the system manager; the state can be read back with
     * getUsbCdcStatus.
     */
    @Override
    public int enableUsbCdc() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().SetUsbCdcEnable(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableUsbCdc service error");
        }
        return 0;
    }

    @Override
    public int disableUsbCdc() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().SetUsbCdcEnable(false);
        } catch (Exception e) {
            LogUtils.error("enableUsbCdc service error", e);
        }

        return 0;
    }

    /**
     * Reads sys.usb.state directly instead of asking the service; the result is true only when the
     * value contains only_acm_tty, compared in lower case.
     */
    @Override
    public boolean getUsbCdcStatus() {
        String usbCdcStatus = Utils.getProperty("sys.usb.state");
        LogUtils.debug("getUsbCdcStatus usbCdcStatus: {}", usbCdcStatus);
        if (TextUtils.isEmpty(usbCdcStatus)) {
            return false;
        }

        return usbCdcStatus.toLowerCase().contains("only_acm_tty");
    }

    /**
     * Turns mobile data on through the network manager; the return is 0 even when the call throws.
     */
    @Override
    public int enableMobileData() {
        try {
            SystemServiceHelper.getInstance().getNetworkManager().setDataEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableMobileData service error");
        }
        return 0;
    }

    @Override
    public int disableMobileData() {
        try {
            SystemServiceHelper.getInstance().getNetworkManager().setDataEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableMobileData service error");
        }

        return 0;
    }

    /**
     * Unlike the mobile data methods, both roaming methods return -1 when the network manager call
     * throws.
     */
    @Override
    public int enableDataRoaming() {



        try {
            SystemServiceHelper.getInstance().getNetworkManager().setDataRoamingEnabled(true);
        return 0;

        } catch (Exception e) {
            LogUtils.error("enableDataRoaming service error", e);
            return -1;
        }

    }

    @Override
    public int disableDataRoaming() {

        try {
            SystemServiceHelper.getInstance().getNetworkManager().setDataRoamingEnabled(false);
        return 0;
        } catch (Exception e) {
            LogUtils.error("disableDataRoaming service error", e);
            return -1;
        }
    }

    /**
     * Airplane mode is changed through the system manager but read back in getAirplaneModeStatus
     * from global settings.
     */
    @Override
    public int enableAirplaneMode() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().setAirPlaneModeOn(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }

        return 0;
    }

    @Override
    public int disableAirplaneMode() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().setAirPlaneModeOn(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }

        return 0;
    }

    /**
     * Reads AIRPLANE_MODE_ON from Settings.Global, treating a missing value as 0, so any non-zero
     * value means on; a null context gives false.
     */
    @Override
    public boolean getAirplaneModeStatus() {
        if (mContext == null) {
            return false;
        }
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * enableHomeButton passes false and disableHomeButton passes true to enableHome; keep this
     * pairing when changing either method. The boolean from the service is only logged, and only
     * an exception gives -1.
     */
    @Override
    public int enableHomeButton() {
        boolean ret = false;
        try {
             ret =    SystemServiceHelper.getInstance().getSystemUIManager().enableHome(false);
            LogUtils.debug("enableHome return:{}",ret);
        } catch (Exception e) {
            LogUtils.error("enableHomeButton service error", e);
            return -1;
        }
        return 0;
    }

    @Override
    public int disableHomeButton() {

        boolean ret = false;
        try {
             ret =    SystemServiceHelper.getInstance().getSystemUIManager().enableHome(true);
            LogUtils.debug("enableHome return:{}",ret);
        } catch (Exception e) {
            LogUtils.error("enableHomeButton service error", e);
            return -1;
        }

        return 0;
    }

    /**
     * The task, power and control bar methods use the same inverted pairing as the home button,
     * but here the service's boolean decides the result: true gives 0, false or an exception gives
     * -1.
     */
    @Override
    public int enableTaskButton() {
        boolean ret = false;
        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().enableRecv(false);
            LogUtils.debug("enableTaskButton ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }


        return ret ? 0 : -1;
    }

    @Override
    public int disableTaskButton() {
        boolean ret = false;
        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().enableRecv(true);
            LogUtils.debug("disableTaskButton ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }

        return ret ? 0 : -1;
    }

    /**
     * enablePowerKey receives false for enable and true for disable, matching the other key
     * methods.
     */
    @Override
    public int enablePowerButton() {
        boolean ret = false;
        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().enablePowerKey(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }

        return ret ? 0 : -1;
    }

    @Override
    public int disablePowerButton() {
        boolean ret = false;
        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().enablePowerKey(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }

        return ret ? 0 : -1;
    }

    /**
     * Passes false to enableControlBar for enable and true for disable; the returned boolean
     * becomes 0 or -1.
     */
    @Override
    public int enableControlBar() {
        boolean ret = false;
        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().enableControlBar(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableControlBar service error");
        }

        return ret ? 0 : -1;
    }

    @Override
    public int disableControlBar() {
        boolean ret = false;
        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().enableControlBar(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableControlBar service error");
        }

        return ret ? 0 : -1;
    }

    /**
     * Logs the command and the hex form of the two input buffers, then returns the service result
     * unchanged; outParam is filled by the service, not here.
     */
    @Override
    public int executeGeneralMethod(int cmd, byte[] inParam, byte[] otherParam, byte[] outParam) {
        LogUtils.debug("executeGeneralMethod cmd = {}", cmd);
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
        LogUtils.debug("executeGeneralMethod otherParam = {}", ByteUtils.byteArray2HexString(otherParam));

        return SystemServiceHelper.getInstance().executeGeneralMethod(cmd, inParam, otherParam, outParam);
    }

    /**
     * A null callback returns -1 before the service is called; otherwise each callback from the
     * service is logged and forwarded to generalCallback.
     */
    @Override
    public int executeGeneralMethod(final int cmd, final byte[] inParam, final byte[] otherParam, final byte[] outParam, final PlatformGeneralCallback generalCallback) {
        LogUtils.debug("executeGeneralMethod cmd = {}", cmd);
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
        LogUtils.debug("executeGeneralMethod otherParam = {}", ByteUtils.byteArray2HexString(otherParam));

        if (generalCallback == null) {
            return -1;
        }

        return SystemServiceHelper.getInstance().executeGeneralMethodWithCallback(cmd, inParam, otherParam, outParam, new IGeneralCallback.Stub() {


            @Override
            public int callbackMethod(byte[] data) throws RemoteException {
                LogUtils.debug("callbackMethod data:{}", ByteUtils.byteArray2HexString(data));
                LogUtils.debug("callbackMethod data:{}", new String(data));

                generalCallback.onCallbackMethod(data);
                return 0;
            }
        });
    }

    /**
     * Maps the mode to the first Ddi argument: system default writes 0 with volume 0, custom
     * writes 1 with the given volume, and any other value, including null, writes 2 with volume 0.
     */
    @Override
    public void setBeepMode(BeepVolumeModeEnum beepVolumeModeEnum, int volume) {
        LogUtils.debug("BeepMode:{} volume:{}", beepVolumeModeEnum, volume);
        try {
            if (beepVolumeModeEnum == BeepVolumeModeEnum.BEEP_MODE_SYSTEM_DEFAULT)
                Ddi.ddi_write_custom_beep_volum(0, 0);
            else if (beepVolumeModeEnum == BeepVolumeModeEnum.BEEP_MODE_CUSTOM)
                Ddi.ddi_write_custom_beep_volum(1, volume);
            else
                Ddi.ddi_write_custom_beep_volum(2, 0);

        } catch (Throwable e) {
            // Throwable is caught here, so errors as well as exceptions stop at this method and
            // the caller gets no result.
            e.printStackTrace();
        }
    }

    /**
     * Sends a broadcast with the display action and no extras; a null context only logs.
     */
    @Override
    public void showNavigationBar() {
        LogUtils.debug("---showNavigationBar---");
        Intent intentHide = new Intent();
        intentHide.setAction("android.intent.action.display_navigationbar");
        if (mContext != null) {
            mContext.sendBroadcast(intentHide);
        } else {
            LogUtils.error("Context is null");
        }
    }

    @Override
    public void hideNavigationBar() {
        LogUtils.debug("---hideNavigationBar---");
        Intent intentHide = new Intent();
        intentHide.setAction("android.intent.action.hide_navigationbar");
        // The hide request carries the disable_slide_out_navbar extra set to 1, which the show
        // request does not send.
        intentHide.putExtra("disable_slide_out_navbar", 1);
        if (mContext != null) {
            mContext.sendBroadcast(intentHide);
        } else {
            LogUtils.error("Context is null");
        }
    }

    /**
     * A null listener does nothing; otherwise a stub is registered with the system manager that
     * forwards the three telephony events.
     */
    @Override
    public void setNetworkStatusListener(final onMobileDataNetworkListener listener) {
        if (listener != null) {
            try {
                SystemServiceHelper.getInstance().getSystemManager().setTeleListener(new ITeleListener.Stub() {

                    @Override
                    public void onStrengthChanged(Map strength) throws RemoteException {
                        // Strength and state maps are forwarded only when non-null, while service
                        // state changes are forwarded unconditionally.
                        if (strength != null) {
                            listener.onStrengthChanged(strength);
                        }
                    }

                    @Override
                    public void onServiceStateChanged(int dataState, String simIPV4Address) throws RemoteException {
                        listener.onServiceStatusChanged(dataState, simIPV4Address);
                    }

                    @Override
                    public void onStateChanged(Map state) throws RemoteException {
                        if (state != null) {
                            listener.onStatusChanged(state);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.error("setNetworkStatusListener error");
            }
        }
    }

    /**
     * Returns the system manager's own result for the slot switch, or -1 if the call throws.
     */
    @Override
    public int switchMobileDataNetwork(int mobileDataSlot) {
        int result = -1;
        try {
            LogUtils.debug("mobileDataSlot:{}{}", mobileDataSlot);
            result = SystemServiceHelper.getInstance().getSystemManager().switchDataNetwork(mobileDataSlot);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("switchMobileDataNetwork error");
        }

        return result;
    }

    /**
     * Asks the system manager to stop telephony callbacks; failures are only logged.
     */
    @Override
    public void stopNetworkStatusListener() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().stopTeleListener();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("stopNetworkStatusListener error");
        }
    }

    /**
     * Copies up to seven named audio assets to fixed files under /private/config, then sets a
     * property so the audio files are reloaded; the result is true only when the property was set
     * and every attempted copy succeeded.
     */
    @Override
    public boolean customBlindPinPadAudioFile(BlindPinPadAudioEntity blindPinPadAudioEntity) {
        if (blindPinPadAudioEntity == null) {
            return false;
        }
        try {
            // Each flag starts true so that an entry with an empty name counts as success and is
            // simply skipped.
            boolean number5Copied = true;
            boolean leftAreaCopied = true;
            boolean centralAreaCopied = true;
            boolean rightAreaCopied = true;
            boolean cancelCopied = true;
            boolean clearCopied = true;
            boolean okCopied = true;
            // One helper is reused for all seven copies.
            AssetsFileUtilsHelper assetsFileUtilsHelper = new AssetsFileUtilsHelper();
            //盲敲键盘
            if (!TextUtils.isEmpty(blindPinPadAudioEntity.getNumber5AudioName())) {
                String fileName5 = blindPinPadAudioEntity.getNumber5AudioName();
                // Only the exact suffixes .mp3 and .MP3 (and likewise .wav and .WAV) are
                // recognised; a mixed-case suffix such as .Mp3 falls to the else branch and marks
                // that entry failed. For example a name ending in .wav is copied to
                // blind5pinbeep.wav.
                if (fileName5.endsWith(".mp3") || fileName5.endsWith(".mp3".toUpperCase(Locale.ENGLISH))) {
                    // Copying one format does not remove an existing file of the other format
                    // under the same base name; removeAllBlindPinPadAudioFile deletes both.
                    number5Copied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, blindPinPadAudioEntity.getNumber5AudioName(), "/private/config/blind5pinbeep.mp3");
                } else if (fileName5.endsWith(".wav") || fileName5.endsWith(".wav".toUpperCase(Locale.ENGLISH))) {
                    number5Copied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, blindPinPadAudioEntity.getNumber5AudioName(), "/private/config/blind5pinbeep.wav");
                } else {
                    number5Copied = false;
                    LogUtils.error("customBlindPinPadAudioFile number5AudioName error, no support format");
                }
            }
            if (!TextUtils.isEmpty(blindPinPadAudioEntity.getLeftAreaAudioName())) {
                String leftAreaName = blindPinPadAudioEntity.getLeftAreaAudioName();
                if (leftAreaName.endsWith(".mp3") || leftAreaName.endsWith(".mp3".toUpperCase(Locale.ENGLISH))) {
                    leftAreaCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, leftAreaName, "/private/config/left_area_keyboard_below.mp3");
                } else if (leftAreaName.endsWith(".wav") || leftAreaName.endsWith(".wav".toUpperCase(Locale.ENGLISH))) {
                    leftAreaCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, leftAreaName, "/private/config/left_area_keyboard_below.wav");
                } else {
                    leftAreaCopied = false;
                    LogUtils.error("customBlindPinPadAudioFile leftAreaAudioName error, no support format");
                }
            }
            if (!TextUtils.isEmpty(blindPinPadAudioEntity.getCentralAreaAudioName())) {
                String centralAreaName = blindPinPadAudioEntity.getCentralAreaAudioName();
                if (centralAreaName.endsWith(".mp3") || centralAreaName.endsWith(".mp3".toUpperCase(Locale.ENGLISH))) {
                    centralAreaCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, centralAreaName, "/private/config/central_area_keyboard_below.mp3");
                } else if (centralAreaName.endsWith(".wav") || centralAreaName.endsWith(".wav".toUpperCase(Locale.ENGLISH))) {
                    centralAreaCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, centralAreaName, "/private/config/central_area_keyboard_below.wav");
                } else {
                    centralAreaCopied = false;
                    LogUtils.error("customBlindPinPadAudioFile centralAreaAudioName error, no support format");
                }
            }
            if (!TextUtils.isEmpty(blindPinPadAudioEntity.getRightAreaAudioName())) {
                String rightAreaName = blindPinPadAudioEntity.getRightAreaAudioName();
                if (rightAreaName.endsWith(".mp3") || rightAreaName.endsWith(".mp3".toUpperCase(Locale.ENGLISH))) {
                    rightAreaCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, rightAreaName, "/private/config/right_area_keyboard_below.mp3");
                } else if (rightAreaName.endsWith(".wav") || rightAreaName.endsWith(".wav".toUpperCase(Locale.ENGLISH))) {
                    rightAreaCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, rightAreaName, "/private/config/right_area_keyboard_below.wav");
                } else {
                    rightAreaCopied = false;
                    LogUtils.error("customBlindPinPadAudioFile rightAreaAudioName error, no support format");
                }
            }
            if (!TextUtils.isEmpty(blindPinPadAudioEntity.getCancelAudioName())) {
                String cancelAudioName = blindPinPadAudioEntity.getCancelAudioName();
                if (cancelAudioName.endsWith(".mp3") || cancelAudioName.endsWith(".mp3".toUpperCase(Locale.ENGLISH))) {
                    cancelCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, cancelAudioName, "/private/config/cancel_sound.mp3");
                } else if (cancelAudioName.endsWith(".wav") || cancelAudioName.endsWith(".wav".toUpperCase(Locale.ENGLISH))) {
                    cancelCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, cancelAudioName, "/private/config/cancel_sound.wav");
                } else {
                    cancelCopied = false;
                    LogUtils.error("customBlindPinPadAudioFile cancelAudioName error, no support format");
                }
            }
            if (!TextUtils.isEmpty(blindPinPadAudioEntity.getClearAudioName())) {
                String clearAudioName = blindPinPadAudioEntity.getClearAudioName();
                if (clearAudioName.endsWith(".mp3") || clearAudioName.endsWith(".mp3".toUpperCase(Locale.ENGLISH))) {
                    clearCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, clearAudioName, "/private/config/clear_sound.mp3");
                } else if (clearAudioName.endsWith(".wav") || clearAudioName.endsWith(".wav".toUpperCase(Locale.ENGLISH))) {
                    clearCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, clearAudioName, "/private/config/clear_sound.wav");
                } else {
                    clearCopied = false;
                    LogUtils.error("customBlindPinPadAudioFile clearAudioName error, no support format");
                }
            }
            if (!TextUtils.isEmpty(blindPinPadAudioEntity.getOkAudioName())) {
                String okAudioName = blindPinPadAudioEntity.getOkAudioName();
                if (okAudioName.endsWith(".mp3") || okAudioName.endsWith(".mp3".toUpperCase(Locale.ENGLISH))) {
                    okCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, okAudioName, "/private/config/ok_sound.mp3");
                } else if (okAudioName.endsWith(".wav") || okAudioName.endsWith(".wav".toUpperCase(Locale.ENGLISH))) {
                    okCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, okAudioName, "/private/config/ok_sound.wav");
                } else {
                    okCopied = false;
                    LogUtils.error("customBlindPinPadAudioFile okAudioName error, no support format");
                }
            }
            //需要刷新pinpad声音文件
            boolean refreshSet = Utils.setProperty("sys.xgd.needUpdateAudioFile", "true");
            LogUtils.debug("number5Copied:{} leftAreaCopied:{} centralAreaCopied:{} rightAreaCopied:{} cancelCopied:{} clearCopied:{} okCopied:{} refreshSet:{}", number5Copied, leftAreaCopied, centralAreaCopied, rightAreaCopied, cancelCopied, clearCopied, okCopied, refreshSet);
            // The refresh property is set even when some copies failed, so a partial set of new
            // files may still be picked up.
            return refreshSet && number5Copied && leftAreaCopied && centralAreaCopied && rightAreaCopied && cancelCopied && clearCopied && okCopied;
        } catch (Exception e) {
            // Any exception during the copies or the property write gives false.
            LogUtils.error("customBlindPinPadAudioFile error:{}", e.toString());
        }
        return false;
    }

    /**
     * Deletes both the mp3 and wav version of all seven fixed audio files, then sets the same
     * refresh property used by customBlindPinPadAudioFile; failures are only logged.
     */
    @Override
    public void removeAllBlindPinPadAudioFile() {
        AssetsFileUtilsHelper assetsFileUtilsHelper = new AssetsFileUtilsHelper();
        try {
            assetsFileUtilsHelper.deleteFile("/private/config/blind5pinbeep.mp3");
            assetsFileUtilsHelper.deleteFile("/private/config/left_area_keyboard_below.mp3");
            assetsFileUtilsHelper.deleteFile("/private/config/central_area_keyboard_below.mp3");
            assetsFileUtilsHelper.deleteFile("/private/config/right_area_keyboard_below.mp3");
            assetsFileUtilsHelper.deleteFile("/private/config/cancel_sound.mp3");
            assetsFileUtilsHelper.deleteFile("/private/config/clear_sound.mp3");
            assetsFileUtilsHelper.deleteFile("/private/config/ok_sound.mp3");
            assetsFileUtilsHelper.deleteFile("/private/config/blind5pinbeep.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/left_area_keyboard_below.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/central_area_keyboard_below.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/right_area_keyboard_below.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/cancel_sound.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/clear_sound.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/ok_sound.wav");
            //需要刷新pinpad声音文件
            boolean bool = Utils.setProperty("sys.xgd.needUpdateAudioFile", "true");
            // The boolean from setProperty is logged only, since this method returns nothing.
            LogUtils.debug("setProperty:{}", bool);
        } catch (Exception e) {
            LogUtils.error("removeAllBlindPinPadAudioFile error: {}", e.toString());
        }
    }

    /**
     * Sends one parameter byte through ddi_general_interface with selectors 21 and 1; the first
     * byte is 0x30 to disable and 0x31 to enable, as the inline comments state.
     */
    @Override
    public int enableFiscalUsb(boolean isEnable) {
        int ret = -1;
        int returnCode;
        // The param buffer holds four bytes but only the first is set; the data buffer and the
        // length arrays receive output that is not read here.
        byte[] param = new byte[4];
        int[] paramLen = new int[1];
        byte[] data = new byte[128];
        int[] dataLen = new int[1];

        if (!isEnable) {
            param[0] = 0x30;  //禁用
        } else {
            param[0] = 0x31;  //启用
        }
        returnCode = Ddi.ddi_general_interface(21, 1, param, paramLen, data, dataLen);
        LogUtils.debug("enableTaxUsb ddi_general_interface return:{}", returnCode);
        // Any non-zero Ddi result gives -1; zero gives 0.
        if (returnCode != 0) {
            return ret;
        }

        return 0;
    }

    /**
     * Rejects null or strings shorter than 14 characters with -2; the format of the string is not
     * checked here and is left to setSysTime.
     */
    @Override
    public int setSystemClock(String dateTime) {
        LogUtils.debug("setSystemClock datetime:{}", dateTime);
        if (dateTime == null || dateTime.length() < 14) {
            return -2;
        }
        try {
            boolean bool = SystemServiceHelper.getInstance().getSystemManager().setSysTime(dateTime);
            LogUtils.debug("setSysTime bool:{}", bool);
            // A false result or an exception gives -1.
            if (bool) {
                return 0;
            }
        } catch (Exception e) {
            LogUtils.error("setSystemClock service error", e);
        }
        return -1;
    }

    /**
     * True only when ddi_sys_pin_blind_support returns exactly 1; any other value or any exception
     * or error gives false.
     */
    @Override
    public boolean isSupportBlindPinPad() {
        LogUtils.debug("isSupportBlindPinPad");
        try {
            int ret = Ddi.ddi_sys_pin_blind_support();
            LogUtils.debug("ddi_sys_pin_blind_support----ret:{}", ret);
            return ret == 1;
        } catch (Exception | Error e) {
            LogUtils.error("isSupportBlindPinPad error:{}", e.toString());
        }
        return false;
    }

    /**
     * When either ro.xgd.safe.ecc or ro.xgd.support.apkecc is "true", the method returns true
     * without reading certificate data; otherwise it asks GeneralDdi for certificate info and
     * requires a zero result and a positive length.
     */
    @Override
    public boolean isSupportRkl() {
        LogUtils.debug("isSupportRkl");
        try {
            //ecc或apk方式实现RKL时不需要读取证书信息
            String eccType = Utils.getProperty("ro.xgd.safe.ecc", "false");
            String apkEcc = Utils.getProperty("ro.xgd.support.apkecc", "false");
            LogUtils.debug("eccType:{} apkEcc:{}", eccType, apkEcc);
            if (!"true".equals(eccType) && !"true".equals(apkEcc)) {
                int ret = -1;
                int[] dataLen = new int[1];
                byte[] data = new byte[2048];
                ret = GeneralDdi.ddi_rkl_getcertinfo(0, 0, 1, dataLen, data);
                LogUtils.debug("ddi_rkl_getcertinfo ret:{} outLen:{}", ret, dataLen[0]);
                if (ret != 0) {
                    return false;
                }

                int len = dataLen[0];
                if (len <= 0) {
                    return false;
                }
                // The trimmed copy is used only for logging; support is decided by the return code
                // and length above.
                byte[] result = Arrays.copyOfRange(data, 0, len);
                LogUtils.debug("ddi_rkl_getcertinfo outData:{}", ByteUtils.byteArray2HexString(result));
            }
            return true;
        } catch (Exception | Error e) {
            LogUtils.error("isSupportRkl error:{}", e.toString());
        }
        return false;
    }

    /**
     * Applies only to contact and PSAM slots: null, RF and SWIPE return -2. The slot enum is
     * turned into a device slot number by CardUtils and narrowed to a byte.
     */
    @Override
    public int enableIccPsamPPSControl(boolean isEnable, CardSlotTypeEnum cardSlotTypeEnum) {
        int ret = -1;
        LogUtils.debug("enableIccPsamPPSControl isEnable:{} cardSlotTypeEnum:{}", isEnable, cardSlotTypeEnum);
        if (cardSlotTypeEnum == null || cardSlotTypeEnum == CardSlotTypeEnum.RF || cardSlotTypeEnum == CardSlotTypeEnum.SWIPE) {
            return -2;
        }
        try {
            byte openFlag = (byte) (isEnable ? 0x01 : 0x00);
            byte slot = (byte) CardUtils.getFactSlotNo(cardSlotTypeEnum);
            // The raw GeneralDdi result is returned; only an Exception leaves ret at -1, since
            // errors are not caught in this method.
            ret = GeneralDdi.ddi_iccpsam_ioctl_pps_control(slot, openFlag);
            LogUtils.debug("enableIccPsamPPSControl ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same slot rules as enableIccPsamPPSControl; the baud rate byte is passed through unchanged
     * and the raw result is returned, with -1 after any exception or error.
     */
    @Override
    public int setIccPsamPPSBaudRate(byte baudRate, CardSlotTypeEnum cardSlotTypeEnum) {
        int ret = -1;
        LogUtils.debug("setIccPsamPPSBaudRate baudRate:{} cardSlotTypeEnum:{}", baudRate, cardSlotTypeEnum);
        if (cardSlotTypeEnum == null || cardSlotTypeEnum == CardSlotTypeEnum.RF || cardSlotTypeEnum == CardSlotTypeEnum.SWIPE) {
            return -2;
        }
        try {
            byte slot = (byte) CardUtils.getFactSlotNo(cardSlotTypeEnum);
            ret = GeneralDdi.ddi_iccpsam_set_default_pps_baud_no_ta1(slot, baudRate);
            LogUtils.debug("enableIccPsamPPSControl ret:{}", ret);
        } catch (Exception | Error e) {
            LogUtils.error("setIccPsamPPSBaudRate error",e);
        }
        return ret;
    }

    /**
     * Writes a single byte, 1 for enable and 0 for disable, to custom info index 10 and returns
     * the Ddi result, or -1 if the call throws.
     */
    @Override
    public int enablePinpadBeep(boolean isEnable) {
        int ret = -1;

        byte[] enableBeep = (isEnable ? new byte[]{0x01} : new byte[]{0x00});
        try {

            ret = Ddi.ddi_write_custom_info(10, enableBeep, 1);
            LogUtils.debug("enablePinpadBeep ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the Ddi reset result directly, or -1 when an exception is thrown.
     */
    @Override
    public int resetSP() {
        int ret = -1;
        try {
            ret = Ddi.ddi_sys_reset_sp();
            LogUtils.debug("resetSP ddi_sys_reset_sp ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    // --------------------------------------------------------------------------------------------
    // 私有方法
    // --------------------------------------------------------------------------------------------
    private static final int SYSTEM_INSTALL_SUCCESS = 1;
    /**
     * Service install return codes; installResultConvert maps each one to a matching -201xx value.
     */
    private static final int SYSTEM_INSTALL_ALREADY_EXISTS = -1;
    private static final int SYSTEM_INSTALL_INVALID_APK = -2;
    private static final int SYSTEM_INSTALL_INVALID_URI = -3;
    private static final int SYSTEM_INSTALL_INSUFFICIENT_STORAGE = -4;
    private static final int SYSTEM_INSTALL_DUPLICATE_PACKAGE = -5;
    private static final int SYSTEM_INSTALL_NO_SHARED_USER = -6;
    private static final int SYSTEM_INSTALL_UPDATE_INCOMPATIBLE = -7;
    private static final int SYSTEM_INSTALL_SHARED_USER_INCOMPATIBLE = -8;
    private static final int SYSTEM_INSTALL_MISSING_SHARED_LIBRARY = -9;
    private static final int SYSTEM_INSTALL_REPLACE_COULDNT_DELETE = -10;
    private static final int SYSTEM_INSTALL_DEXOPT = -11;

    /**
     * Service uninstall return codes; uninstallResultConvert maps them to -202xx values.
     */
    private static final int SYSTEM_UNINSTALL_SUCCESS = 1;
    private static final int SYSTEM_UNINSTALL_INTERNAL_ERROR = -1;
    private static final int SYSTEM_UNINSTALL_DEVICE_POLICY_MANAGER = -2;
    private static final int SYSTEM_UNINSTALL_USER_RESTRICTED = -3;
    private static final int SYSTEM_UNINSTALL_OWNER_BLOCKED = -4;
    private static final int SYSTEM_UNINSTALL_ABORTED = -5;

    /**
     * Codes returned by updateTms; there is no constant for -4, which therefore falls to the
     * default branch of updateTmsResultConvert.
     */
    private static final int SYSTEM_UPDATETMS_SUCCESS = 0;
    private static final int SYSTEM_UPDATETMS_PATH_NULL = -1;
    private static final int SYSTEM_UPDATETMS_FILE_NOT_EXIST = -2;
    private static final int SYSTEM_UPDATETMS_NO_MATCH = -3;
    private static final int SYSTEM_UPDATETMS_UPDATE_FAILED = -5;


    /**
     * Maps 1 to 0 and each code from -1 to -11 to -20100 minus its magnitude, for example -7 to
     * -20107; any other code, including 0, becomes -1.
     */
    private int installResultConvert(int installResult) {
        LogUtils.debug("installResultConvert installResult = {}", installResult);

        int result;

        switch (installResult) {
            case SYSTEM_INSTALL_SUCCESS:
                result = 0;
                break;

            case SYSTEM_INSTALL_ALREADY_EXISTS:
                result = -20101;
                break;

            case SYSTEM_INSTALL_INVALID_APK:
                result = -20102;
                break;

            case SYSTEM_INSTALL_INVALID_URI:
                result = -20103;
                break;

            case SYSTEM_INSTALL_INSUFFICIENT_STORAGE:
                result = -20104;
                break;

            case SYSTEM_INSTALL_DUPLICATE_PACKAGE:
                result = -20105;
                break;

            case SYSTEM_INSTALL_NO_SHARED_USER:
                result = -20106;
                break;

            case SYSTEM_INSTALL_UPDATE_INCOMPATIBLE:
                result = -20107;
                break;

            case SYSTEM_INSTALL_SHARED_USER_INCOMPATIBLE:
                result = -20108;
                break;

            case SYSTEM_INSTALL_MISSING_SHARED_LIBRARY:
                result = -20109;
                break;

            case SYSTEM_INSTALL_REPLACE_COULDNT_DELETE:
                result = -20110;
                break;

            case SYSTEM_INSTALL_DEXOPT:
                result = -20111;
                break;

            default:
                result = -1;
                break;
        }
        LogUtils.debug("installResultConvert result = {}", result);
        return result;
    }

    /**
     * Maps 1 to 0 and -1 through -5 to -20201 through -20205 in order; any other code becomes -1.
     */
    private int uninstallResultConvert(int uninstallResult) {
        LogUtils.debug("uninstallResultConvert uninstallResult = {}", uninstallResult);

        int result;

        switch (uninstallResult) {
            case SYSTEM_UNINSTALL_SUCCESS:
                result = 0;
                break;

            case SYSTEM_UNINSTALL_INTERNAL_ERROR:
                result = -20201;
                break;

            case SYSTEM_UNINSTALL_DEVICE_POLICY_MANAGER:
                result = -20202;
                break;

            case SYSTEM_UNINSTALL_USER_RESTRICTED:
                result = -20203;
                break;

            case SYSTEM_UNINSTALL_OWNER_BLOCKED:
                result = -20204;
                break;

            case SYSTEM_UNINSTALL_ABORTED:
                result = -20205;
                break;

            default:
                result = -1;
                break;
        }

        LogUtils.debug("uninstallResultConvert result = {}", result);
        return result;
    }

    /**
     * Both path errors (-1 and -2) become -2, -3 becomes -20301 and -5 becomes -20302; any other
     * code, such as -4, becomes -1.
     */
    private int updateTmsResultConvert(int updateResult) {
        LogUtils.debug("updateTmsResultConvert updateTmsResult = {}", updateResult);

        int result;

        switch (updateResult) {
            case SYSTEM_UPDATETMS_SUCCESS:
                result = 0;
                break;

            case SYSTEM_UPDATETMS_PATH_NULL:
                result = -2;
                break;

            case SYSTEM_UPDATETMS_FILE_NOT_EXIST:
                result = -2;
                break;

            case SYSTEM_UPDATETMS_NO_MATCH:
                result = -20301;
                break;

            case SYSTEM_UPDATETMS_UPDATE_FAILED:
                result = -20302;
                break;

            default:
                result = -1;
                break;
        }
        LogUtils.debug("updateTmsResultConvert result = {}", result);
        return result;
    }

    /**
     * 获取基础cmd值
     * 命令= 基础命令值+功能值
     */
    private int getCMDBASE() {
        // A positive ro.xgd.pss.basecmd property takes priority over every model rule below.
        int cmdbase = Utils.getPropertyInt("ro.xgd.pss.basecmd");
        if (cmdbase > 0) {
            return cmdbase;
        }

        // Falls back from ro.xgd.type to ro.product.model and then to an empty string, so an unset
        // model matches no branch.
        String model = Utils.getProperty("ro.xgd.type",Utils.getProperty("ro.product.model",""));
        // Only N5s is compared without regard to case; every other model name must match exactly,
        // so a value such as n86 matches nothing.
        if ("N5s".equalsIgnoreCase(model) || "N6".equals(model)) {
            return CMD_N5S_BASE;
        }
        if ("N5".equals(model)) {
            return CMD_N5_BASE;
        }
        if ("N86".equals(model)) {
            return CMD_N86_BASE;
        }
        if ("N3".equals(model)) {
            return CMD_N3_BASE;
        }
        if ("F900".equals(model)) {
            return 40000000;
        }
        if ("N5PRO".equals(model)) {
            return CMD_N5P_BASE;
        }
        if ("UN20".equals(model)) {
            return CMD_UN20_BASE;
        }
        if ("N82".equals(model) || "N6S".equals(model)) {
            return CMD_N82_BASE;
        }
        // An unknown model yields base 0, so shutDownDevice then sends the bare function value
        // 201226 as the command id.
        return 0x00;
    }


}
