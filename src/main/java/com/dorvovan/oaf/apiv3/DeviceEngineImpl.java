/*
 * Hands out device drivers and card handlers for the terminal. Each one is built on first request
 * by loading its implementation class by name and calling a constructor through reflection with
 * the stored application context, plus a port, card slot or application type where the getter
 * takes one. Built objects are kept in static fields and maps, so every engine instance returns
 * the same object for the same key until the process ends, and a creation that fails leaves null,
 * which the next call tries again. A static initializer starts the native device layer before any
 * instance exists, and a constructor must have stored a context before the getters are useful.
 * getDeviceInfo gathers serial numbers, OS, kernel, firmware and secure-processor versions from
 * native calls, system properties and the proc file system, and adds a per-model table of EMV
 * kernel versions.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.DesfireHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1PlusCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandler;
import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandler;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandler;
import com.dorvovan.oaf.apiv3.device.beeper.Beeper;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.lcd.ExtendLcd;
import com.dorvovan.oaf.apiv3.device.led.LEDDriver;
import com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriver;
import com.dorvovan.oaf.apiv3.device.mdb.led.MdbLEDDriver;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.NumberKeyborad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.printer.QueuePrinter;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner2;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerial;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.jni.SmartPOSJni;
import com.dorvovan.oaf.apiv3.platform.Platform;
import com.obmelio.ddiinterface.Ddi;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * 各功能模块实现类的get/new入口
 */
class DeviceEngineImpl implements DeviceEngine {

    /**
     * Cached single instances. Each field is written by its own getter under the engine's monitor
     * and then returned unchanged on later calls. The fields are static, so the cache outlives the
     * engine object that filled it and is shared with every other engine instance. A field stays
     * null until a creation succeeds, so null here means "not yet built or failed", never "built
     * and released".
     */
    private static Beeper sBeeper = null;
    private static LEDDriver sLedDriver = null;
    private static CardReader sCardReader = null;
    private static PinPad sPinPad = null;
    private static Printer sPrinter = null;
    private static QueuePrinter sQueuePrinter = null;
    /**
     * One serial port driver per port number, with the int port boxed to an Integer key. The
     * getter tests get(port) == null rather than containsKey, so a null stored after a failed
     * creation does not block anything: the next request for that port simply tries to build the
     * driver again.
     */
    private static Map<Integer, SerialPortDriver> sSerialPortDriverMap = new HashMap<>();
    /**
     * CPU card handlers are cached per card slot, so repeated requests for one slot share a
     * handler while different slots get separate objects. The memory card map below follows the
     * same rule with its own entries, so a CPU handler and a memory handler for the same slot are
     * always distinct objects.
     */
    private static Map<CardSlotTypeEnum, CPUCardHandler> sCpuCardHandlerMap = new HashMap<>();
    private static Map<CardSlotTypeEnum, MemoryCardHandler> sMemoryCardHandlerMap = new HashMap<>();
    private static M1CardHandler sM1CardHandler = null;
    private static DesfireHandler sDesfireHandler = null;
    /**
     * EMV handlers keyed by the application type string the caller passes. Keys compare with
     * String.equals, so two type strings that differ only in case each get their own handler and
     * their own constructor call.
     */
    private static Map<String, EmvHandler> sEmvHandlerMap = new HashMap<>();
    private static NumberKeyborad sNumberKeyborad = null;
    private static Scanner sScanner = null;
    private static Scanner2 sScanner2 = null;
    private static FaceDevice sFaceDevice = null;
    private static HSMDevice sHsmDevice = null;
    /**
     * Application context saved by the constructor. It is static, so the most recent engine built
     * with a non-null context sets it for every instance and for every later factory call. A
     * constructor that receives null leaves any earlier value in place, and the getters that check
     * it throw only if no engine ever stored one.
     */
    private static Context mContext = null;

    /**
     * Platform access, USB serial and the card-family handlers that follow use the same
     * one-object-per-process rule as the fields above. None of them is keyed by a parameter.
     */
    private static Platform sPlatform = null;
    private static UsbSerial sUsbSerial = null;
    private static UltralightCCardHandler sUltralightCCardHandler = null;
    private static Rf15693CardHandler sRf15693CardHandler = null;
    private static UltralightEV1CardHandler sUltralightEV1CardHandler = null;
    private static NTAGCardHandler sNTAGCardHandler = null;
    private static UltralightCardHandler sUltralightCardHandler = null;

    /**
     * Second EMV handler family, cached per application type in a map separate from
     * sEmvHandlerMap. Asking getEmvHandler and getEmvHandler2 for the same type therefore yields
     * two independent objects built from different implementation classes.
     */
    private static Map<String, EmvHandler2> sEmvHandlerMap2 = new HashMap<>();

