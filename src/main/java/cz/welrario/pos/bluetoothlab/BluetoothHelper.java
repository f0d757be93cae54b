/*
 * Lazily created singleton that lists bonded Bluetooth devices and reports adapter problems to one
 * optional listener. getPairedDevices checks, in order, that an adapter exists, that it is
 * enabled, and that permission lets it read bonded devices. On failure it sends NOT_SUPPORTED or
 * NOT_ENABLED. The listener is the only shared state, and each setter call replaces it rather than
 * adding another.
 */
package cz.welrario.pos.bluetoothlab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared access to the device's paired Bluetooth printers. A missing or switched-off adapter is
 * reported to the listener and gives an empty list.
 */
public class BluetoothHelper {

    /**
     * getPairedDevices sends only NOT_SUPPORTED and NOT_ENABLED.
     */
    public enum BluetoothHelperEvent {
        NOT_ENABLED,
        NOT_SUPPORTED,
        CONNECTION_FAILED,
        CONNECTION_STABLISHED
    }

    public interface BluetoothHelperEventListener {
        void bluetoothConnectionStart(ConnectThread connectThread);
        void bluetoothEventChange(BluetoothHelperEvent event);
    }

    private static BluetoothHelper instance;

    protected BluetoothHelperEventListener onBuetoothHelperEventListener;

    /**
     * synchronized, so two threads that both arrive first cannot create two instances; every later
     * call returns the same object.
     */
    public static synchronized BluetoothHelper instance() {
        if (instance == null) {
            instance = new BluetoothHelper();
        }
        return instance;
    }

    /**
     * Holds a single listener: a second call replaces the first, and passing null stops events.
     */
    public void setOnBuetoothHelperEventListener(BluetoothHelperEventListener listener) {
        this.onBuetoothHelperEventListener = listener;
    }

    /**
     * The bonded devices in the adapter's order, so that a list position picks the same device on
     * a second call.
     */
    public List<BluetoothDevice> getPairedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            notifyEvent(BluetoothHelperEvent.NOT_SUPPORTED);
            return new ArrayList<>();
        }
        // A SecurityException from isEnabled or getBondedDevices is reported as NOT_ENABLED as
        // well, so the listener cannot tell a missing permission from a switched-off adapter.
        try {
            if (!adapter.isEnabled()) {
                notifyEvent(BluetoothHelperEvent.NOT_ENABLED);
                return new ArrayList<>();
            }
            // Copied into an ArrayList, so the caller gets a mutable list that does not depend on
            // the adapter's Set.
            return new ArrayList<>(adapter.getBondedDevices());
        } catch (SecurityException e) {
            // Bluetooth permission not granted
            notifyEvent(BluetoothHelperEvent.NOT_ENABLED);
            return new ArrayList<>();
        }
    }

    /**
     * Events are delivered synchronously on the calling thread, before getPairedDevices returns
     * its empty list.
     */
    protected void notifyEvent(BluetoothHelperEvent event) {
        if (onBuetoothHelperEventListener != null) {
            onBuetoothHelperEventListener.bluetoothEventChange(event);
        }
    }
}
