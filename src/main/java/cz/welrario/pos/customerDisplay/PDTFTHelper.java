/*
 * Sends text and control bytes to a USB HID customer display. Each command is a space-separated
 * token string: transToPrintText turns it into bytes, and the bytes are offered to a bounded
 * queue. A USBSenderThread started by connect polls that queue and bulk-transfers each entry to
 * the claimed interface's endpoint. connect must find the interface, open and claim the device and
 * assign the endpoint before queued data reaches the display, and it then queues a fixed
 * initialisation sequence. The screen methods build each block from a header command carrying the
 * configured colors, then padded, diacritic-free text encoded in cp852, then a 0DH byte.
 */
package cz.welrario.pos.customerDisplay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cz.welrario.pos.R;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDTFTHelper extends CustomerDisplayAbstract {
    /**
     * Action string for the PendingIntent given to requestPermission; the Intent's package is set
     * to this app's own package name.
     */
    private static final String ACTION_USB_PERMISSION = "com.welrario.pos.USB_PERMISSION";

    /**
     * Thread running USBSenderThread, created on each successful connect.
     */
    protected Thread requestHandler;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpoint;
    private UsbManager usbManager;
    private UsbDevice usbDevice;

    /**
     * Timeout in milliseconds passed to every bulkTransfer call.
     */
    public static final int WRITE_WAIT_MILLIS = 2000;

    /**
     * Set true by connect after the sender starts, and set false when the sender loop exits
     * through an exception; isConnect reports it.
     */
    private boolean connect = false;
    private Context context;
    private CustomerDisplay customerDisplay;

    public PDTFTHelper(CustomerDisplay customerDisplay, Context context){
        this.customerDisplay = customerDisplay;
        this.context = context;
    }

    /**
     * The index of each name is the byte transCommandBytes returns for it, so "ESC" at index 27
     * yields 0x1B, "US" at 31 yields 0x1F and "CLR" at 12 yields 0x0C.
     */
    public static String[] cmdBytes = // ASCII Code
            new String[]{"NUL", "SOH", "STX", "ETX", "EOT",
                    "ENQ", "ACK", "BEL", "BS", "HT", "LF",
                    "VT", "CLR", "CR", "SO", "SI", "DEL",
                    "DC1", "DC2", "DC3", "DC4", "NAK",
                    "SYN", "ETB", "CAN", "EfM", "SUB",
                    "ESC", "FS", "GS", "RS", "US", "SP",};
    byte[] printText = new byte[1024*10];


    /**
     * Splits on single spaces, so a double space produces an empty token, which is skipped. Each
     * token's bytes are appended to a 4096-byte scratch buffer and the used part is copied out; a
     * command longer than that makes arraycopy throw. Example: "ESC T 18" gives 0x1B, 0x54, 0x31,
     * 0x38, because "T" and "18" fall through to their UTF-8 bytes.
     */
    public static byte[] transToPrintText(String str) {
        byte[] printText = new byte[1024*4];
        byte[] buffer;
        String[] words = str.split(" ");
        int position = 0;
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() > 0) {
                buffer = transCommandBytes(words[i]);
                System.arraycopy(buffer, 0, printText, position, buffer.length);
                position = position + buffer.length;
            }
        }
        byte[] buffer1 = new byte[position];
        System.arraycopy(printText, 0, buffer1, 0, position);
        return buffer1;
    }

    /**
     * Tries, in order: a name from cmdBytes, a decimal token ending in D or d, a one- or two-digit
     * hex token ending in H or h, and a 0x-prefixed hex token; anything else becomes its UTF-8
     * bytes. So "18D" gives 0x12, "E0H" gives 0xE0 and "0x1F" gives 0x1F. "300D" is above 255 and
     * becomes the UTF-8 bytes of the text itself. A token like "12D" is read as decimal, so hex
     * values need the H suffix.
     */
    public static byte[] transCommandBytes(String str) {
        for (byte i = 0; i < cmdBytes.length; i++) {
            if (cmdBytes[i].equals(str)) {
                return new byte[]{i};
            }
        }
        Pattern dec = Pattern.compile("(\\d{1,3})([Dd]$)");
        Pattern hex = Pattern.compile("([0-9a-fA-F]{1,2})([Hh]$)");
        Pattern hex1 = Pattern.compile("^0x([0-9a-fA-F]{1,2})");
        Matcher m = dec.matcher(str);
        if (m.matches()) {
            int val = Integer.parseInt(m.group(1));
            if (val > 255) {
                return getUtf8(str);
            } else {
                return new byte[]{(byte) val};
            }
        }

        m = hex.matcher(str);
        if (m.matches()) {
            return new byte[]{hexStringToByte(m.group(1))};
        }

        m = hex1.matcher(str);
        if (m.matches()) {
            return new byte[]{hexStringToByte(m.group(1))};
        }
        return getUtf8(str);
    }

    /**
     * One character gives its nibble alone; two give high << 4 | low, e.g. "E0" gives 14 << 4 | 0
     * = 0xE0. Callers pass only text matched by the hex patterns, so every character is a hex
     * digit.
     */
    public static byte hexStringToByte(String hex) {
        char[] chars = hex.toUpperCase().toCharArray();
        if (1 == hex.length()) return toByte(chars[0]);
        return (byte) (toByte(chars[0]) << 4 | toByte(chars[1]));
    }

    private static byte toByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * UTF-8 must be supported by every Java platform, so the null return after an exception does
     * not occur in practice.
     */
    public static byte[] getUtf8(String str) {
        byte[] ub = null;
        try {
            ub = str.getBytes("UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return ub;
    }

    /**
     * Bounded at 100 entries. Data offered to a full queue is dropped instead of waiting for the
     * sender.
     */
    private BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(100);

    class USBSenderThread implements Runnable {

        public USBSenderThread() {
        }

        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // Polls with a 100 ms timeout instead of blocking, so the interrupt check
                        // at the loop head runs at least that often when the queue is empty.
                        byte[] data = queue.poll(100, TimeUnit.MILLISECONDS);
                        if (data != null) {
                            // An entry polled while no endpoint is assigned is discarded, not put
                            // back.
                            if (usbEndpoint!=null) {
                                usbDeviceConnection.bulkTransfer(usbEndpoint, data, data.length, WRITE_WAIT_MILLIS);
                            }
                        }
                    } catch(InterruptedException e){
                        if (queue.isEmpty()) {
                            Thread.sleep(10);// Tempo de espera
                        }
                    }

                    // An interrupt during this sleep is outside the inner catch, so it reaches the
                    // outer handler and ends the thread.
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // Drops all pending data and reports the display as disconnected; the thread then
                // ends.
                queue.clear();
                connect = false;
            }
        }
    }

    /**
     * Reads 64-byte chunks from the static inputStream and keeps none of them; it returns at once
     * while inputStream is null and stops on the first IOException.
     */
    protected class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();

            while (!isInterrupted())
            {
                try {
                    byte[] buffer = new byte[64];
                    if (inputStream != null) {
                        inputStream.read(buffer);
                    }
                    else
                    {
                        return;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }

        }
    }

    static InputStream inputStream;

    public boolean isConnect() {
        return connect;
    }

    /**
     * Returns false when usbManager is null. With a null usbDevice the interface search is
     * skipped, so usbInterface keeps its earlier value (null on a fresh helper), and the open and
     * endpoint steps then fail. On success the sender starts before the init commands are queued.
     */
    @Override
    public boolean connect(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        if (usbManager == null)
            return false;
        if (usbDevice != null) {
            findInterface();
        }
        openDevice();
        if (assignEndpoint()) {
            requestHandler = new Thread(new USBSenderThread());
            requestHandler.start();
            connect = true;
            // Each init string is converted token by token by transToPrintText; the last one is
            // the same fill command clear sends, with the configured background color appended as
            // further tokens.
            initByte("FS .");
            initByte("ESC R 2");
            initByte("ESC T 18");
            initByte("US ESC US m 2");
            initByte("US ESC US m 18");
            initByte("ESC R 1");
            initByte("ESC t 19");
            initByte("STX P 2");
            initByte("CLR");
            initByte("1FH 46H 00H 00H 00H 00H 01H E0H 01H 10H " + customerDisplay.getColorBackground());
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Needs both a found interface and a claimed connection. The endpoint at index 1, the
     * interface's second one, becomes the target of every bulkTransfer.
     */
    protected boolean assignEndpoint() {
        if (usbInterface == null || usbDeviceConnection == null)
            return false;
        if (usbInterface.getEndpoint(1) != null) {
                usbEndpoint = usbInterface.getEndpoint(1);
        }
        return true;
    }

    /**
     * Does nothing unless findInterface found an interface. Without permission it sends the
     * request and then tries to open at once; requestPermission answers asynchronously, so
     * permission may not be granted yet when openDevice runs right after it.
     */
    private void openDevice() {
        if (usbInterface != null) {
            UsbDeviceConnection conn = null;
            if (usbManager.hasPermission(usbDevice)) {
                conn = usbManager.openDevice(usbDevice);
            } else {
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                usbManager.requestPermission(usbDevice, pi);
                conn = usbManager.openDevice(usbDevice);
            }
            if (conn == null) {
                return;
            }
            // Claims with force set to true, so the system may detach a kernel driver bound to the
            // interface; if the claim fails the connection is closed and usbDeviceConnection keeps
            // its previous value.
            if (conn.claimInterface(usbInterface, true)) {
                usbDeviceConnection = conn;
            } else {
                conn.close();
            }
        }
    }

    /**
     * Picks the first HID interface (subclass 0, protocol 0) of the USB device.
     */
    private void findInterface() {
        if (usbDevice != null) {
            // Reset first, so a device with no matching interface leaves usbInterface null;
            // openDevice then does nothing and connect returns false.
            usbInterface = null;
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface intf = usbDevice.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID
                        && intf.getInterfaceSubclass() == 0 && intf.getInterfaceProtocol() == 0) {
                    usbInterface = intf;
                    break;
                }
            }
        }
    }

    /**
     * Only queues the bytes, so they reach the device once connect has started the sender and
     * assigned an endpoint.
     */
    public void initByte(String hexcmd) throws NullPointerException {
        addData2Printer(transToPrintText(hexcmd));
    }

    private void addData2Printer(byte[] data) {
        queue.offer(data);
    }



    /**
     * Queues one header, then 120 characters: 30 blanks, the product cut or padded to 30, the
     * count to 15, the value right-aligned to 15 and 30 more blanks, then 0DH. A value over 15
     * characters is not cut and makes the text longer.
     */
    public void initItem(String product, String count, String value){
        initByte("1FH 43H 00H 00H 00H 00H "+customerDisplay.getColorFont()+" "+customerDisplay.getColorBackground()+" 00H");

        String text = fixedLengthString("", 30) + fixedLengthString(product, 30) + fixedLengthString(count, 15) + fixedLengthStringToRight(value, 15) + fixedLengthString("", 30);

        initTextToSend(text);
        initByte("0DH");
    }

    /**
     * Writes the label and the amount as two separately headed blocks, each ended by 0DH; the
     * label is cut or padded to 30 and the amount right-aligned to 10.
     */
    public void initSubtotal(String text, String subtotal){
        initByte("1FH 43H 00H 00H 00H 88H "+customerDisplay.getColorFont()+" "+customerDisplay.getColorBackground()+" 00H");

        String text2 = fixedLengthString(text, 30);
        initTextToSend(text2);
        initByte("0DH");

        initByte("1FH 43H 00H 78H 00H 88H "+customerDisplay.getColorFont()+" "+customerDisplay.getColorBackground()+" 01H");

        String text3 = fixedLengthStringToRight(subtotal, 10);
        initTextToSend(text3);
        initByte("0DH");
    }

    /**
     * Three headed blocks: the cashier label at width 15, the name right-aligned to 15, and the
     * two store-name lines joined by a space and right-aligned to 30. Right-aligned text longer
     * than its width is kept whole.
     */
    public void initEmployee(String cashier, String cashierName){
        initByte("1FH 43H 00H 00H 00H CCH "+customerDisplay.getColorFont()+" "+customerDisplay.getColorBackground()+" 00H");

        String text2 = fixedLengthString(cashier, 15);
        initTextToSend(text2);
        initByte("0DH");

        initByte("1FH 43H 00H F0H 00H CCH "+customerDisplay.getColorFont()+" "+customerDisplay.getColorBackground()+" 00H");

        String text3 = fixedLengthStringToRight(cashierName, 15);
        initTextToSend(text3);
        initByte("0DH");

        initByte("1FH 43H 00H 00H 00H EEH "+customerDisplay.getColorFont()+" "+customerDisplay.getColorBackground()+" 00H");

        String text4 = fixedLengthStringToRight(customerDisplay.getStoreName() + " " + customerDisplay.getStoreNameSecondLine(), 30);
        initTextToSend(text4);
        initByte("0DH");
    }

    /**
     * If cp852 is not available, the 4096-byte zero-filled buffer allocated at the start is queued
     * in place of the text.
     */
    private void initTextToSend(String text) {
        byte[] sendText = new byte[1024*4];
        try {
            sendText = (text).getBytes("cp852");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        addData2Printer(sendText);
    }

    @Override
    protected String fixedLengthString(String string, int length) {
        if(length == 0){
            length = 15;
        }
        for(int i = string.length(); i <= length; i++){
            string += " ";
        }

        string = java.text.Normalizer.normalize(string.substring(0, length), Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(string).replaceAll("");
    }

    /**
     * Left-pads with spaces to length but never cuts: "12.5" at width 10 becomes six spaces and
     * "12.5", while an 11-character value at width 10 is returned whole. Diacritics are removed
     * the same way as in fixedLengthString.
     */
    private String fixedLengthStringToRight(String string, int length) {
        StringBuilder output = new StringBuilder();
        for(int i = 0; i < length - string.length(); i++){
            output.append(" ");
        }

        output.append(string);
        string = java.text.Normalizer.normalize(output.toString(), Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(string).replaceAll("");
    }

    @Override
    public void addToCart(ItemsInOrder itemsInOrder) {
        clear();

        String employeeName = itemsInOrder.getOrders().getEmployee() == null ? "" : itemsInOrder.getOrders().getEmployee().getFirstname();
        initItem(itemsInOrder.getName(), String.valueOf(itemsInOrder.getAmount()), String.valueOf(itemsInOrder.getPrice()));
        initSubtotal(context.getResources().getString(R.string.Total), String.valueOf(itemsInOrder.getOrders().getCostTotal()));
        initEmployee(context.getResources().getString(R.string.Cashier), employeeName);
    }

    public void clear() {
        // CLR becomes byte 0x0C; the fill command after it is the one connect sends.
        initByte("CLR");
        initByte("1FH 46H 00H 00H 00H 00H 01H E0H 01H 10H " + customerDisplay.getColorBackground());
    }

    @Override
    public void discount(Orders orders) {

    }

    @Override
    public void goToPay(Orders orders) {

    }

    @Override
    public void welcome() {
        String welcomeText;
        // The double spaces in these headers give empty tokens that transToPrintText skips, so
        // they send the same bytes as single spaces.
        initByte("1FH 43H 00H 00H 00H 00H  " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + "  00H");

        // The first two welcome lines plus three blank 30-character blocks, 150 characters in all.
        welcomeText = fixedLengthString(customerDisplay.getWelcomeFirstLine(), 30) + fixedLengthString(customerDisplay.getWelcomeSecondLine(), 30) + fixedLengthString("", 30) + fixedLengthString("", 30) + fixedLengthString("", 30);

        initTextToSend(welcomeText);
        initByte("0DH");

        initByte("1FH 43H 00H 00H 00H 44H  " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + "  01H");

        // The two store-name lines, each cut or padded to 15.
        welcomeText = fixedLengthString(customerDisplay.getStoreName(), 15) + fixedLengthString(customerDisplay.getStoreNameSecondLine(), 15);
        initTextToSend(welcomeText);
        initByte("0DH");

        initByte("1FH 43H 00H 00H 00H CCH  " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + "  00H");

        welcomeText = fixedLengthString(customerDisplay.getWelcomeThirdLine(), 30) + fixedLengthString(customerDisplay.getWelcomeFourthLine(), 30);
        initTextToSend(welcomeText);
        initByte("0DH");
    }

    @Override
    protected void hello() {

    }

    @Override
    public void thanksYou(Orders orders) {
        String thanksText;
        // Same three-block layout as welcome, filled from the thanks lines.
        initByte("1FH 43H 00H 00H 00H 00H  " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + "  00H");

        thanksText = fixedLengthString(customerDisplay.getThanksFirstLine(), 30) + fixedLengthString(customerDisplay.getThanksSecondLine(), 30) + fixedLengthString("", 30) + fixedLengthString("", 30) + fixedLengthString("", 30);

        initTextToSend(thanksText);
        initByte("0DH");

        initByte("1FH 43H 00H 00H 00H 44H  " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + "  01H");

        thanksText = fixedLengthString(customerDisplay.getStoreName(), 15) + fixedLengthString(customerDisplay.getStoreNameSecondLine(), 15);
        initTextToSend(thanksText);
        initByte("0DH");

        initByte("1FH 43H 00H 00H 00H CCH  " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + "  00H");

        thanksText = fixedLengthString(customerDisplay.getThanksThirdLine(), 30) + fixedLengthString(customerDisplay.getThanksFourthLine(), 30);
        initTextToSend(thanksText);
        initByte("0DH");
    }

    @Override
    public void paymentReceive(Orders orders, String note, String nameOfUser) {

    }

    @Override
    public void payment(Orders orders, PaymentOptions option, Double amountPaid) {
        // Customer and cashier fall back to an empty string when absent. The payment, total and
        // cashier blocks are queued without clearing first.
        String customer = orders.getCustomer() == null ? "" : orders.getCustomer().getFullName();
        String cashier = orders.getEmployee() == null ? "" : orders.getEmployee().getFirstname();

        initPayment(context.getResources().getString(R.string.Customer), customer, context.getResources().getString(R.string.Payment), orders.getPayment_option().getName(), context.getResources().getString(R.string.Return), String.valueOf(orders.getReturnfund()));
        initSubtotal(context.getResources().getString(R.string.Total), String.valueOf(orders.getCostTotal()));
        initEmployee(context.getResources().getString(R.string.Cashier), cashier);
    }

    /**
     * One header, then 30 blanks followed by three label and value pairs, each label padded to 15
     * and each value right-aligned to 15, then 0DH.
     */
    public void initPayment(String text, String customer, String payment, String paymentMethod, String text5, String moneyForReturn) {
        initByte("1FH 43H 00H 00H 00H 00H " + customerDisplay.getColorFont() + " " + customerDisplay.getColorBackground() + " 00H");
        String text1 = fixedLengthString("", 30) + fixedLengthString(text, 15) + fixedLengthStringToRight(customer, 15) + fixedLengthString(payment, 15) + fixedLengthStringToRight(paymentMethod, 15) + fixedLengthString(text5, 15) + fixedLengthStringToRight(moneyForReturn, 15);

        initTextToSend(text1);
        initByte("0DH");
    }

    @Override
    public void summary(Orders orders, String currency) {

    }

    @Override
    protected void disconnect() {

    }
}
