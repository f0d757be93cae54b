/*
 * Drives a customer-facing display over USB bulk transfers, and also opens serial ports at fixed
 * paths or at paths stored in preferences. A caller sets the listener, then calls connect(), which
 * finds a matching interface, opens and claims it, and picks an endpoint. After that, the init*
 * methods build space-separated token strings, turn them into bytes with transToPrintText and send
 * them, followed by fixed-width text encoded in cp852. The set*, show* and addOrderLine methods
 * instead reset the shared printText buffer, append raw bytes and flush them through init(). Each
 * of init, initByte, initTextToSend and setNow skips the transfer while usbEndpoint is null.
 */
package cz.welrario.pos;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.format.Time;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.epson.eposprint.Builder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.text.Normalizer;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDTFTHelper {

    private static final String ACTION_USB_PERMISSION = "com.welrario.pos.USB_PERMISSION";
    /**
     * Each name's position in this array is the byte value transCommandBytes returns for it, so
     * "ESC" at index 27 yields 27; reordering or inserting names changes the bytes sent.
     */
    public static String cmdBytes[] = new String[]{"NUL","SOH","STX","ETX","EOT","ENQ","ACK","BEL","BS","HT","LF"
            ,"VT","CLR","CR","SO","SI","DEL","DC1","DC2","DC3","DC4","NAK","SYN","ETB","CAN","EM","SUB","ESC","FS","GS","RS","US","SP"};
    final byte[] CodepageData = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x08, 0x0d, 0x0e, 0x0f, 0x10,
            0x11, 0x12, 0x13, 0x21, 0x22, 0x24, 0x25, 0x2e, 0x2f,
            0x30, 0x31, 0x32, 0x33 };
    protected OutputStream mOutputStream = null;
    PDTFTinterface onExecuteListner;
    /**
     * Number of bytes appended to printText since the last clearEscPos; init sends exactly this
     * many bytes from the start of the buffer.
     */
    int iNum = 0;
    SharedPreferences preferences;
    String strTmp = "";
    byte[] buffer = null;
    /**
     * Filled by addESCData; appending past 10240 bytes makes System.arraycopy throw, and
     * clearEscPos replaces it with a fresh zeroed array.
     */
    byte[] printText = new byte[10240];
    List<byte[]> l = new LinkedList<byte[]>();
    Builder builderEpson = null;
    protected SerialPort mSerialPort;
    protected InputStream mInputStream;
    protected ReadThread mReadThread;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbEndpoint usbEndpoint;
    private String TAG = "PDTFTHelper";
    /**
     * True only after assignEndpoint succeeds; connect() returns true regardless, so callers
     * should check isConnect().
     */
    private boolean connect = false;
    private Context context;
    private Base base;
    private String fontColor;
    private String backgroundColor;
    private UsbDeviceConnection connection;

    /**
     * Colours are read from Base once here, so later changes in Base do not reach this instance.
     * They are spliced into command strings as tokens, so they must be in a form transCommandBytes
     * accepts, such as "FFH", or they go out as UTF-8 text.
     */
    public PDTFTHelper(Context context, UsbDevice usbDevice, UsbManager usbManager, Base base){
        this.context = context;
        this.usbDevice = usbDevice;
        this.usbManager = usbManager;
        this.base = base;
        this.fontColor = base.getFontColorOnTFT();
        this.backgroundColor = base.getBackgroundColorOnTFT();
    }

    /**
     * Each non-empty space-separated token goes through transCommandBytes and the results are
     * concatenated, so runs of spaces are harmless; "1FH 43H 0DH" becomes 0x1F 0x43 0x0D. Output
     * longer than the 4096-byte scratch array makes arraycopy throw.
     */
    public static byte[] transToPrintText(String text) {
        byte[] b = new byte[4096];
        String[] array = text.split(" ");
        int lenghtArray = 0;
        for (int i = 0; i < array.length; i++) {
            if(array[i].length() > 0) {
                byte[] num = transCommandBytes(array[i]);
                System.arraycopy(num, 0, b, lenghtArray, num.length);
                lenghtArray += num.length;
            }
        }
        byte[] c = new byte[lenghtArray];
        System.arraycopy(b, 0, c, 0, lenghtArray);
        return c;
    }

    /**
     * Tries the forms in a fixed order: a name from cmdBytes, then decimal with a D suffix, then
     * hex with an H suffix, then a 0x prefix, and otherwise the token's UTF-8 bytes. The order
     * settles ambiguous tokens: "1D" is decimal 1, while "1DH" is 0x1D.
     */
    public static byte[] transCommandBytes(String cmdStr){

        for(byte i=0; i<cmdBytes.length; i++){
            if(cmdBytes[i].equals(cmdStr)){
                return new byte[]{i};
            }
        }

        Pattern pDecimal = Pattern.compile("(\\d{1,3})([Dd]$)");
        Pattern pHex = Pattern.compile("([0-9a-fA-F]{1,2})([Hh]$)");
        Pattern pHex2 = Pattern.compile("^0x([0-9a-fA-F]{1,2})");
        Matcher mDecimal = pDecimal.matcher(cmdStr);
        if(mDecimal.matches()){
            int result = Integer.parseInt(mDecimal.group(1));
            // Values above 255 do not fit a byte, so "300D" is sent as the UTF-8 text "300D"
            // rather than as a number.
            if(result > 255){
                return getUtf8(cmdStr);
            }else{
                return new byte[]{(byte)result};
            }
        }
        Matcher mHex = pHex.matcher(cmdStr);
        if(mHex.matches()){
            return new byte[]{hexStringToByte(mHex.group(1))};
        }
        Matcher mHex2 = pHex2.matcher(cmdStr);
        if(mHex2.matches()){
            return new byte[]{hexStringToByte(mHex2.group(1))};
        }
        return getUtf8(cmdStr);
    }

    private static byte toByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Takes one or two hex digits; "E0" gives 14 << 4 | 0 = 224, stored as the signed byte -32,
     * and a single digit such as "A" gives 10.
     */
    public static byte hexStringToByte(String hex) {
        char[] achar = hex.toUpperCase().toCharArray();
        if (1 == hex.length()) {
            return toByte(achar[0]);
        }
        return (byte) (toByte(achar[0]) << 4 | toByte(achar[1]));
    }

    public static byte[] getUtf8(String str){
        byte[] utf8 = null;
        try {
            utf8 = str.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return utf8;
    }

    /**
     * Returns the bulkTransfer result as a decimal string, or a message when no device was given;
     * the transfer runs under this object's lock with a 1000 ms timeout.
     */
    private String send(byte[] byteData) {
        if(usbDevice == null)
            return "no usb device selected";

        int rel = 0;
        if(!byteData.equals("")) {
            synchronized(this) {
                rel = connection.bulkTransfer(usbEndpoint, byteData, byteData.length, 1000);
            }
        }
        return Integer.toString(rel);
    }

    public boolean isConnect() {
        return connect;
    }

    private void setConnect(Boolean connect) {
        this.connect = connect;
    }

    /**
     * Each step needs the field set by the one before: findInterface sets usbInterface for
     * openDevice, which sets usbDeviceConnection for assignEndpoint. Each later step does nothing
     * if its input field is still null.
     */
    boolean connect() {
        if(usbManager != null) {
            if(usbDevice != null)
                findInterface();
            openDevice();
            assignEndpoint();
        }
        return true;
    }

    private void assignEndpoint() {
        if(usbInterface != null && usbDeviceConnection != null) {
            // Endpoint index 1 is the one every later write uses.
            if (usbInterface.getEndpoint(1) != null) {
                usbEndpoint = usbInterface.getEndpoint(1);
            }
            usbInterface.getEndpoint(0);
            setConnect(true);
            // onExecuteListner must already be set through setOnExecuteListner, since it is called
            // here without a null check.
            onExecuteListner.PDTFTMessage(context.getResources().getString(R.string.CustomerDisplayIsConnected));

        }
    }

    private void openDevice() {
        if (usbInterface != null) {
            final UsbDeviceConnection usbDeviceConnection;
            // Without permission, the request is posted as a broadcast and the open is tried at
            // once; a null result leaves the helper unconnected.
            if (usbManager.hasPermission(usbDevice)) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            } else {
                final PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), 0);
                usbManager.requestPermission(usbDevice, usbPermissionIntent);
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }

            if (usbDeviceConnection == null) {
                return;
            }

            // Passing true forces the claim; on failure the new connection is closed and not
            // stored.
            if (usbDeviceConnection.claimInterface(usbInterface, true)) {
                this.usbDeviceConnection = usbDeviceConnection;
            }else {
                usbDeviceConnection.close();
            }
        }
    }

    private void findInterface() {
        if (usbDevice != null) {
            // Do find interface
            usbInterface = null;
            Log.d(TAG,"interfaceCounts : " + usbDevice.getInterfaceCount());
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface intf = usbDevice.getInterface(i);
                // The first interface with class 3 and subclass and protocol 0 wins; if none
                // matches, usbInterface stays null and openDevice and assignEndpoint do nothing.
                if (intf.getInterfaceClass() == 3 && intf.getInterfaceSubclass() == 0 && intf.getInterfaceProtocol() == 0) {
                    usbInterface = intf ;
                    break;
                }
            }

        }
    }

    /**
     * usbDeviceConnection is non-null whenever usbEndpoint is, because assignEndpoint only sets
     * the endpoint once a connection is stored.
     */
    private void init() {
        if(usbEndpoint != null)
            usbDeviceConnection.bulkTransfer(usbEndpoint, getESCData(), iNum, 1000);
    }

    /**
     * Must run before each new command so iNum restarts at 0 and earlier bytes are not resent.
     */
    private void clearEscPos() {
        iNum = 0;
        strTmp = "";
        buffer = null;
        printText = new byte[10240];
        l = new LinkedList<byte[]>();

    }

    public void addText(String text) {
        byte[] dt = null;
        try {
            dt = text.getBytes("utf8");
        } catch (Exception e) {
        }
        addESCData(dt);
    }

    private void addESCData(byte[] dt) {
        System.arraycopy(dt, 0, printText, iNum, dt.length);
        iNum = iNum + dt.length;
    }

    private byte[] getESCData() {
        return printText;
    }

    /**
     * The four serial getters share mSerialPort, so the first one called decides which port every
     * later call returns until closeSerialPort clears it.
     */
    public SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            /* Read serial port parameters */
            SharedPreferences sp = context.getSharedPreferences("android_serialport_api.sample_preferences", Context.MODE_PRIVATE);
            String path = sp.getString("DEVICE", "");
            // A missing path or baud rate leaves the defaults, which throw
            // InvalidParameterException instead of opening a port.
            int baudrate = Integer.decode(sp.getString("BAUDRATE", "-1"));

            if ((path.length() == 0) || (baudrate == -1)) {
                throw new InvalidParameterException();
            }
            mSerialPort = new SerialPort(new File(path), baudrate, 0, true);
        }
        return mSerialPort;
    }

    public SerialPort getPrintSerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            try {
                // If the native library cannot be loaded, the error is swallowed and null is
                // returned, so callers must check the result.
                mSerialPort = new SerialPort(new File("/dev/ttyS1"), 115200, 0, true);
            } catch (UnsatisfiedLinkError t) {
                // native serial port library is unavailable
            }
        }
        return mSerialPort;
    }

    public SerialPort getWeightSerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            mSerialPort = new SerialPort(new File("/dev/ttyS2"), 9600, 0, true);
        }
        return mSerialPort;
    }

    public SerialPort getCtmDisplaySerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            mSerialPort = new SerialPort(new File("/dev/ttyS3"), 9600, 0, false);
        }
        return mSerialPort;
    }

    public void closeSerialPort() {
        if(mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    /**
     * Same pattern as setPage and showOrderDisplay: reset the buffer, append a fixed byte
     * sequence, then flush it with init().
     */
    public void setClearOrder() {
        clearEscPos();
        byte[] ca = {0x0C};
        addESCData(ca);
        init();
    }

    public void setPage(int page) {
        clearEscPos();
        // page is cast to a byte, keeping its low eight bits, so 200 is sent as 0xC8.
        byte[] ca = {0x02, 0x50, (byte) page};
        addESCData(ca);
        init();
    }

    public void setOnExecuteListner(PDTFTinterface onExecuteListner){
        this.onExecuteListner = onExecuteListner;
    }

    public void showOrderDisplay(byte b){
        clearEscPos();
        byte[] ca = {0x1B, 0x73, b};
        addESCData(ca);
        init();
    }

    /**
     * Only the part of desc before the first newline is sent after the three-byte prefix, in UTF-8
     * rather than the cp852 the init* text methods use.
     */
    public void addOrderLine(String desc, String qty, String amount) {
        clearEscPos();
        byte[] ca2 = {0x1B, 0x51, 0x41};
        addESCData(ca2);
        addESCData(getUtf8(desc.split("\n")[0]));
        init();
    }

    /**
     * Unlike init(), this sends with timeout 0, which Android treats as waiting without limit.
     */
    public void initByte(String stringByte) throws NullPointerException{
        byte[] byteData = transToPrintText(stringByte);
        if(usbEndpoint != null)
            usbDeviceConnection.bulkTransfer(usbEndpoint, byteData, byteData.length, 0);
    }

    /**
     * Builds a nine-byte frame: a three-byte prefix, then year, month, day, hour, minute and
     * second as single bytes. Time.month counts from 0, hence the +1; the year goes out as its
     * offset from 2000, with earlier years clamped to 0.
     */
    public void setNow() {
        Time t = new Time();
        t.setToNow();
        int year = t.year;
        int month = t.month+1;
        int day = t.monthDay;
        int hour = t.hour;
        int minute = t.minute;
        int second = t.second;

        byte[] b = new byte[9];
        b[0] = 0x02;
        b[1] = 0x54;
        b[2] = 0x14;
        if(year >= 2000)
            b[3] =  (byte) (year - 2000);
        else
            b[3] = 0;
        b[4] = (byte) month;
        b[5] = (byte) day;
        b[6] = (byte) hour;
        b[7] = (byte) minute;
        b[8] = (byte) second;
        if(usbEndpoint != null)
            usbDeviceConnection.bulkTransfer(usbEndpoint, b, b.length, 0);

    }

    /**
     * Sends a header carrying the colours, then 120 characters: 30 blanks, 30 for companyName, 15
     * for itemBarcode, 15 for itemQuantity right-aligned and 30 blanks, and finally the 0DH token.
     */
    public void initItem(String companyName, String itemBarcode, String itemQuantity) {
        this.initByte("1FH 43H 00H 00H 00H 00H " + getFontColor() + " " + getBackgroundColor() + " 00H");

        String toSend = fixedLengthString("", 30) + fixedLengthString(companyName, 30) + fixedLengthString(itemBarcode, 15);
        toSend += fixedLengthStringToRight(itemQuantity, 15);
        this.initTextToSend(toSend + fixedLengthString("",30));
        this.initByte("0DH");

    }

    /**
     * c1 is cut or padded to 30 characters, while c2 is right-aligned in 10 but not cut if longer;
     * the two headers differ only in their fourth and final tokens.
     */
    public void initSubtotal(String c1, String c2) {
        this.initByte("1FH 43H 00H 00H 00H 88H " + getFontColor() + " " + getBackgroundColor() + " 00H");
        this.initTextToSend(fixedLengthString(c1, 30));
        this.initByte("0DH");
        this.initByte("1FH 43H 00H 78H 00H 88H " + getFontColor() + " " + getBackgroundColor() + " 01H");
        this.initTextToSend(fixedLengthStringToRight(c2, 10));
        this.initByte("0DH");
    }

    private String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Three header-and-text pairs, each ended by 0DH; the store name and its second line are
     * joined with a space and right-aligned in 30 characters.
     */
    public void initEmployee(String c1, String c2) {
        this.initByte("1FH 43H 00H 00H 00H CCH " + getFontColor() + " " + getBackgroundColor() + " 00H");
        this.initTextToSend(fixedLengthString(c1, 15));
        this.initByte("0DH");
        this.initByte("1FH 43H 00H F0H 00H CCH " + getFontColor() + " " + getBackgroundColor() + " 00H");
        this.initTextToSend(fixedLengthStringToRight(c2, 15));
        this.initByte("0DH");
        this.initByte("1FH 43H 00H 00H 00H EEH " + getFontColor() + " " + getBackgroundColor() + " 00H");
        this.initTextToSend(fixedLengthStringToRight(base.getNameOfStore() + " " + base.getNameOfStoreSecondLine(), 30));
        this.initByte("0DH");
    }

    /**
     * cp852 makes each character that code page holds go out as a single byte.
     */
    private void initTextToSend(String text) {
        byte[] byteData = new byte [4096];
        try {
             byteData = text.getBytes("cp852");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(usbEndpoint != null)
            usbDeviceConnection.bulkTransfer(usbEndpoint, byteData, byteData.length, 0);

    }

    /**
     * Pads, then cuts to exactly length characters, so ("ab", 4) gives "ab  "; a length of 0 means
     * 15. Diacritics are then removed by NFD decomposition and deletion of combining marks, so
     * "Čaj" becomes "Caj".
     */
    private String fixedLengthString(String string, int length) {
        if(length ==0){
            length = 15;
        }
        // Uses <= so the string always ends up longer than length, which keeps the substring below
        // in range.
        while (string.length()<=length){
            string = string + " ";
        }
        string = Normalizer.normalize(string.substring(0,length), Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(string).replaceAll("");
    }

    /**
     * Left-pads to length, so ("12", 5) gives "   12"; longer text is returned whole, with
     * diacritics stripped as in fixedLengthString.
     */
    private String fixedLengthStringToRight(String string, int length) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < length-string.length(); i++){
            sb.append(" ");
        }
        sb.append(string);
        String s = sb.toString();
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(s).replaceAll("");
    }

    /**
     * One text block of 30 blanks and six 15-character fields, alternating left- and
     * right-aligned, for 120 characters in all.
     */
    public void initPayment(String id, String date, String ticket, String item,String c1, String c2) {
        this.initByte("1FH 43H 00H 00H 00H 00H " + getFontColor() + " " + getBackgroundColor() + " 00H");

        String toSend = fixedLengthString("", 30)+ fixedLengthString(id, 15);
        toSend +=  fixedLengthStringToRight(date, 15);
        toSend += fixedLengthString(ticket, 15);
        toSend +=  fixedLengthStringToRight(item, 15);
        toSend += fixedLengthString(c1, 15);
        toSend +=  fixedLengthStringToRight(c2, 15);
        this.initTextToSend(toSend);
        this.initByte("0DH");
    }

    private void initImage() {
        // The token "1.jpg" matches no numeric form, so transCommandBytes sends it as UTF-8 text
        // between the numeric bytes.
        this.initByte("1FH 50H 00H 00H 00H 00H 01H E0H 01H 10H 1.jpg 0DH");
    }

    public void initWelcome(String w1, String w2, String w3, String w4) {
        // The doubled spaces yield empty tokens, which transToPrintText skips, so they change no
        // bytes.
        this.initByte("1FH 43H 00H 00H 00H 00H " + " " + getFontColor() + " " + getBackgroundColor() + " " + " 00H");
        String toSend = fixedLengthString(w1, 30)+fixedLengthString(w2, 30)
                + fixedLengthString("", 30);
        toSend += fixedLengthString("", 30)+fixedLengthString("", 30);
        this.initTextToSend(toSend);
        this.initByte("0DH");
        this.initByte("1FH 43H 00H 00H 00H 44H " + " " + getFontColor() + " " + getBackgroundColor() + " " + " 01H");
        // The two store-name lines get 15 characters each, under a header whose last token is 01H.
        String toSend2 = fixedLengthString(this.base.getNameOfStore(), 15)+fixedLengthString(this.base.getNameOfStoreSecondLine(), 15);
        this.initTextToSend(toSend2);
        this.initByte("0DH");
        this.initByte("1FH 43H 00H 00H 00H CCH " + " " + getFontColor() + " " + getBackgroundColor() + " " + " 00H");
        String toSend3 = fixedLengthString(w3, 30)+fixedLengthString(w4, 30);
        this.initTextToSend(toSend3);
        this.initByte("0DH");

    }

    private String getFontColor() {
        return fontColor;
    }

    public interface PDTFTinterface{
        void PDTFTMessage(String message);
    }

    /**
     * Reads 64-byte chunks and discards them until the thread is interrupted, mInputStream is null
     * or a read throws.
     */
    protected class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while(!isInterrupted()) {
                try {
                    byte[] buffer = new byte[64];
                    if (mInputStream == null) return;
                    mInputStream.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }
}
