package cz.welrario.pos.bluetoothlab;

/**
 * The thread that connects to a Bluetooth printer, as BluetoothHelperEventListener receives it
 * in bluetoothConnectionStart. Printing connects through PrintersHelper instead, so nothing
 * starts one.
 */
public class ConnectThread extends Thread {
}