    /**
     * MDB drivers, the external pin pad, the extended display and the GPIO driver are single
     * instances built only from the context. Unlike the general serial port driver, none of them
     * is keyed by a port.
     */
    private static MdbSerialPortDriver sMdbSerialPortDriver = null;
    private static MdbLEDDriver sMdbLEDDriver = null;
    private static ExtPinPad sExtPinPad = null;
    private static ExtendLcd sExtendLcd = null;
    private static GpioDriver sGpioDriver = null;
    private static M1PlusCardHandler sM1PlusCardHandler = null;
    private static MifareSamCardHandler sMifareSamCardHandler = null;

    private static CardEmulationHandler sCardEmulationHandler = null;

    static {
        // Runs once when the class is loaded, before any constructor or getter can run. This makes
        // native system initialisation and the transmit timeout setting precede every native call
        // made by getDeviceInfo or by any device object built later.
        Ddi.ddi_ddi_sys_init();
        Ddi.ddi_sys_set_timeout(30 * 1000); //set transmit timeout to 30s
        // Requesting both singletons here creates them at class load rather than on first use.
        // installApp and uninstallApp later reuse the same executor instance.
        SmartPOSJni.getInstance();
        ExecutorFactory.getInstance();
    }

    /**
     * This construct is used to receive the global app context info
     * @param context global app context info
     */
    public DeviceEngineImpl(Context context) {
        // A null context only logs an error and skips all setup. The system service helper is then
        // not initialised by this engine, and the static context keeps whatever an earlier engine
        // stored.
        if (context != null) {
            // The application context is stored rather than the passed one, so the long-lived
            // static field does not keep the caller's possibly shorter-lived component reachable
            // after it ends.
            mContext = context.getApplicationContext();
            // The helper is initialised with the caller's context here, before any getter can run.
            // setSystemClock later asks this helper for its system manager.
            SystemServiceHelper.getInstance().init(context);
            // The package name is copied into a final local before the thread starts. The
            // anonymous Runnable can capture it without reading the static context again.
            final String pName = mContext.getPackageName();
            LogUtils.debug("Package name:{}", pName);
            // The package name and SDK version are recorded on a new thread, so the constructor
            // returns without waiting for that write. A failure inside the thread does not reach
            // the caller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DorvovanSdkVersion dorvovanSdkVersion = new DorvovanSdkVersion();
                    DorvovanSdkVersion.SmartSDKInfo smartSDKInfo = new DorvovanSdkVersion.SmartSDKInfo();
                    smartSDKInfo.setpName(pName);
                    smartSDKInfo.setsVersion(dorvovanSdkVersion.getSdkVersion());
                    dorvovanSdkVersion.getDorvovanPackageUtil().writeSdkInfo(smartSDKInfo);
                }
            }).start();
        } else {
            LogUtils.error("Context is null");
        }
    }

    /**
     * 实例化类实现方法
     * @param t 需要实例化的类的类类型
     * @param parameterTypes 构造函数参数类型列表
     * @param initargs 构造函数具体参数列表
     * @param <T> 泛型参数
     * @return T类类型实例对象，发生异常则返回null
     */
    private <T> T newInstance(Class<T> t, Class<?>[] parameterTypes, Object[] initargs) {

        // Looks up a constructor whose declared parameter list exactly matches parameterTypes,
        // including non-public ones. The serial port factory, for example, passes {Context.class,
        // int.class} with {context, port}, and reflection unboxes the Integer argument to the int
        // parameter. A list that does not match exactly raises NoSuchMethodException, which ends
        // in a null return.
        try {
            Constructor<T> c = t.getDeclaredConstructor(parameterTypes);
            // Access is opened so that an implementation constructor which is not public can still
            // be invoked from this class. It is turned off again once construction succeeds.
            c.setAccessible(true);
            // t.cast only checks against the class just loaded. The getter's outer cast is what
            // checks the result against the interface, and it throws ClassCastException if the
            // loaded class does not implement it.
            T instance = t.cast(c.newInstance(initargs));
            c.setAccessible(false);
            return instance;
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Beeper getBeeper() {
        // The null check and the creation run together under the engine's monitor. Two threads
        // calling at once on this engine build the beeper only once.
        synchronized (this) {
            if (sBeeper == null) {
                try {

                    // The implementation is found by name at run time, so this class compiles
                    // without a direct reference to it. Class.forName returns an untyped Class,
                    // and Beeper.class.cast checks the built object. A null from newInstance
                    // passes the cast unchanged and is stored as null.
                    sBeeper = Beeper.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.beeper.BeeperImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));

                } catch (ClassNotFoundException e) {
                    // A missing implementation class is printed and leaves the field null. This
                    // getter then returns null and repeats the lookup on every later call until
                    // one succeeds.
                    e.printStackTrace();
                }
            }
        }
        return sBeeper;
    }

    @Override
    public LEDDriver getLEDDriver() {
        synchronized (this) {
            if (sLedDriver == null) {
                try {

                    // Same lazy pattern as the beeper, except that a missing class is swallowed
                    // without printing. A null return here leaves no trace of whether the class or
                    // its constructor was the problem.
                    sLedDriver = LEDDriver.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.led.LEDDriverImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));

                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sLedDriver;
    }

    @Override
    public Printer getPrinter() {
        synchronized (this) {
            if (sPrinter == null) {
                try {

                    // The printer and the queue printer below come from different implementation
                    // classes and have separate caches. Obtaining one never builds or returns the
                    // other.
                    sPrinter = Printer.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.printer.PrinterImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));

                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sPrinter;
    }

    @Override
    public QueuePrinter getQueuePrinter() {
        synchronized (this) {
            if (sQueuePrinter == null) {
                try {

                    // The queue printer is built with only the context, like the plain printer.
                    // Whatever queueing it does is inside its implementation; this method adds
                    // nothing beyond caching the object.
                    sQueuePrinter = QueuePrinter.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.printer.QueuePrinterImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));

                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sQueuePrinter;
    }

    @Override
    public SerialPortDriver getSerialPortDriver(int port) {
        synchronized (this) {
            // Caches per port. A call with port 1 and then port 2 builds two drivers, each
            // constructed with its own port value, and a second call with port 1 returns the first
            // driver again.
            if (sSerialPortDriverMap.get(port) == null) {
                try {
                    // The constructor signature given is (Context, int), so the implementation
                    // must declare a primitive int parameter. A constructor taking Integer would
                    // not match, and newInstance would return null.
                    SerialPortDriver serialPortDriver = SerialPortDriver.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriverImpl"),
                                    new Class[]{Context.class, int.class}, new Object[]{mContext, port}));
                    // The result is stored even when it is null. Because the check above compares
                    // the lookup with null, a port whose driver failed is rebuilt on its next
                    // request.
                    sSerialPortDriverMap.put(port, serialPortDriver);
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sSerialPortDriverMap.get(port);
    }

    @Override
    public CardReader getCardReader() {
        synchronized (this) {
            if (sCardReader == null) {
                try {
                    // This getter has no context check of its own. If no engine ever received a
                    // context, the reader implementation is constructed with a null Context
                    // argument.
                    sCardReader = CardReader.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.reader.CardReaderImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sCardReader;
    }

    @Override
    public CPUCardHandler getCPUCardHandler(CardSlotTypeEnum cardSlotTypeEnum) {

        synchronized (this) {
            // A null slot returns null before the map is touched. HashMap accepts a null key, and
            // without this check a handler would be cached under it.
            if (cardSlotTypeEnum == null) {
                return null;
            }

            if (sCpuCardHandlerMap.get(cardSlotTypeEnum) == null) {
                try {

                    // The constructor receives (Context, CardSlotTypeEnum), so each handler is
                    // built for the slot it is cached under, and the slot cannot be changed
                    // afterwards through this class.
                    CPUCardHandler handler = CPUCardHandler.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandlerImpl"),
                                    new Class[]{Context.class, CardSlotTypeEnum.class}, new Object[]{mContext, cardSlotTypeEnum}));

                    sCpuCardHandlerMap.put(cardSlotTypeEnum, handler);

                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sCpuCardHandlerMap.get(cardSlotTypeEnum);
    }

    @Override
    public M1CardHandler getM1CardHandler() {
        synchronized (this) {
            if (sM1CardHandler == null) {
                try {
                    // A single handler with no slot argument, unlike the CPU and memory handlers.
                    // Every caller shares the same object whatever slot it has in mind.
                    sM1CardHandler = M1CardHandler.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.card.mifare.M1CardHandlerImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sM1CardHandler;
    }

    @Override
    public MemoryCardHandler getMemoryCardHandler(CardSlotTypeEnum cardSlotTypeEnum) {

        synchronized (this) {
            if (cardSlotTypeEnum == null) {
                return null;
            }

            // Mirrors the CPU handler cache in its own map. Repeated requests for a slot reuse one
            // handler, and a null slot was already turned away above.
            if (sMemoryCardHandlerMap.get(cardSlotTypeEnum) == null) {
                try {

                    MemoryCardHandler handler = MemoryCardHandler.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandlerImpl"),
                                    new Class[]{Context.class, CardSlotTypeEnum.class}, new Object[]{mContext, cardSlotTypeEnum}));

                    sMemoryCardHandlerMap.put(cardSlotTypeEnum, handler);

                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sMemoryCardHandlerMap.get(cardSlotTypeEnum);
    }

    @Override
    public DesfireHandler getDesfireHandler() {
        synchronized (this) {
            if (sDesfireHandler == null) {
                try {
                    // The DESFire handler has its own field and implementation class, separate
                    // from the M1 handler in the same package. Requesting one leaves the other
                    // unbuilt.
                    sDesfireHandler = DesfireHandler.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.card.mifare.DesfireHandlerImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sDesfireHandler;
    }

    @Override
    public PinPad getPinPad() {
        synchronized (this) {
            if (sPinPad == null) {
                try {

                    // This pin pad and the external pin pad further down use different
                    // implementation classes and caches. Code that needs both must request both.
                    sPinPad = PinPad.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.pinpad.PinPadImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));

                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sPinPad;
    }

    @Override
    public NumberKeyborad getNumberKeyborad() {

        // The log call sits before the lock and the cache check, so it runs on every call,
        // including those that just return the cached instance.
        LogUtils.error("getNumberKeyborad");
        synchronized (this) {
            if (sNumberKeyborad == null) {
                try {
                    // Here a missing class is both printed and logged, unlike most getters in this
                    // class, which swallow ClassNotFoundException silently.
                    sNumberKeyborad = NumberKeyborad.class.cast(newInstance(Class
                                    .forName("com.dorvovan.oaf.apiv3.device.numberkeyboard.NumberKeyboradImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    LogUtils.error("ClassNotFoundException");
                }
            }
        }
        return sNumberKeyborad;
    }

    @Override
    public EmvHandler getEmvHandler(String appType) {
        LogUtils.error ("getEmvHandler");

        synchronized (this) {
            // The context check runs before the appType check and throws. A missing context is
            // reported as IllegalStateException even when appType is empty, and the message names
            // the proxy call that supplies the context.
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }

            // Null or empty appType returns null without creating or caching anything, so no
            // handler is ever stored under an empty key.
            if (TextUtils.isEmpty(appType)) {
                return null;
            }

            // One handler per distinct appType. Two calls with the same string share a handler,
            // while a new string builds another one and passes that string to the implementation
            // constructor as its second argument.
            if (sEmvHandlerMap.get(appType) == null) {
                try {
                    EmvHandler emvHandler = EmvHandler.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandlerImpl"),
                                    new Class[] {Context.class, String.class}, new Object[] {mContext, appType}));
                    sEmvHandlerMap.put(appType, emvHandler);
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sEmvHandlerMap.get(appType);
    }

    @Override
    public EmvHandler2 getEmvHandler2(String appType) {
        LogUtils.error ("getEmvHandler2");
        synchronized (this) {
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }

            if (TextUtils.isEmpty(appType)) {
                return null;
            }

            // This log runs only when a new handler is about to be built. Repeated log lines for
            // the same type mean earlier creations returned null and are being retried.
            if (sEmvHandlerMap2.get(appType) == null) {
                LogUtils.error ("====new EmvHandler2=====");
                try {
                    EmvHandler2 emvHandler2 = EmvHandler2.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandler2Impl"),
                                    new Class[] {Context.class, String.class}, new Object[] {mContext, appType}));
                    sEmvHandlerMap2.put(appType, emvHandler2);
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sEmvHandlerMap2.get(appType);
    }

    @Override
    public Scanner getScanner() {
        synchronized (this) {
            // The scanner, the second scanner and the face device share this rule: with no stored
            // context they throw IllegalStateException instead of returning null. Most other
            // device getters go ahead and construct with whatever context is stored, null
            // included.
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }
            if (sScanner == null) {
                try {

                    sScanner = Scanner.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.scanner.ScannerImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));

                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sScanner;
    }

    @Override
    public Scanner2 getScanner2() {
        synchronized (this) {
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }
            if (sScanner2 == null) {
                try {

                    // Independent of the first scanner. Both can exist at the same time, each
                    // built from its own implementation class and held in its own field.
                    sScanner2 = Scanner2.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.scanner.Scanner2Impl"),
                            new Class[]{Context.class}, new Context[]{mContext}));

                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sScanner2;
    }

    @Override
    public FaceDevice getFaceDevice() {
        synchronized (this) {
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }
            if (sFaceDevice == null) {
                try {

                    // Built only after the context check above has passed, so the face device
                    // implementation always receives a non-null context.
                    sFaceDevice = FaceDevice.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.facedetect.FaceDeviceImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));

                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sFaceDevice;
    }

    @Override
    public HSMDevice getHSMDevice() {
        synchronized (this) {
            if (sHsmDevice == null) {
                try {
                    // The HSM device has no context check, unlike the scanner and face device. Its
                    // constructor gets whatever the static context holds at the moment of the
                    // first successful creation.
                    sHsmDevice = HSMDevice.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.hsm.HSMDeviceImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sHsmDevice;
    }

    @Override
    public void setSystemClock(String dateTimeFormatter) {
        // Checked without taking the lock because nothing is cached here. Only the presence of a
        // stored context is required before calling the system service.
        if (mContext == null) {
            throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
        }
        // A null string or one shorter than 14 characters is ignored without any error or log. A
        // string of 14 or more characters is passed on unchanged, and its format is left for the
        // system manager to interpret.
        if (dateTimeFormatter != null && dateTimeFormatter.length() >= 14) {
            try {
                // Any exception from the system service call is caught, printed and logged. The
                // caller gets no return value or exception, so it cannot tell that the clock was
                // not changed.
                SystemServiceHelper.getInstance().getSystemManager().setSysTime(dateTimeFormatter);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.error("setSystemClock service error");
            }
        }
    }

    @Override
    public int installApp(final String appFilePath, final OnAppOperatListener listener) {
        // -2 means the request was rejected because the path was empty or the listener was null. 0
        // means only that the work was queued; the real result reaches the listener later, as 0
        // when the install succeeded and -1 when it did not.
        int returnValue = -2;
        if (!TextUtils.isEmpty(appFilePath) && listener != null) {
            // The install runs as an executor task, so this method returns before it finishes. The
            // listener is called from within that task after the install attempt completes.
            ExecutorFactory.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The static context is read when the task runs, not when it is submitted. It
                    // uses whatever context is stored at that moment.
                    boolean isOperate = AppOpHideMgr.installHideApp(DeviceEngineImpl.mContext, appFilePath);
                    listener.onOperatResult(isOperate ? 0 : -1);
                }
            });
            returnValue = 0;
        }
        return returnValue;
    }

    @Override
    public int uninstallApp(final String packageName, final OnAppOperatListener listener) {
        // Same contract as installApp: -2 for an empty package name or null listener, 0 once
        // queued. The listener later receives 0 for a successful removal and -1 otherwise.
        int returnValue = -2;
        if (!TextUtils.isEmpty(packageName) && listener != null) {
            ExecutorFactory.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    boolean isOperate = AppOpHideMgr.unInstallHideApp(DeviceEngineImpl.mContext, packageName);
                    listener.onOperatResult(isOperate ? 0 : -1);
                }
            });
            returnValue = 0;
        }
        return returnValue;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        DeviceInfo deviceInfo = new DeviceInfo();

        String osVer = Build.VERSION.RELEASE;
        String model = getModel();
        // 64-byte buffer filled by the native serial number read. On any non-zero return the
        // serial stays an empty string, and the buffer is not decoded.
        byte[] sn = new byte[64];
        int ret = Ddi.ddi_sys_read_dsn(sn);
        String strSn = "";
        if (ret == 0) {
            // Decoding is delegated to ByteUtils, unlike the firmware version strings below, which
            // go through bytearrayToCharString.
            strSn = ByteUtils.asciiByteArray2String(sn);
        }

        // The key serial number, firmware property and kernel version are each read independently.
        // A failure in one only leaves that field empty or null, without affecting the others.
        String ksn = KsnUtils.getKSN();
        String firmWareVer = Utils.getProperty("ro.product.firmware");
        String kernelVer = getKernelVersion();
        deviceInfo.sn = strSn;
        deviceInfo.ksn = ksn;
        deviceInfo.osVer = osVer;
        deviceInfo.model = model;
        deviceInfo.firmWareVer = firmWareVer;
        deviceInfo.kernelVer = kernelVer;
        // The SDK version and vendor values are fixed literals and are reported the same way on
        // every device.
        deviceInfo.sdkVer = "3.08.014";
        deviceInfo.vendor = "DORVOVAN";
        deviceInfo.spCoreVersion = getK21CoreVersion(); //读取spcore内核版本
        deviceInfo.spBootVersion = getK21BootVersion(); //读取spcore的boot版本

        // Reads the version of a separate secure chip into a 64-byte buffer and keeps only whether
        // the read succeeded: 0 sets isSupportGM to true, any other return sets it to false. Both
        // exceptions and NoSuchMethodError are swallowed; the latter covers a Ddi class at run
        // time that lacks this method. In those cases the flag keeps its default value.
        try {
            byte[] version=new byte[64];
            ret=Ddi.ddi_thk88_read_version(version,version.length);
            deviceInfo.isSupportGM = (ret == 0) ? true : false;
        }catch (Exception e){
        }catch (NoSuchMethodError err){
        }

        // The model computed above by getModel is reused, so the kernel table sees the same
        // normalised name as deviceInfo.model. An unrecognised model leaves emvKernelVersionInfo
        // null.
        deviceInfo.emvKernelVersionInfo = getEmvKernelVersion(model);
        // The full firmware version calls getModel again when no custom name property is set, so
        // the property lookup and its logs run a second time on that path.
        deviceInfo.firmWareFullVersion = getFirmwareFullVersion();
        return deviceInfo;
    }

    @Override
    public UltralightCCardHandler getUltralightCCardHandler() {
        synchronized (this) {
            if (sUltralightCCardHandler == null) {
                try {
                    // The three ultralight variants (C, EV1 and plain) each have their own
                    // implementation class and cache. Requesting one does not build the others.
                    sUltralightCCardHandler = UltralightCCardHandler.class.
                            cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandlerImpl"),
                                    new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sUltralightCCardHandler;
    }

    @Override
    public Rf15693CardHandler getRf15693CardHandler() {
        synchronized (this) {
            if (sRf15693CardHandler == null) {
                try {
                    // The ISO 15693 handler takes only the context, so any card or slot selection
                    // happens through its own methods rather than at construction.
                    sRf15693CardHandler = Rf15693CardHandler.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandlerImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sRf15693CardHandler;
    }

    @Override
    public Platform getPlatform() {
        synchronized (this) {
            if (sPlatform == null) {
                try {

                    // The platform object is cached like the device drivers. Repeated calls return
                    // the one instance built with the context stored at its first successful
                    // creation.
                    sPlatform = Platform.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.platform.PlatformImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));

                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sPlatform;
    }

    @Override
    public UsbSerial getUsbSerial() {
        synchronized (this) {
            if (sUsbSerial == null) {
                try {

                    // A USB serial object is a single instance with no port argument, unlike
                    // getSerialPortDriver, which keeps one driver per port number.
                    sUsbSerial = UsbSerial.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.usbserial.UsbSerialImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));

                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sUsbSerial;
    }

    @Override
    public UltralightEV1CardHandler getUltralightEV1CardHandler() {
        synchronized (this) {
            if (sUltralightEV1CardHandler == null) {
                try {
                    sUltralightEV1CardHandler = UltralightEV1CardHandler.class.cast(newInstance(Class.forName("com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandlerImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sUltralightEV1CardHandler;
    }

    @Override
    public UltralightCardHandler getUltralightCardHandler() {
        synchronized (this) {
            if (sUltralightCardHandler == null) {
                try {
                    sUltralightCardHandler = UltralightCardHandler.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandlerImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sUltralightCardHandler;
    }

    @Override
    public NTAGCardHandler getNTAGCardHandler() {
        synchronized (this) {
            if (sNTAGCardHandler == null) {
                try {
                    sNTAGCardHandler = NTAGCardHandler.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandlerImpl"),
                                    new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sNTAGCardHandler;
    }

    @Override
    public MdbLEDDriver getMdbLEDDriver() {
        synchronized (this) {
            if (sMdbLEDDriver == null) {
                try {

                    // The MDB LED driver, the MDB serial driver below and the GPIO driver are each
                    // built from the context alone. The GPIO implementation is loaded from the MDB
                    // package as well.
                    sMdbLEDDriver = MdbLEDDriver.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.mdb.led.MdbLEDDriverImpl"),
                                    new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sMdbLEDDriver;
    }

    @Override
    public MdbSerialPortDriver getMdbSerialPortDriver() {
        synchronized (this) {
            if (sMdbSerialPortDriver == null) {
                try {

                    sMdbSerialPortDriver = MdbSerialPortDriver.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriverImpl"),
                            new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sMdbSerialPortDriver;
    }

    @Override
    public M1PlusCardHandler getM1PlusCardHandler() {
        synchronized (this) {
            if (sM1PlusCardHandler == null) {
                try {
                    // The M1 Plus handler is cached apart from the plain M1 handler, so code
                    // switching between the two card families holds two independent objects.
                    sM1PlusCardHandler = M1PlusCardHandler.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.card.mifare.M1PlusCardHandlerImpl"),
                                    new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sM1PlusCardHandler;
    }

    @Override
    public GpioDriver getGpioDriver() {
        synchronized (this) {
            if (sGpioDriver == null) {
                try {
                    sGpioDriver = GpioDriver.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.mdb.gpio.GpioDriverImpl"),
                                    new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sGpioDriver;
    }

    @Override
    public ExtPinPad getExtPinPad() {
        synchronized (this) {
            if (sExtPinPad == null) {
                try {
                    // The external pin pad is cached apart from the built-in pin pad, and each
                    // getter loads a different implementation class.
                    sExtPinPad = ExtPinPad.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl"),
                                    new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sExtPinPad;
    }

    @Override
    public ExtendLcd getExtendLcd() {
        synchronized (this) {
            if (sExtendLcd == null) {
                try {
                    // The extended display driver is built with the context only. A missing
                    // implementation class yields null silently, like most getters here.
                    sExtendLcd = ExtendLcd.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.device.lcd.ExtendLcdImpl"),
                                    new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sExtendLcd;
    }

    @Override
    public CardEmulationHandler getCardEmulationHandler() {
        synchronized (this) {
            if (sCardEmulationHandler == null) {
                try {
                    // The implementation name loaded here does not follow the
                    // interface-name-plus-Impl pattern of the other getters, so a rename of that
                    // class must update this literal.
                    sCardEmulationHandler = CardEmulationHandler.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.card.ndef.CardEmulationImpl"),
                                    new Class[] {Context.class}, new Context[] {mContext}));
                }catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sCardEmulationHandler;
    }

    @Override
    public MifareSamCardHandler getMifareSamCardHandler() {
        synchronized (this) {
            if (sMifareSamCardHandler == null) {
                try {
                    // The SAM handler for this card family is cached separately from the M1, M1
                    // Plus and DESFire handlers, and each has its own implementation class.
                    sMifareSamCardHandler = MifareSamCardHandler.class.cast(
                            newInstance(Class.forName("com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandlerImpl"),
                                    new Class[]{Context.class}, new Context[]{mContext}));
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sMifareSamCardHandler;
    }

    /**
     * get kernel version from system
     *
     * @return kernel version
     */
    private String getKernelVersion() {
        // Returns the empty string on every failure path: missing file, read error or unexpected
        // text format.
        String strVer = "";
        InputStream inputStream;
        try {
            // Opens the kernel's version file through the Sentry file-stream factory, which wraps
            // the plain stream for I/O instrumentation. A missing file returns the empty string at
            // once.
            inputStream = SentryFileInputStream.Factory.create(new FileInputStream("/proc/version"), "/proc/version");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return strVer;
        }

        // An explicit 8192-character buffer is used for the reader.
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream), 8192);

        String makeFullVersion = "";
        try {
            String s;
            // All lines are joined without separators into one string, and the version token is
            // then searched in that joined text.
            while ((s = bufReader.readLine()) != null) {
                makeFullVersion += s;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader and the underlying stream are both closed in finally, so the file is
            // released even when reading failed partway. A close failure is only printed.
            try {
                bufReader.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Parsing is wrapped because substring throws IndexOutOfBoundsException when no space
        // follows the token. That case is caught and the method returns the empty string.
        try {
            if (!TextUtils.isEmpty(makeFullVersion)) {
                // Takes the text after "version " (8 characters) and keeps it up to the next
                // space. For text such as "Linux version A.B.C-x (builder@host) ..." the result is
                // "A.B.C-x".
                String afterVersion = makeFullVersion.substring(makeFullVersion.indexOf("version ")+8);
                strVer = afterVersion.substring(0, afterVersion.indexOf(" "));
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return strVer;
    }

    /**
     * get K21 or other spcore board boot version
     *
     * @return K21 boot version
     */
    private String getK21BootVersion() {
        String strVer = "";
        byte[] pVerBuf = new byte[50];

        // Reads the boot version into a 50-byte zeroed buffer with selector 0. The core-version
        // method below uses the same sequence with selector 2.
        int ret = Ddi.ddi_sys_get_firmwarever(pVerBuf, 0);
        // Only a -2 result triggers the single retry after a 200 ms pause. The buffer is decoded
        // whatever the final return is, so a read that wrote nothing yields an empty string
        // because the new array starts zeroed.
        if (ret == -2) {
            //on -2, wait a little and read once more
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt during the pause is logged and the thread's interrupt flag is set
                // again, so code higher up the stack can still see it. The retry read still runs.
                LogUtils.error("getk21BootVersion error", e);
                Thread.currentThread().interrupt();
            }
            ret = Ddi.ddi_sys_get_firmwarever(pVerBuf, 0);
        }
        strVer = bytearrayToCharString(pVerBuf);
        LogUtils.debug("k21BootVersion:{}", strVer);
        return strVer;
    }

    /**
     * get K21 or other spcore board core version
     *
     * @return K21 core version
     */
    private String getK21CoreVersion() {
        String strVer = "";
        byte[] pVerBuf = new byte[50];

        // Same read, pause, retry and decode steps as the boot version read, differing only in
        // passing selector 2 to the native call.
        int ret = Ddi.ddi_sys_get_firmwarever(pVerBuf, 2);
        if (ret == -2) {
            //on -2, wait a little and read once more
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                LogUtils.error("getK21CoreVersion error", e);
                Thread.currentThread().interrupt();
            }
            ret = Ddi.ddi_sys_get_firmwarever(pVerBuf, 2);
        }
        strVer = bytearrayToCharString(pVerBuf);
        LogUtils.debug("k21CoreVersion:{}", strVer);
        return strVer;
    }

    /**
     * Decodes a NUL-terminated byte buffer one byte per char. Bytes {0x41, 0x42, 0x00, 0x43} give
     * "AB", and if the array holds no zero byte every byte is used.
     */
    private String bytearrayToCharString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                break;
            }
            char c = (char) bytes[i];
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Maps the model name, compared ignoring case, to a fixed table of EMV level 1 and level 2
     * kernel version strings. Each recognised branch assigns all fourteen fields and uses an empty
     * string where it lists no entry. A null or empty model, or any name not matched below,
     * returns null.
     */
    private EmvKernelVersionInfo getEmvKernelVersion(String sModel) {
        if( TextUtils.isEmpty(sModel) ){
            return null;
        }

        EmvKernelVersionInfo emvKernelVersionInfo = new EmvKernelVersionInfo();
        emvKernelVersionInfo.emvContactL1KernelVersion = "N3-IFM Version V1.0";
        // Some branches accept two names. getModel already folds certain aliases onto their base
        // name, so either spelling reaches the same branch.
        if(sModel.equalsIgnoreCase("N3") || sModel.equalsIgnoreCase("CM3")){//N3
            emvKernelVersionInfo.emvContactL1KernelVersion = "N3-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N3-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvKernelVersionInfo.emvPayPassKernelVersion = "MCLKERNEL V3.1.1";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS Version 1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V1.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qpboc L2";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "";
            emvKernelVersionInfo.emvMirKernelVersion = "XGDN3SW V1.0";
            emvKernelVersionInfo.emvCpaceKernelVersion = "";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("N5") || sModel.equalsIgnoreCase("CM5")){//N5
            emvKernelVersionInfo.emvContactL1KernelVersion = "N5-IFM Version V4.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N5 PCD Version V4.01";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V1.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "PURE CL v1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "XGDN5SW V1.0";
            emvKernelVersionInfo.emvCpaceKernelVersion = "";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("N6") || sModel.equalsIgnoreCase("CM5-x")){//N6
            emvKernelVersionInfo.emvContactL1KernelVersion = "N6-IFM Version V2.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N6-PCD Version V2.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.3";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.1";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "XGD-CPACE-XAP Version 1.1";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("N86")){//N86
            emvKernelVersionInfo.emvContactL1KernelVersion = "N86-IFM Version V1.7";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N86-PCD Version V1.7";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS 1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.1";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "XGD-CPACE-XAP Version 1.1";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("UN20")){ //UN20
            emvKernelVersionInfo.emvContactL1KernelVersion = "UN20-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "UN20-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.1";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "";
            emvKernelVersionInfo.emvInteracKernelVersion = "XGD-Interac V1.0";
        }else if(sModel.equalsIgnoreCase("N82")){
            emvKernelVersionInfo.emvContactL1KernelVersion = "N82-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N82-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.1";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("N96") || sModel.equalsIgnoreCase("N96P")){
            emvKernelVersionInfo.emvContactL1KernelVersion = "N96-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N96-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvCpaceKernelVersion ="XGD-CPACE-XAP Version 1.1";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("N62")){
            emvKernelVersionInfo.emvContactL1KernelVersion = "N62-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N62-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "XGD-CPACE-XAP Version 1.1";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("CT20") || sModel.equalsIgnoreCase("CT20P")){//CT20,CT20P
            emvKernelVersionInfo.emvContactL1KernelVersion = "CT20-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "CT20-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("N80")){
            emvKernelVersionInfo.emvContactL1KernelVersion = "N80-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N80-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("N92")){
            emvKernelVersionInfo.emvContactL1KernelVersion = "N92-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N92-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("N86Pro")){
            emvKernelVersionInfo.emvContactL1KernelVersion = "N86Pro-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N86Pro-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("N6Pro")){
            emvKernelVersionInfo.emvContactL1KernelVersion = "N6Pro-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N6Pro-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("N6ProLite")){
            emvKernelVersionInfo.emvContactL1KernelVersion = "N6Lite-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N6Lite-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("EF20")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "EF20-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "EF20-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        }else if(sModel.equalsIgnoreCase("UN10")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "UN10-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "UN10-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "XGD-EMVCT Version V4.4";
            emvKernelVersionInfo.emvPayPassKernelVersion = "XGD-MCL V3.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "XGD-J/Speedy V1.0";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "XGD-DPAS V2.0";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "XGD-PURE V1.0";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvCpaceKernelVersion = "";
            emvKernelVersionInfo.emvInteracKernelVersion = "";
        } else //没有获取到就返回null;
            return null;
        // Reached only after a matched branch has set every field. Unmatched names already
        // returned null on the else path.
        return emvKernelVersionInfo;
    }

    private String getModel() {
        // Prefers the vendor type system property. When that is null or empty, the platform's
        // Build.MODEL is used instead.
        String model = Utils.getProperty("ro.xgd.type");
        LogUtils.debug("getModel model = {}", model);
        if(TextUtils.isEmpty(model)){
            model = android.os.Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        // The containment test runs on the uppercased value, so any model whose name contains this
        // token, in any case and with any prefix or suffix, collapses to it. It runs before the
        // two exact-match checks below.
        if(model.toUpperCase().contains("N5")){
            model = "N5";
        }
        // Exact case-insensitive matches fold one alias each onto its base name. Any other
        // spelling passes through unchanged and must then match getEmvKernelVersion exactly to
        // receive kernel data.
        if(model.equalsIgnoreCase("N6") || model.equalsIgnoreCase("N6S")){
            model = "N6";
        }
        if(model.equalsIgnoreCase("N96") || model.equalsIgnoreCase("N96P")){
            model = "N96";
        }
        LogUtils.debug("getModel model = {}", model);
        return model;
    }

    /**
     * 获取机器详细版本信息
     */
    private String getFirmwareFullVersion() {
        // The result is root version, an underscore, then the custom name or model, then the
        // custom version with no separator between the last two. With all three properties empty
        // it is "v1.0.0_" followed by the model and "000001".
        String rootVersion = Utils.getProperty("ro.product.firmware");
        String cusName = Utils.getProperty("ro.xgd.custom.name");
        String cusVer = Utils.getProperty("ro.custom.version");

        StringBuilder firmWareFullVersionSb = new StringBuilder();
        // Each empty property is replaced by its own default independently. For example, a set
        // custom name with an empty custom version still gets the six-digit default appended
        // straight after the name.
        firmWareFullVersionSb.append(TextUtils.isEmpty(rootVersion) ? "v1.0.0" : rootVersion)
                   .append("_")
                   .append(TextUtils.isEmpty(cusName) ? getModel() : cusName)
                   .append(TextUtils.isEmpty(cusVer) ? "000001" : cusVer);
        String firmWareFullVersion = firmWareFullVersionSb.toString();
        LogUtils.debug("getFirmwareFullVersion firmware version = {}", firmWareFullVersion);
        return firmWareFullVersion;
    }
}
