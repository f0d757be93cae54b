/*
 * Process-wide singleton that binds to an external system service by explicit component and holds
 * its ICloudService binder. It hands out typed manager interfaces looked up from that binder by a
 * numeric type code, and forwards numbered general commands to it. init starts the bind; the
 * listener overload also registers a one-shot listener. That listener gets RETURN_SUCC on
 * connection or INVALID_PARAM when bindService refuses. On disconnect every cached interface is
 * cleared and a rebind is posted five seconds later on the main looper. Until a connection exists
 * the getters return null and the command methods return -1.
 */
package com.dorvovan.oaf.apiv3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.platform.OnPlatformInitListener;
import com.synerio.smartpos.manager.ICloudService;
import com.synerio.smartpos.manager.IGeneralCallback;
import com.synerio.smartpos.manager.app.IAppManager;
import com.synerio.smartpos.manager.system.INetwork;
import com.synerio.smartpos.manager.system.ISystemManager;
import com.synerio.smartpos.manager.system.ISystemUIOperate;

public class SystemServiceHelper {
    /**
     * Computed once when the class loads; it is declared before the command constants so they read
     * its computed value.
     */
    private final static int CMD_BASE = getCMDBASE();

    /**
     * With a base of 30000000 this is 30200431; with an unknown model (base 0) it is 200431.
     */
    public final static int CMD_SLEEPORWAKEUP = 200431 + CMD_BASE;
    /**
     * Type codes passed to getManager to pick which manager binder the service returns.
     */
    private static final int SYSTEMUI_OPRERATE = 0x05;
    private static final int APP_MANAGER = 0x01;
    private static final int SYSTEM_MANAGER = 0x02;

    private static SystemServiceHelper sInstance = null;
    public static final int INVALID_PARAM = -1;
    public static final int RETURN_SUCC = 0;
    public static final int RETURN_FAIL = -2;
    public static final int RETURN_NOT_PERMIS = -13;      //权限不足

    /**
     * Set before a bind starts and cleared when bindService fails or the service disconnects; the
     * listener overload uses it to avoid starting a second bind.
     */
    private boolean isBindingService = false;
    private ICloudService mICloudService;
    private Context mContext;
    private IAppManager appManager;
    private ISystemManager systemManager;


    private static final int SYSTEMNETWORK_OPRERATE = 0x08;
    private INetwork networkManager;
    private OnPlatformInitListener platformListener;

    /**
     * With base 30000000 this is (30220316)*10+1 = 302203161; any listed base fits in an int, but
     * a property-supplied base above 214528048 would overflow.
     */
    public final static int CMD_RECHARGE_CAP = (CMD_BASE + 220316) * 10 + 1;  //充电电流

    private SystemServiceHelper() {
    }

    /**
     * Lazily created under the class lock, so concurrent first calls still share one instance.
     */
    public static SystemServiceHelper getInstance() {
        synchronized (SystemServiceHelper.class) {
            if (sInstance == null) {
                sInstance = new SystemServiceHelper();
            }
            return sInstance;
        }
    }

    /**
     * Stores the application context rather than the caller's, and each call starts a new bind
     * without checking isBindingService.
     */
    public void init(Context ct) {
        if (ct == null) {
            LogUtils.debug("SystemServiceHelper init, context == null, return");
            return;
        }
        mContext = ct.getApplicationContext();

        if (mContext == null) {
            return;
        }

        try {
            isBindingService = true;
            doBindService();
        } catch (Exception e) {
            isBindingService = false;
            LogUtils.error("SystemServiceHelper init error", e);
        }
    }

    /**
     * If a bind is already under way, the listener is answered at once when connected, or later by
     * onServiceConnected; otherwise this starts the bind itself.
     */
    public void init(Context ct, OnPlatformInitListener listener) {
        LogUtils.debug("SystemServiceHelper init, isBinding:{}", isBindingService);
        if (listener == null) {
            LogUtils.debug("listener == null, return");
            return;
        }
        this.platformListener = listener;
        if (isBindingService) {
            if (mICloudService != null) {
                callbackPlatformListener(RETURN_SUCC);
            } else {
                LogUtils.debug("wait for bind service successful");
            }
        } else {

            if (ct == null) {
                // Without a context nothing can be bound, so the listener is told RETURN_FAIL
                // straight away.
                callbackPlatformListener(RETURN_FAIL);
                return;
            }

            mContext = ct.getApplicationContext();

            try {
                isBindingService = true;
                doBindService();
            } catch (Exception e) {
                isBindingService = false;
                LogUtils.error("SystemServiceHelper init error", e);
            }
        }
    }

    /**
     * Clearing the listener after one call ensures each registered listener hears at most one
     * result.
     */
    private void callbackPlatformListener(int ret) {
        if (platformListener != null) {
            platformListener.onPlatformInitResult(ret);
            platformListener = null;
        }
    }

