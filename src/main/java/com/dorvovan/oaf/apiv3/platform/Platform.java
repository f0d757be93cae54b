package com.dorvovan.oaf.apiv3.platform;

import com.dorvovan.oaf.apiv3.OnAppOperatListener;
import com.dorvovan.oaf.apiv3.PlatformGeneralCallback;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.onMobileDataNetworkListener;

public interface Platform {

    /**
     * 初始化平台
     *
     * @param callback 初始化回调
     */
    void initPlatform(OnPlatformInitListener callback);

    /**
     * 关机
     *
     * @return 0 :执行成功
     *            3 :不支持当前设备型号
     *            4 :通讯错误
     *            5 :未定义错误
     */
    int shutDownDevice();


    /**
     * Reboot devices
     */
    int rebootDevice();

    /**
     * Forced to stop the specified app
     *
     * @param packageName package name of the app
     */
    int forceStopApp(String packageName);

    /**
     * disable control bar
     * @return  0 :执行成功
     *          3 :不支持当前设备型号
     *          4 :通讯错误
     *          5 :未定义错误
     */
    int disableControlBar();


    /**
     * enable control bar
     * @return  0 :执行成功
     *          3 :不支持当前设备型号
     *          4 :通讯错误
     *          5 :未定义错误
     */
    int enableControlBar();

    /**
     * disable Power Button
     * @return  0 :执行成功
     *          3 :不支持当前设备型号
     *          4 :通讯错误
     *          5 :未定义错误
     */
    int disablePowerButton();


    /**
     * enable Power Button
     * @return  0 :执行成功
     *          3 :不支持当前设备型号
     *          4 :通讯错误
     *          5 :未定义错误
     */
    int enablePowerButton();

    /**
     * disable Task Button
     * @return  0 :执行成功
     *          3 :不支持当前设备型号
     *          4 :通讯错误
     *          5 :未定义错误
     */
    int disableTaskButton();


    /**
     * enable Task Button
     * @return  0 :执行成功
     *          3 :不支持当前设备型号
     *          4 :通讯错误
     *          5 :未定义错误
     */
    int enableTaskButton();

    /**
     * disable Home Button
     * @return  0 :执行成功
     *          3 :不支持当前设备型号
     *          4 :通讯错误
     *          5 :未定义错误
     */
    int disableHomeButton();


    /**
     * enable Home Button
     * @return  0 :执行成功
     *          3 :不支持当前设备型号
     *          4 :通讯错误
     *          5 :未定义错误
     */
    int enableHomeButton();

    /**
     * Enable airplane mode
     *
     * @return  0 :执行成功
     *          3 :不支持当前设备型号
     *          4 :通讯错误
     *          5 :未定义错误
     */
    int enableAirplaneMode();

    /**
     * Disable airplane mode
     *
     * @return 0 :执行成功
     *         3 :不支持当前设备型号
     *         4 :通讯错误
     *         5 :未定义错误
     */
    int disableAirplaneMode();

    /**
     * Get status of airplane mode
     *
     * @return true : opened
     *   false: closed
     */
    boolean getAirplaneModeStatus();

    /**
     * Switch data network
     *
     * @param subIdx set nubmer 0 or number 1 network module to switch;
     * 0 : try to switch from network with sub-id idx 0 network module to network with sub-id idx 1 network module. If in ready state, it will switch to network idx 1 network module, if the network not ready, doesn't do anything;
     * 1 : try to switch from network with sub-id idx 1 network module to network with sub-id idx 0 network module. If in ready state, it will switch to network idx 0 network module, if the network not ready, doesn't do anything.
     * @return 0 :执行成功
     *         3 :不支持当前设备型号
     *         4 :通讯错误
     *         5 :未定义错误
     */
    int switchMobileDataNetwork(int subIdx);


    /**
     * Enable Mobile Data
     * @return 0 :执行成功
     *         3 :不支持当前设备型号
     *         4 :通讯错误
     *         5 :未定义错误
     */
    int enableMobileData();


    /**
     * Disable Mobile Data
     * @return 0 :执行成功
     *         3 :不支持当前设备型号
     *         4 :通讯错误
     *         5 :未定义错误
     */
    int disableMobileData();

    /**
     * Enable Data Roaming
     * @return 0 :执行成功
     *         3 :不支持当前设备型号
     *         4 :通讯错误
     *         5 :未定义错误
     */
    int enableDataRoaming();


    /**
     * Disable Data Roaming
     * @return 0 :执行成功
     *         3 :不支持当前设备型号
     *         4 :通讯错误
     *         5 :未定义错误
     */
    int disableDataRoaming();

    /**
     * Set up system time
     *
     * @param yyyyMMddHHmmss 指定需要设置的时间，格式：yyyyMMddHHmmss
     * @return 0 :执行成功
     *         3 :不支持当前设备型号
     *         4 :通讯错误
     *         5 :未定义错误
     */
    int setSystemClock(String yyyyMMddHHmmss);

    /**
     * 动态监听移动网络状态
     *
     *          和stopNetworkStatusListener()成对使用，防止对象无法释放造成内存泄漏
     */
    void setNetworkStatusListener(onMobileDataNetworkListener networkListener);


    /**
     * 停止监听移动网络状态
     *
     *          和setNetworkStatusListener()成对使用，防止对象无法释放造成内存泄漏
     */
    void stopNetworkStatusListener();


    /**
     * Uninstall the third-party app from the terminal
     *
     * @param packageName          包名
     * @param onAppOperatListener 卸载回调
     * @return 0 :操作成功
     *         3 :应用不存在
     *         4 :该型号设备暂不支持
     */
    int uninstallApp(String packageName,OnAppOperatListener onAppOperatListener);


