/*
 * Connects to a USB serial scale and turns its text output into weight readings. connect probes
 * for a CDC ACM device with one fixed vendor and product id, opens the port at getBaudRate with 8
 * data bits, 1 stop bit and no parity, and starts a SerialInputOutputManager whose callbacks
 * arrive on its own thread. onNewData and onRunError repost to the main thread. There, receive
 * buffers chunks until one starts with a carriage return, then parses a kg value and reports it
 * through the WeightInterface listener. The listener must be set before connect, since connect,
 * disconnect and receive call it without a null check.
 */
package cz.welrario.pos.Scale;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import io.sentry.core.Sentry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper around {@link UsbSerialPort} implementing the {@link WeightAbstract} class
 */

public class CasPrIIScale extends WeightAbstract implements SerialInputOutputManager.Listener {

    /**
     * Only Unknown and Requested are assigned here; once a request has been sent, a later connect
     * with no open connection reports a failure instead of asking again.
     */
    protected enum UsbPermission { Unknown, Requested, Granted, Denied }

    protected int BUFSIZ = 4096;
    protected int deviceId, portNum, baudRate;
    protected boolean withIoManager;

    protected String INTENT_ACTION_GRANT_USB = "cz.welrario.pos.GRANT_USB";

    protected SerialInputOutputManager usbIoManager;
    protected UsbSerialPort usbSerialPort;
    protected UsbPermission usbPermission = UsbPermission.Unknown;
    protected Context context;
    protected SerialInputOutputManager.Listener mListener;

    protected Handler mainLooper;
    protected Handler handler = new Handler();
    protected Timer t = new Timer();
    protected TimerTask mTimerTask;
    protected Thread requestHandler;
    protected Runnable runnable;

    private static final int refreshInterval = 200;
    protected SpannableStringBuilder textBuffer = new SpannableStringBuilder();
    protected ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFSIZ);

    boolean connected = false;

    public CasPrIIScale(Context context) {

        this.context = context;
        mainLooper = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void start() {}

    @Override
    public void stop() {

    }

    /**
     * The device argument is only checked for null, and the port comes from the first driver the
     * custom probe table finds. When a permission request is sent, connect returns without
     * connecting, so it has to be called again after the grant.
     */
    @Override
    public void connect(UsbManager usbManager, UsbDevice device) {

        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(1241, 46388, CdcAcmSerialDriver.class);
        List<UsbSerialDriver> drivers = new UsbSerialProber(customTable).findAllDrivers(usbManager);
        if (drivers.isEmpty()) {
            return;
        }
        UsbSerialDriver driver = drivers.get(0);

        if (device == null) {
            return;
        }
        if (driver.getPorts().size() < portNum) {
            return;
        }
        usbSerialPort = driver.getPorts().get(portNum);
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
        if(usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.getDevice())) {
            usbPermission = UsbPermission.Requested;
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(INTENT_ACTION_GRANT_USB).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return;
        }
        if(usbConnection == null) {
            if (!usbManager.hasPermission(driver.getDevice()))
                onEventListner.message("connection failed: permission denied");
            else
                onEventListner.message("connection failed: open failed");
            return;
        }

        try {
            usbSerialPort.open(usbConnection);
            usbSerialPort.setParameters(getBaudRate(), UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            // The manager reads on its own thread and calls onNewData and onRunError on this
            // instance.
            usbIoManager = new SerialInputOutputManager(usbSerialPort, this);
            usbIoManager.start();
            // connected
            onEventListner.message("connected");
            onEventListner.setConnected();
            connected = true;
        } catch (Exception e) {
            // error
            onEventListner.message("connection failed: " + e.getMessage());
            // Resets the port and reports setDisconnected, so a failed setup reaches the listener
            // as a disconnect.
            disconnect();
        }
    }

    /**
     * Overridable hook; connect passes this value to setParameters.
     */
    protected int getBaudRate() {
        return 9600;
    }


    public void disconnect() {

        if(usbIoManager != null) {
            // Clearing the listener before stop means a late read or error is no longer delivered
            // to this instance.
            usbIoManager.setListener(null);
            usbIoManager.stop();
        }
        if(usbSerialPort!=null) {
            try {
                usbSerialPort.close();
            } catch (IOException ignored) {}
        }
        usbIoManager = null;
        usbSerialPort = null;
       // setDisconnected is reported on every call, even when nothing was open.
       connected = false;
       onEventListner.setDisconnected();
    }

    @Override
    public void onNewData(byte[] data) {
        // Reposting keeps every receive call, and so every textBuffer access, on the main thread.
        mainLooper.post(() -> {
            receive(data);
        });
    }

    @Override
    public void onRunError(Exception e) {
        mainLooper.post(() -> {
            onEventListner.message("connection lost: " + e.getMessage());
            disconnect();
        });
    }

    private void receive(byte[] data) {

        // Empty chunks are ignored, and only the first byte of a chunk is tested. A chunk that
        // starts with a carriage return is not appended, so any bytes after it in that chunk are
        // dropped.
        if (data.length > 0) {

            String buffer = new String(data);

            // carriage return ends one reading; anything else is buffered
            if (data[0] != 13) {

                textBuffer.append(buffer);
                return;
            }

            Pattern r = Pattern.compile(".*\\s([0-9\\.]+)kg.*");

            // Newlines are removed because the dots in the pattern do not match line terminators.
            // Example: buffered "ST,GS,  1.250kg\n" becomes "ST,GS,  1.250kg", group 1 is "1.250"
            // and scaleAmount receives 1.25.
            String weight = textBuffer.toString().replaceAll("\n","");
            Matcher m = r.matcher(weight);
            m.find();
            // matches tests the whole string, so text without whitespace before the number or
            // without a kg suffix reports nothing.
            if (m.matches()) {
                try {
                    // A run such as 1.2.3 fits the pattern but not Double.valueOf; it is logged to
                    // Sentry and dropped.
                    onEventListner.scaleAmount(Double.valueOf(m.group(1)));
                } catch (NumberFormatException e) {
                    Sentry.captureMessage("Wrong format weigh " + weight);
                }

            }

            // Cleared after every carriage-return chunk, parsed or not, so one reading never
            // carries into the next.
            textBuffer.clear();
        }
    }

    public synchronized SerialInputOutputManager.Listener getListener() {
        return mListener;
    }

}
