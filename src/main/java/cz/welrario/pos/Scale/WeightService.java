/*
 * Finds an attached scale by USB vendor id, connects it through a CasPrIIScale driver, and relays
 * that driver's events to a WeightBusInterface listener. The driver calls back into setConnected,
 * setDisconnected, message and scaleAmount, which update connected, message and weightAmount
 * before forwarding. startReconnecting posts updateTimerThread on customHandler, which calls find
 * until the driver reports setConnected. connectDevice is set only by find, so connect,
 * disconnect, start and stop need a find that matched a device first.
 */
package cz.welrario.pos.Scale;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;

import cz.welrario.pos.Base;

public class WeightService implements WeightAbstract.WeightInterface {

    private static final String ACTION_USB_PERMISSION = "com.welrario.pos.USB_PERMISSION";

    protected static WeightService instance;
    protected Context context;
    protected WeightAbstract connectDevice;
    protected Base base;
    protected String message;
    protected Double weightAmount = 0.0;
    private UsbManager usbManager;
    protected int attempts = 0;
    protected long timeInMilliseconds = 0L;
    protected long timeSwapBuff = 0L;
    protected long updatedTime = 0L;
    protected Handler customHandler = new android.os.Handler();
    protected long startTime = 0L;
    protected boolean reconnecting = false;

    /**
     * Reruns every 5 s while reconnecting is true, also after a connect that fails inside the port
     * setup and reports setDisconnected; a successful connect ends it.
     */
    protected Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;
            reconnectIfNeed();
            if (reconnecting) {
                customHandler.postDelayed(this, 5000); // 5 seconds
            }
        }

    };

    public interface WeightBusInterface {
        void weightMessage(String s);
        void scaleAmount(Double amount);
        void weightRequest();
        void weightConnected();
        void weightDisconnected();
        void reconnectingMessage();
    }

    protected WeightBusInterface onEventListner;
    private boolean connected = false;

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void message(String s) {
        message = s;
        onEventListner.weightMessage(s);
    }

    public String lastMessage() {
        return message;
    }

    /**
     * Both init and getInstance create the shared instance only once and keep the context from
     * that first call; the public constructor bypasses it.
     */
    public static WeightService init(Context context) {

        if (instance == null) {
            instance = new WeightService(context);
        }

        return instance;
    }

    public static WeightService getInstance(Context context) {

        synchronized (WeightService.class) {
            if (instance == null)
                instance = new WeightService(context);
        }
        return instance;
    }

    public WeightService(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void find() {

        PendingIntent mPermissionIntent;

        // Vendor ids are compared as the decimal string form of getVendorId.
        String SCALES_VENDOR_CODE = "1241";
        String CASPRI_II_VENDOR_CODE = "6666";

        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);

        // Each matching device builds a new driver and replaces connectDevice, so after the loop
        // only the last match is kept.
        for (UsbDevice device : usbManager.getDeviceList().values()) {

            if (Integer.toString(device.getVendorId()).equals(SCALES_VENDOR_CODE)) {
                // Permission is requested here before connect, and the driver's connect may
                // request it again on its own.
                usbManager.requestPermission(device, mPermissionIntent);

                connectDevice = new CasPrIIScale(context);
                connectDevice.setOnEventListner(this);
                connect(this.usbManager, device);
            }

            if (Integer.toString(device.getVendorId()).equals(CASPRI_II_VENDOR_CODE)) {
                connectDevice = new CasPrIIScale(context);
                connectDevice.setOnEventListner(this);
                connect(this.usbManager, device);
            }

        }
    }

    public void setOnEventListner(WeightBusInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public double getAmount() {
        return weightAmount;
    }

    public void reconnect() {

        if (this.isConnected()) {
            this.disconnect();
        }

        findAndConnect();
    }

    /**
     * attempts counts calls since startReconnecting. Example: calls with attempts 0 to 5 stay
     * silent, and on the seventh call, 30 s after the start at 5 s spacing, attempts is 6. That
     * call fires reconnectingMessage, then still increments attempts and runs findAndConnect.
     */
    public void reconnectIfNeed() {

        if (isConnected())
            return;

            if (attempts > 5) {
                onEventListner.reconnectingMessage();
            }
            attempts++;
            findAndConnect();
    }

    public void startReconnecting() {

        attempts = 0;
        startTime = SystemClock.uptimeMillis();
        reconnecting = true;
        // Zero delay runs the first attempt on the next pass of the handler's looper, not inside
        // this call.
        customHandler.postDelayed(updateTimerThread, 0);
    }

    public void stopReconnecting() {
        reconnecting = false;
        customHandler.removeCallbacks(updateTimerThread);
    }

    public void findAndConnect() {
        this.find();
    }

    @Override
    public void disconnect() {

        connectDevice.disconnect();
    }

    public void connect(UsbManager usbManager, UsbDevice device) {

        connectDevice.connect(usbManager, device);
    }

    @Override
    public void setConnected() {

        // Ends the retry loop once the driver reports a working port.
        this.stopReconnecting();
        this.attempts = 0;
        this.connected = true;
        onEventListner.weightConnected();
    }

    @Override
    public void setDisconnected() {
        // Does not restart reconnecting by itself; that needs a call to startReconnecting.
        this.connected = false;
        onEventListner.weightDisconnected();

    }


    @Override
    public void scaleAmount(Double weightAmount) {

        this.weightAmount = weightAmount;
        onEventListner.scaleAmount(weightAmount);
    }

    public void start() {
        this.connectDevice.start();
    }

    public void stop() {
        this.connectDevice.stop();
    }
}
