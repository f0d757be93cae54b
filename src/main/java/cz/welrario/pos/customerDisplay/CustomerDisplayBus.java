/*
 * Front for whichever customer display the terminal has. find picks a driver from the vendor IDs
 * of attached USB devices and from the device's manufacturer and model, then either asks its own
 * listener to confirm or connects the driver. Every display call is forwarded to the single driver
 * held in connectDevice, so find must have set one before any of them runs. The bus is also that
 * driver's listener: it relays driver messages to its own listener and keeps the connected flag in
 * step with the driver's connect result and callbacks.
 */
package cz.welrario.pos.customerDisplay;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import cz.welrario.pos.Base;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import java.util.HashMap;

public class CustomerDisplayBus implements CustomerDisplayAbstract.CustomerDisplayInterface {
    protected Context context;
    protected ScreenManager screenManager = ScreenManager.getInstance();
    /**
     * Must be set before find runs with requestTest or before a driver sends a message, since both
     * call it without a null check.
     */
    protected CustomerDisplayBusInterface onEventListner;
    /**
     * Replaced on every match in find, so only the last matching driver is kept and used.
     */
    protected CustomerDisplayAbstract connectDevice;
    protected Base base;
    private CustomerDisplay customerDisplay;
    private UsbManager usbManager;
    /**
     * Starts as the value connect returned and is then overwritten by the driver's setConnected,
     * setDisconnected or disconnect callbacks.
     */
    private boolean connected = false;

    public CustomerDisplayBus(Context context, Base base, CustomerDisplay customerDisplay) {
        this.context = context;
        this.base = base;
        this.customerDisplay = customerDisplay;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void message(String msg) {
        onEventListner.customerDisplayMessage(msg);
    }

    public void addToCart(ItemsInOrder item) {
        connectDevice.addToCart(item);
    }

    public void discount(Orders order) {
        connectDevice.discount(order);
    }

    public void welcome() {
        connectDevice.welcome();
    }

    public void thanksYou(Orders order) {
        connectDevice.thanksYou(order);
    }

    public void goToPay(Orders order) {
        connectDevice.goToPay(order);
    }

    public void payment(Orders order, PaymentOptions paymentOptions, Double paid) {
        connectDevice.payment(order, paymentOptions, paid);
    }

    public void paymentReceive(Orders order, String costomerName, String costomerMessage) {
        connectDevice.paymentReceive(order, costomerName, costomerMessage);
    }

    public void hello() {
        connectDevice.hello();
    }

    public void summary(Orders order, String printerState) {
        connectDevice.summary(order, printerState);
    }

    public void setOnEventListner(CustomerDisplayBusInterface eventListner) {
        onEventListner = eventListner;
    }

    /**
     * Runs detection even when no display settings are stored, passing each match to
     * customerDisplayRequest instead of connecting.
     */
    public void findWithRequest() {
        find(true);
    }

    /**
     * Searches only when display settings exist; otherwise nothing is detected or connected.
     */
    public void findAndConnect() {
        if (customerDisplay != null)
            find(false);
    }

    /**
     * Checks run in this order: USB devices, then two built-in models, then a presentation
     * display. Each match overwrites connectDevice, so a later match wins, and with requestTest
     * every match triggers its own customerDisplayRequest call.
     */
    public void find(boolean requestTest) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            // USB vendor of the VFD437 display
            if (device.getVendorId() == 4292) {
                connectDevice = new VFD437(customerDisplay, context);
                connectDevice.setOnEventListner(this);
                if (requestTest)
                    onEventListner.customerDisplayRequest();
                else
                    connect(usbManager, device);
            }

            // USB vendor of the PD TFT display
            if (device.getVendorId() == 1155) {
                connectDevice = new PDTFTHelper(customerDisplay, context);
                connectDevice.setOnEventListner(this);
                if (requestTest)
                    onEventListner.customerDisplayRequest();
                else
                    connect(usbManager, device);
            }
        }
        // A built-in screen identified by manufacturer and model rather than by USB, so connect
        // receives a null manager and device.
        if (Build.MANUFACTURER.equals("alps") && Build.MODEL.equals("PT7003_WK")) {
                connectDevice = new Pt7003MiniLcd(customerDisplay,context);
                connectDevice.setOnEventListner(this);
                if (requestTest)
                onEventListner.customerDisplayRequest();
                else
                    connect(null, null);
        }

        if (Build.MANUFACTURER.equals("SUNMI") && Build.MODEL.equals("T2mini_s")) {
            connectDevice = new SunmiMiniLcd(customerDisplay, context);
            connectDevice.setOnEventListner(this);
            if (requestTest)
                onEventListner.customerDisplayRequest();
            else
                connect(null, null);
        }

        // Runs last, so an available presentation display takes priority over any driver found
        // above.
        connectSecondaryDisplay(requestTest);
    }

    public void connectSecondaryDisplay(boolean requestTest) {
        screenManager.init(context);
        screenManager.getDisplays();

        if (screenManager.getPresentationDisplays() != null) {
            connectDevice = new SunmiSecondaryDisplay(customerDisplay, base, context);
            connectDevice.setOnEventListner(this);
            if (requestTest) {
                onEventListner.customerDisplayRequest();
            } else {
                connect(null, null);
            }
        }
    }

    @Override
    public void disconnect() {
        connected = false;
        connectDevice.disconnect();
    }

    public void connect(UsbManager usbManager, UsbDevice usbDevice) {
        connected = connectDevice.connect(usbManager, usbDevice);
    }

    @Override
    public void setConnected() {
        connected = true;
    }

    @Override
    public void setDisconnected() {
        connected = false;
    }

    public interface CustomerDisplayBusInterface {
        void customerDisplayRequest();

        void customerDisplayMessage(String msg);
    }
}
