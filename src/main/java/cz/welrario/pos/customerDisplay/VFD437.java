/*
 * Drives a two-line, 20-column VFD customer display over a USB serial link using the
 * usb-serial-for-android library. connect finds a driver with the default prober or CustomProber,
 * obtains USB permission, opens the port with 8N1 framing and starts a USBSenderThread. Display
 * methods never write directly: they turn text and ESC/POS control sequences into byte arrays and
 * offer them to a bounded queue. The sender thread drains that queue and writes each array to the
 * port, so the display receives data in the order it was offered. Anything queued before connect
 * waits, and once 100 arrays are waiting further offers are dropped.
 */
package cz.welrario.pos.customerDisplay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import cz.welrario.pos.hardware.usb.CustomProber;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Class controlling the VFD 2x20 LCD
 *  * Constructor expects instance of CustomerDisplay, that holds data about the Secondary display for this device
 *  * and instance of Context
 *
 *  *
 *  * IMPLEMENTED METHODS:
 *  *  welcome                             - done
 *  *  addToCart                           - done
 *  *  discount                            - done
 *  *  goToPay                             - not implemented
 *  *  payment                             - not implemented
 *  *  paymentReceive                      - not implemented
 *  *  thanksYou                           - done
 *  *  hello                               - not implemented
 *  *  summary                             - not implemented
 *  *  connect                             - done
 *  *  disconnect                          - done
 */

public class VFD437 extends CustomerDisplayAbstract implements SerialInputOutputManager.Listener {