    /**
     * Install a third-party app from the terminal
     *
     * @param apkPath             安装路径
     * @param onAppOperatListener 安装回调
     * @return 0 :操作成功
     *         3 :不支持的安装包
     *         4 :该型号设备暂不支持
     */
    int installApp(String apkPath,OnAppOperatListener onAppOperatListener);




    /**
     * Update firmware
     *
     * @param zipFilePath 固件文件路径
     * @return 0是成功，其他失败
     */
    int updateFirmware(String zipFilePath);


    /**
     * Resets the system to its factory configuration
     *
     * @return 0是成功，其他失败
     */
    int resetSP();

    /**
     * Set PP2S function according to slotType
     *  supported Terminal:T31
     * @param isEnable -true Enable PP2S function
     *                 flase Disable PP2S function
     * @param iccSlot ： 需要设置的卡槽：ICC_SAM1 , ICC_SAM2,ICC_SAM3,ICC_SAM4
     *
     * @return 0 : 执行成功,
     *         2 : 一般错误
     *         3 : 不支持当前设备型号
     *         4 : 通讯错误
     */
    int enableIccPsamPPSControl(boolean isEnable, CardSlotTypeEnum iccSlot);

    /**
     * Set Baud Rate for ICC Port in PP2S
     * supported Terminal:T31
     *
     * @param baudRate 设置的波特率
     * @param iccSlot ： 需要设置的卡槽：ICC_SAM1 , ICC_SAM2,ICC_SAM3,ICC_SAM4
     * @return 0 : 执行成功
     *         2 : 一般错误
     *         3 : 不支持当前设备型号
     *         4 : 通讯错误
     */
    int setIccPsamPPSBaudRate(byte baudRate,CardSlotTypeEnum iccSlot);

    /**
     * 启用Usb CDC功能
     * @return 0 : 执行成功
     *         3 : 不支持当前设备型号
     *         4 : 通讯错误
     *         5 : 未定义错误
     *
     */
    int enableUsbCdc();

    /**
     * 卸载系统Usb CDC功能
     * @return 0 : 执行成功
     *         3 : 不支持当前设备型号
     *         4 : 通讯错误
     *         5 : 未定义错误
     */
    int disableUsbCdc();


    /**
     * 查询系统Usb CDC是否加载
     * @return true : 已经加载
     *         false : 未加载
     */
    boolean getUsbCdcStatus();


    /**
     * Set pinpad beep enabled or not
     * supported Terminal:T31
     * @param isEnable  按键是否启动
     *                  true: 允许按键声音 false: 关闭按键声音
     *
     * @return 0 : 执行成功
     *         3 : 不支持当前设备型号
     *         4 : 通讯错误
     *         5 : 未定义错误
     */
    int enablePinpadBeep(boolean isEnable);

    /**
     * enable fiscal usb function
     * @param isEnable
     * true: enable fiscal usb port
     * false: disable fiscal usb port
     * @return 0:success
     *         3:un supported device
     *         4:communication error
     *         5:general error
     */
    int enableFiscalUsb(boolean isEnable);

    /**
     * 设置beep音响大小
     *@param mode : 声音执行模式： 0 : SILENT 1 : VIBRATE 2 : NORMAL 3 : ADJUST
     *@param volume :声音大小, 仅在 mode 为 3 时有效
     */
    void setBeepMode(BeepVolumeModeEnum mode, int volume);

    /**
     * 执行general方法 （客户代码执行请忽略）
     */
    int executeGeneralMethod(int generalMethodNum, byte[] restHeader,byte[] responseCode,byte[] iccData);
    /**
     * 执行general方法 （客户代码执行请忽略）
     */
    int executeGeneralMethod(int generalMethodNum, byte[] reqBuffer, byte[] respBuffer, byte[] reservedBuffer, PlatformGeneralCallback cb);

    /**
     * 是否支持盲按
     */
    boolean isSupportBlindPinPad();

    /**
     * 隐藏整个控制栏
     */
    void hideNavigationBar();


    /**
     * 展示整个控制栏
     */
    void showNavigationBar();

    /**
     * 是否支持RKL
     */
    boolean isSupportRkl();


    /**
     * custom audio file of blindPinPad
     * @param blindPinPadAudioEntity
     *  support:t80
     * @return
     *   true: success to set
     *   false: fail to set
     */
    boolean customBlindPinPadAudioFile(BlindPinPadAudioEntity blindPinPadAudioEntity);


    /**
     * remove all audio file of blindPinPad
     * support : t80
     */
    void removeAllBlindPinPadAudioFile();


    /**
     * 更新终端启动logo，为了生效，请在更新成功后，执行 rebootDevice()
     * @param pictureFilePath PNG格式为准，名称必须为bootlogo.bmp
     * @return 0 : 执行成功，3 : 机型不匹配，5 : 传入文件不合法，6： 其他未定义错误
     */
    int updateBootLogo(String pictureFilePath);


    /**
     * set ntp server
     * @param ntpServer : ntp server address
     * for example :
     *              pool.ntp.org
     *              asia.pool.ntp.org
     *              au.pool.ntp.org
     *
     * @return 0 : 执行成功，
     *         3 : 机型不匹配
     *         5 : 传入文件不合法
     *         6 ： 其他未定义错误
     */
    int setNtpServer(String ntpServer);

    /**
     * 升级动画文件
     *
     * @return 更新结果 0: 成功; 3: 机型不匹配; 5: 传入文件不合法; 6: 其他未定义错误
     */
    int updateBootAnimation(String path);


    /**
     * grant permission for log
     * @param text
     * "android.permission.READ_LOGS"
     * "android.permission.READ_PHONE_STATE"
     *  On Anroid 11(incldue 11)
     *  support: a920(android 11)
     * @return
     * 0:success
     * 1:fail
     */
    int grantLogPermission(String text);
}