    /**
     * Android delivers these callbacks on the main thread.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.info("system service onServiceConnected : {}", name);
            mICloudService = ICloudService.Stub.asInterface(service);
            if (platformListener != null) {
                callbackPlatformListener(RETURN_SUCC); //成功
            }
        }

        //连接断开回调
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.info("onServiceDisconnected -> {}", name);
            LogUtils.info("re-bind system service");
            //设置标记位,保证只有1次连接服务的动作
            isBindingService = false;
            // Cached managers came from the old binder, so they are dropped and the getters fetch
            // fresh ones once the rebind connects.
            mICloudService = null;
            systemManager = null;
            appManager = null;
            systemUIOperate = null;
            networkManager = null;
            //5秒后重绑服务
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        doBindService();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 5000);
        }
    };


    /**
     * Exceptions thrown by bindService propagate to the caller; a false return resets the flag and
     * reports INVALID_PARAM to any waiting listener.
     */
    private void doBindService() {
        LogUtils.debug("start bind system service");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.synerio.possystemservice",
                "com.synerio.smartpos.systemservice.SystemInterfaceService"));
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            LogUtils.error("bind system service fail");
            isBindingService = false;
            callbackPlatformListener(INVALID_PARAM); //失败
        }
    }

    /**
     * Null before the first connection and after a disconnect until the rebind succeeds.
     */
    public ICloudService getICloudService() {
        return mICloudService;
    }

    /**
     * If the service is not connected, getManager returns null and the stub conversion yields
     * null, so null is cached and the next call tries again.
     */
    public ISystemManager getSystemManager() {
        try {
            if (systemManager != null) {
                return systemManager;
            }
            systemManager = ISystemManager.Stub.asInterface(getManager(SYSTEM_MANAGER));
            return systemManager;
        } catch (Exception e) {
            LogUtils.error("getSystemManager error", e);
        }
        return null;
    }

    public IAppManager getAppManager() {
        try {
            if (appManager != null) {
                return appManager;
            }
            appManager = IAppManager.Stub.asInterface(getManager(APP_MANAGER));
            return appManager;
        } catch (Exception e) {
            LogUtils.error("getAppManager error", e);
        }
        return null;
    }

    private ISystemUIOperate systemUIOperate;

    public
    ISystemUIOperate getSystemUIManager() {
        try {
            if (systemUIOperate != null) {
                return systemUIOperate;
            }
            systemUIOperate = ISystemUIOperate.Stub.asInterface(getManager(SYSTEMUI_OPRERATE));
            return systemUIOperate;
        } catch (Exception e) {
            LogUtils.error("getSystemUIManager error", e);
        }
        return null;
    }

    public INetwork getNetworkManager() {
        try {
            if (networkManager != null) {
                return networkManager;
            }
            networkManager = INetwork.Stub.asInterface(getManager(SYSTEMNETWORK_OPRERATE));
            return networkManager;
        } catch (Exception e) {
            LogUtils.error("getNetworkManager error", e);
        }
        return null;
    }

    // 执行通用方法
    public int executeGeneralMethod(int cmd, byte[] reqParams, byte[] seqrsp, byte[] addrsp) {
        try {
            int ret = mICloudService.generalMethod(cmd, reqParams, addrsp, seqrsp);
            LogUtils.debug("generalMethod ret:{}", ret);
            return ret;
        } catch (Exception e) {
            LogUtils.error("executeGeneralMethod error", e);
        }
        return -1;
    }

    /**
     * Same argument order and -1 failure result as executeGeneralMethod, with the callback passed
     * through to the service.
     */
    public int executeGeneralMethodWithCallback(int cmd, byte[] reqParams, byte[] seqrsp, byte[] addrsp, IGeneralCallback callback) {
        try {
            int ret = mICloudService.generalMethodWithCallback(cmd, reqParams, addrsp, seqrsp, callback);
            LogUtils.debug("generalMethodWithCallback ret:{}", ret);
            return ret;
        } catch (Exception e) {
            LogUtils.error("executeGeneralMethodWithCallback error", e);
        }
        return -1;
    }

    /**
     * A positive ro.xgd.pss.basecmd wins; otherwise the model comes from ro.xgd.type, falling back
     * to ro.product.model. Only "N5s" is matched ignoring case, so "n5s" gives 30000000 while "n5"
     * gives 0.
     */
    public static int getCMDBASE() {
        //优先从系统属性获取，属性不对从以往属性获取
        int CMDBASE = Utils.getPropertyInt("ro.xgd.pss.basecmd");
        if (CMDBASE > 0) {
            return CMDBASE;
        }
        String modle = Utils.getProperty("ro.xgd.type", Utils.getProperty("ro.product.model", ""));
        if ("N5s".equalsIgnoreCase(modle) || "N6".equals(modle)) {
            CMDBASE = 30000000;
        } else if ("N5".equals(modle)) {
            CMDBASE = 10000000;
        } else if ("N86".equals(modle)) {
            CMDBASE = 50000000;
        } else if ("N3".equals(modle)) {
            CMDBASE = 20000000;
        } else if ("F900".equals(modle)) {
            CMDBASE = 40000000;
        } else if ("N5PRO".equals(modle)) {
            CMDBASE = 60000000;
        } else if ("UN20".equals(modle)) {
            CMDBASE = 70000000;
        } else if ("N82".equals(modle) || "N6S".equals(modle)) {
            CMDBASE = 80000000;
        } else {
            CMDBASE = 0;
        }
        return CMDBASE;
    }


    /**
     * Returns null rather than throwing when no service is connected; only the remote call itself
     * can throw RemoteException.
     */
    private IBinder getManager(int type) throws RemoteException {
        if (mICloudService == null) {
            LogUtils.error("bind service not ready");
            return null;
        }
        return mICloudService.getManager(type);
    }
}