    /**
     * Timeout for each serialPort.write in the sender thread.
     */
    public final static int WRITE_WAIT_MILLIS = 2000; //2s
    static Enumeration portList;
    UsbSerialPort  serialPort;
    static InputStream    inputStream;
    static OutputStream   outputStream;
    static boolean outputBufferEmptyFlag = false;
    /**
     * Digit lookup used by bytesToDecimal.
     */
    protected static final char[] decimalArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};


    private Handler mainLooper;

    private SerialInputOutputManager usbIoManager;

    private UsbDeviceConnection usbDeviceConnection;
    private UsbDevice usbDevice;
    private UsbEndpoint usbEndpoint;
    private UsbInterface usbInterface;
    private UsbDevice usbConnectedDevice;
    private UsbManager usbManager;

    private boolean withIoManager;
    /**
     * Records whether connect has already asked for USB permission, so this instance sends the
     * request at most once.
     */
    private UsbPermission usbPermission = UsbPermission.Unknown;
    private static final String INTENT_ACTION_GRANT_USB = "cz.welrario.pos.GRANT_USB";
    private String TAG = "VFD437";


    /**
     * Cleared by the sender thread when it stops on an error.
     */
    protected boolean connect = false;

    /**
     * Holds byte arrays waiting for the sender thread; capacity 100, and offer drops data without
     * error when full.
     */
    private BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(100);


    private int baudRate;
    private int deviceId;
    /**
     * Never assigned in this class, so it keeps Java's default 0 and connect uses the first port.
     */
    private int portNum;
    private CustomerDisplay customerDisplay;
    private Context context;
    protected Thread requestHandler;
    public VFD437(CustomerDisplay cD, Context cntx) {
        this.customerDisplay = cD;
        this.context = cntx;
    }



    protected void disconnect() {
        // The optional read manager is stopped first, then the port is closed; an IOException from
        // close is ignored, and serialPort is cleared either way.
        if(usbIoManager != null) {
            usbIoManager.stop();
        }
        usbIoManager = null;
        try {
            serialPort.close();
        } catch (IOException ignored) {}
        serialPort = null;
    }

    protected boolean connect(UsbManager usbManager, UsbDevice usbConnectedDevice) {

        UsbSerialDriver driver = null;
        // A null device leaves nothing to probe, so the failure is reported as a message and false
        // is returned.
        if(usbConnectedDevice == null) {
            onEventListner.message("connection failed: device not found");
            return false;
        }else {
            // The default prober is tried first; CustomProber is asked only when the default
            // prober knows no driver for the device.
            UsbSerialDriver defautProberDriver = UsbSerialProber.getDefaultProber().probeDevice(usbConnectedDevice);
            if (defautProberDriver != null) driver = defautProberDriver;
            else {
                UsbSerialDriver customProberDriver = CustomProber.getCustomProber().probeDevice(usbConnectedDevice);
                if (customProberDriver != null) driver = customProberDriver;
            }
        }
        if(driver == null) {
            onEventListner.message("connection failed: no driver for device");
            return false;
        }
        if(driver.getPorts().size() < portNum) {
            onEventListner.message("connection failed: not enough ports at device");
            return false;
        }
        serialPort = driver.getPorts().get(portNum);
        // openDevice returns null when the app lacks permission, a case the next two checks tell
        // apart.
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
        // On the first attempt without permission, a broadcast PendingIntent with
        // INTENT_ACTION_GRANT_USB is handed to the system and connect returns false. FLAG_MUTABLE
        // lets the system add the result extras to that intent. A later connect finds the state
        // Requested, skips this branch and reports denial if permission is still missing.
        if(usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.getDevice())) {
            usbPermission = UsbPermission.Requested;
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(INTENT_ACTION_GRANT_USB).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return false;
        }
        // A null connection while permission is present means the device could not be opened.
        if(usbConnection == null) {
            if (!usbManager.hasPermission(driver.getDevice()))
                onEventListner.message("connection failed: permission denied");
            else
                onEventListner.message("connection failed: open failed");
            return false;
        }

        try {
            serialPort.open(usbConnection);
            // The baud rate comes from getBaudRate, which subclasses can override; framing is
            // fixed at 8 data bits, 1 stop bit and no parity.
            serialPort.setParameters(getBaudRate(), UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            if(withIoManager) {
                usbIoManager = new SerialInputOutputManager(serialPort, this);
                Executors.newSingleThreadExecutor().submit(usbIoManager);
            }
            onEventListner.message("connected");

            // start thread that feeds the USB device connection

            requestHandler = new Thread(
                    new USBSenderThread()
            );

            requestHandler.start();
            return true;
        } catch (Exception e) {
            // Any failure while opening or configuring is reported, and disconnect() closes and
            // clears serialPort.
            onEventListner.message("connection failed: " + e.getMessage());
            disconnect();
            return false;
        }
    }

    /**
     * Fixed at 9600 baud; connect reads the rate through this method.
     */
    protected int getBaudRate() {
        return 9600;
    }



    /**
     * Queues three control sequences in this order: clear, home, cancel. The sender thread writes
     * them in the same order.
     */
    public void ClearDisplay() {
        this.addData2Printer(ESCPOS.VISOR_CLEAR);
        this.addData2Printer(ESCPOS.VISOR_HOME);
        this.addData2Printer(ESCPOS.VISOR_CAN);
    }

    /**
     * The text is fitted to 20 columns and then encoded with the platform default charset by
     * getBytes(), so a non-ASCII character may take more than one byte.
     */
    public void PrintFirstLine(String text) {
        this.addData2Printer(fixString(text, 20, customerDisplay.isDiacritics()).getBytes());
    }

    /**
     * Same as PrintFirstLine; which row the text lands on depends only on what was sent before it.
     */
    public void PrintSecondLine(String text){
        this.addData2Printer(fixString(text, 20, customerDisplay.isDiacritics()).getBytes());
    }

    /**
     * Non-blocking, so callers never wait on the USB link.
     */
    private void addData2Printer(byte[] data) {
        queue.offer(data);
    }

    public void close() throws IOException {
        serialPort.close();
    }

    @Override
    public void addToCart(ItemsInOrder item) {


        String amount = String.valueOf(item.getAmount());
        amount = amount.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        // Uses the unrounded item price, e.g. 35.5 becomes "35,5".
        String price_ = String.valueOf(item.getPrice());
        price_ = price_.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        String total = String.valueOf(item.getOrders().getCostTotal());
        total = total.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        /**
         * Maximum of characters on first Line of LCD is 20
         */
        String first = amount + " " + fixString(item.getName(), (20 - price_.length() - amount.length() - 2), customerDisplay.isDiacritics())  + " " + price_;
        // Total row: "Celkem:" is fitted to 20 minus the total's length, e.g. 15 columns for
        // "120,5".
        String second = fixString("Celkem:", (20 - total.length()), customerDisplay.isDiacritics()) + total;
        

            // The top line is amount, space, fitted name, space, price: with amount "2" and price
            // "35,5" the name gets 20 - 4 - 1 - 2 = 13 columns, giving 1 + 1 + 13 + 1 + 4 = 20
            // characters. Unlike welcome, no clear sequence is sent; only VISOR_HOME precedes the
            // two lines.
            this.addData2Printer(ESCPOS.VISOR_HOME);
            PrintFirstLine(first);

            PrintSecondLine(second);

    }

    @Override
    public void discount(Orders order) {


        String lcdDiscount = String.valueOf(order.getDiscount());
        lcdDiscount = lcdDiscount.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");

        String total = String.valueOf(order.getCostTotal());
        total = total.replaceAll("(\\d+)\\.(\\d+)", "$1,$2");


        // The reason width is 21 minus the discount's length, so with "10,0" the reason gets 17
        // columns and the line is 21 characters. It goes through fixString with width 20 again
        // when it is queued.
        String first = fixString(order.getDiscount_reason(), (21 - lcdDiscount.length()), customerDisplay.isDiacritics()) + lcdDiscount;

        /**
         * Maximum of characters on first Line of LCD is 20
         */
        String second = fixString("Celkem:", (20 - total.length()), customerDisplay.isDiacritics()) + total;

        this.addData2Printer(ESCPOS.VISOR_HOME);
        this.addData2Printer(fixString(first, 20, customerDisplay.isDiacritics()).getBytes());
        // PERCENT is queued right after the first row's text and ahead of the second row.
        this.addData2Printer(ESCPOS.PERCENT);

        PrintSecondLine(second);

    }

    @Override
    public void goToPay(Orders order) {
        //not implemented for this device
    }

    @Override
    public void payment(Orders order, PaymentOptions payment, Double cash) {
        //not implemented for this device
    }

    @Override
    public void paymentReceive(Orders order, String payed, String change) {
        //not implemented for this device
    }

    @Override
    public void welcome() {
        String welcome_first = customerDisplay.getWelcomeFirstLine();
        String welcome_second = customerDisplay.getWelcomeSecondLine();

        // Unlike addToCart, the screen is cleared before the two lines are written.
        this.ClearDisplay();

        this.PrintFirstLine(welcome_first);
        this.PrintSecondLine(welcome_second);

    }

    @Override
    protected void hello() {

        //not implemented for this device
    }

    @Override
    public void thanksYou(Orders order) {

        String thanks_first = customerDisplay.getThanksFirstLine();
        String thanks_second = customerDisplay.getThanksSecondLine();

        this.ClearDisplay();

        this.PrintFirstLine(thanks_first);
        this.PrintSecondLine(thanks_second);
    }

    @Override
    public void summary(Orders order, String sales) {

        //not implemented for this device
    }


    @Override
    public void onNewData(byte[] data) {
          //there are some displays that have callback

    }

    @Override
    public void onRunError(Exception e) {
        //there are some displays running on separate thread that have callback, when the thread stops
    }

    /**
     * The only consumer of queue. It polls with a 100 ms timeout so the interrupt flag is checked
     * even when nothing is queued, writes each array with a 2 s timeout, and pauses 10 ms between
     * iterations.
     */
    class USBSenderThread implements Runnable {
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        byte[] pack = queue.poll(100, TimeUnit.MILLISECONDS);
                        if (pack != null) {
                            // Logs the array reference together with its decimal dump from
                            // bytesToDecimal.
                            Log.i(TAG, "Send to VFD " + pack + " DEC:" + bytesToDecimal(pack));
                            serialPort.write(pack, WRITE_WAIT_MILLIS);
                        }
                    } catch (InterruptedException collision) {
                        // An interrupted poll does not end the loop; the thread waits briefly and
                        // continues.
                        if (queue.isEmpty()) Thread.sleep(10);
                    }
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // Any other failure, such as a write error, ends the thread: pending data is
                // discarded and connect is set to false.
                queue.clear();
                connect = false;

            }
        }
    }

    /**
     * Renders each byte as three unsigned decimal digits plus a space, four characters per byte:
     * byte -56 masks to 200 and becomes "200 ", and byte 7 becomes "007 ".
     */
    public static String bytesToDecimal(byte[] bytes) {
        char[] decChars = new char[bytes.length * 4];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            decChars[j * 4] = decimalArray[v / 100];
            decChars[j * 4 + 1] = decimalArray[v / 10 % 10];
            decChars[j * 4 + 2] = decimalArray[v % 10];
            decChars[j * 4 + 3] = ' ';
        }
        return new String(decChars);
    }

    /**
     * Reads 64-byte chunks from the static inputStream and discards them; it returns at once if
     * inputStream is null and stops on the first IOException.
     */
    protected class ReadThread extends Thread {
        public void run() {
            super.run();

            while (!isInterrupted()) {
                try {
                    byte buf[] = new byte[64];
                    if (inputStream != null) {
                        inputStream.read(buf);
                    } else {
                        return;
                    }
                } catch (IOException ex) {

                    ex.printStackTrace();
                    break;
                }
            }

        }
    }

    /**
     * Permission states for connect, which moves from Unknown to Requested when it sends the
     * request.
     */
    private enum UsbPermission { Unknown, Requested, Granted, Denied }
}
