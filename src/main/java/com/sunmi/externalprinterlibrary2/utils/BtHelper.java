/*
 * Finds and connects to Bluetooth printers whose names start with CloudPrint_. searchPrinter
 * checks location permission and that Bluetooth is on, ends any earlier search, registers a
 * receiver on the application context and starts discovery. Each found device that passes the name
 * filter and is not yet in the shared list is reported once and recorded. stopSearchPrinter
 * cancels discovery, unregisters the receiver and drops the list. getDevice resolves a MAC address
 * to a bonded or bonding device, and getConnectSocket opens an RFCOMM socket to it.
 */
package com.sunmi.externalprinterlibrary2.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.sunmi.externalprinterlibrary2.SearchCallback;
import com.sunmi.externalprinterlibrary2.exceptions.IoException;
import com.sunmi.externalprinterlibrary2.exceptions.SearchException;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BtHelper {
    /**
     * A fixed service UUID is passed to createRfcommSocketToServiceRecord for every connection.
     */
    private final static UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * This static state is shared by the current search and its receiver; both fields are null
     * when no search is running.
     */
    private static List<CloudPrinter> cloudPrinters;
    private static BtBroadcastReceiver br;

    public static void searchPrinter(Context context, SearchCallback searchCallback) throws SearchException {
        // From API 28 the check is for fine location, and below it for coarse location; a missing
        // permission throws before any Bluetooth call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SearchException("Need to request for permission: access fine location!");
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SearchException("Need to request for permission: access fine location!");
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) throw new SearchException("Need to open the bluetooth!");

        // Ending any previous search first leaves only one receiver registered and starts the
        // duplicate list empty. The same permission check just passed, so this call does not
        // throw.
        stopSearchPrinter(context);
        cloudPrinters = new ArrayList<>();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        br = new BtBroadcastReceiver(searchCallback);
        // The receiver is registered on the application context so that stopSearchPrinter can
        // unregister it through any context of the same app.
        context.getApplicationContext().registerReceiver(br, filter);

        adapter.startDiscovery();
    }

    public static void stopSearchPrinter(Context context) throws SearchException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SearchException("Need to request for permission: access fine location!");
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SearchException("Need to request for permission: access fine location!");
        }
        // cancelDiscovery is called even with no active search, while the receiver and the list
        // are released only if a search set them.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        if (br != null) {
            context.getApplicationContext().unregisterReceiver(br);
            br = null;
        }
        if (cloudPrinters != null) {
            cloudPrinters.clear();
            cloudPrinters = null;
        }
    }

    public static BluetoothDevice getDevice(Context context, String mac) throws IoException {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            throw new IoException("Bluetooth hardware not support!");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new IoException("Bluetooth permission is not granted");
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new IoException("Bluetooth permission is not granted");
        }

        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm == null) throw new IoException("BluetoothManager get failed!");
        BluetoothAdapter adapter = bm.getAdapter();
        if (!adapter.isEnabled()) throw new IoException("Bluetooth is closed!");

        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // createBond only starts pairing, so a true result returns the device while bonding may
        // still be in progress.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            boolean success = device.createBond();
            if (!success) {
                throw new IoException("Bluetooth is not bonded!");
            }
        }
        return device;
    }

    public static BluetoothSocket getConnectSocket(BluetoothDevice device) throws IoException {
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(PRINTER_UUID);
            // connect blocks until the link is up or fails; an IOException is rethrown as
            // IoException carrying only its message.
            socket.connect();
            return socket;
        } catch (IOException e) {
            throw new IoException(e.getMessage());
        }
    }

    /**
     * Handles each discovery broadcast on the main thread and reads the outer static list to drop
     * repeats.
     */
    private static class BtBroadcastReceiver extends BroadcastReceiver {
        private final SearchCallback searchCallback;

        public BtBroadcastReceiver(SearchCallback searchCallback) {
            this.searchCallback = searchCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The name filter runs first and then the MAC check; the callback fires before the
                // printer is added to the list.
                if (isCloudPrinter(btDevice) && isNewPrinter(btDevice)) {
                    CloudPrinter printer = new CloudPrinter(btDevice.getName(), btDevice.getAddress());
                    searchCallback.onFound(printer);
                    if (cloudPrinters != null) cloudPrinters.add(printer);
                }
            }
        }
    }

    private static boolean isCloudPrinter(BluetoothDevice btDevice) {
        // A device with a null or empty name never matches.
        return btDevice != null
                && !TextUtils.isEmpty(btDevice.getName())
                && btDevice.getName().startsWith("CloudPrint_");
    }

    private static boolean isNewPrinter(BluetoothDevice btDevice) {
        // Does a linear scan by MAC address; with no list, every device counts as new.
        if (cloudPrinters != null) {
            for (CloudPrinter printer : cloudPrinters) {
                if (printer.getCloudPrinterInfo().mac.equals(btDevice.getAddress())) {
                    return false;
                }
            }
        }
        return true;
    }
}
