/*
 * Lists the phone's paired Bluetooth devices as printer connections for the ESC/POS library,
 * wrapping every bonded device in a BluetoothConnection without checking whether it is a printer.
 */
package cz.welrario.pos.printers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPrinter extends BluetoothPrintersConnections {

    @Override
    public BluetoothConnection[] getList() {
        List<BluetoothDevice> bluetoothDevices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        // With no paired devices the result is null, not an empty array, so callers must check for
        // null.
        if (bluetoothDevices.isEmpty()) {
            return null;
        } else {
            BluetoothConnection[] bluetoothPrinters = new BluetoothConnection[bluetoothDevices.size()];
            int index = 0;
            for (BluetoothDevice device : bluetoothDevices) {
                bluetoothPrinters[index] = new BluetoothConnection(device);
                index++;
            }
            // index ends equal to the device count, so the copy has the same length as
            // bluetoothPrinters.
            BluetoothConnection[] newBluetoothPrinters = new BluetoothConnection[index];
            System.arraycopy(bluetoothPrinters, 0, newBluetoothPrinters, 0, index);
            return newBluetoothPrinters;
        }
    }
}
