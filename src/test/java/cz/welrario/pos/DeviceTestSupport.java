/*
 * Plugs USB devices into Robolectric's UsbManager and reads back what the app writes to their
 * connections; it also brings a till to its synced state before the main screen opens.
 * attachSerial and attachHid shape the interfaces and endpoints, and attach wraps them in one
 * configuration and registers the device with permission already granted, so the app can find and
 * open it. A test then reaches the connection the app opened through field, which follows a chain
 * of private fields, and hands that connection to readSent. mainScreen relies on syncedTill
 * running first.
 */
package cz.welrario.pos;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the display, scale and scanner tests: USB devices plugged into Robolectric's UsbManager, what
 * their connections carry, and the synced till.
 */
final class DeviceTestSupport {
    private DeviceTestSupport() {
    }

    /** The till registered and synced with the backoffice stand-in, as after its first start. */
    static void syncedTill() throws Exception {
        // ANDROID_ID gets a fixed value before the sync, so anything that reads it during
        // StartTest.syncedDevice sees the same value on every run.
        Settings.Secure.putString(PosTestSupport.context().getContentResolver(), Settings.Secure.ANDROID_ID, "till-1");
        StartTest.syncedDevice();
    }

    static MainBackofficeActivity mainScreen() throws Exception {
        // The activity is built and set up (created, started, resumed) only after the synced
        // settings are stored, so it starts in its synced state.
        syncedTill();
        return Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
    }

    /** A USB CDC-ACM serial device: a control interface, and a data interface with bulk endpoints. */
    static UsbDevice attachSerial(int vendorId, int productId, int maxPacketSize) {
        // Endpoint 0x83 has its top bit set, which makes it an IN endpoint (number 3): an
        // interrupt endpoint of 16 bytes polled every 10 ms, in a communications-class interface
        // as CDC-ACM uses.
        UsbInterface control = usbInterface(0, UsbConstants.USB_CLASS_COMM,
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10));
        // Bulk IN 0x81 and bulk OUT 0x02 both take maxPacketSize, which is 64 in the display test.
        UsbInterface data = usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA,
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacketSize, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacketSize, 0));
        return attach(vendorId, productId, control, data);
    }

    /** A USB HID device with an IN and an OUT endpoint. */
    static UsbDevice attachHid(int vendorId, int productId) {
        // One HID interface, number 0, carries an interrupt IN (0x81) and an interrupt OUT (0x01),
        // each of 64 bytes and polled every 1 ms.
        return attach(vendorId, productId, usbInterface(0, UsbConstants.USB_CLASS_HID,
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)));
    }

    /** Reads what the app sends over the connection until it holds expected; returns all of it. */
    static String readSent(UsbDeviceConnection connection, String expected, long millis) throws Exception {
        // The shadow's outgoing stream holds the bytes the app wrote to the connection, not data
        // coming back from a device.
        InputStream in = shadowOf(connection).getOutgoingDataStream();
        StringBuilder sent = new StringBuilder();
        long end = System.currentTimeMillis() + millis;
        // The loop ends when expected appears or the deadline passes. On a timeout the partial
        // text is returned, so the caller's assertion message shows what did arrive.
        while (!sent.toString().contains(expected) && System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                // Only the bytes available now are read. ISO-8859-1 maps each byte to one char of
                // the same value, so control bytes reach the string unchanged.
                byte[] buffer = new byte[in.available()];
                sent.append(new String(buffer, 0, in.read(buffer), StandardCharsets.ISO_8859_1));
            } else {
                // Waiting 10 ms when nothing is queued keeps the loop from spinning between the
                // app's writes.
                Thread.sleep(10);
            }
        }
        return sent.toString();
    }

    /** The object behind a chain of fields, e.g. the connection a display driver writes to. */
    static <T> T field(Object object, String... names) {
        for (String name : names) {
            // Each name is looked up on the object the previous name returned. For example,
            // connectDevice and then usbDeviceConnection reaches the HID display's connection.
            object = ReflectionHelpers.getField(object, name);
        }
        // The cast is unchecked: the caller's target type decides T, so a wrong type fails with a
        // ClassCastException at the caller's assignment.
        return (T) object;
    }

    private static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints) {
        // Alternate setting 0, no name, subclass and protocol 0; only the class and the endpoints
        // vary.
        UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    private static UsbDevice attach(int vendorId, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(interfaces);
        // The device name is built from both ids, so devices attached with different id pairs get
        // different names.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + vendorId + "-" + productId, vendorId, productId, 0, 0, 0,
                null, null, "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The true flag grants permission for the device, so the app can open it without asking.
        shadowOf((UsbManager) PosTestSupport.context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
