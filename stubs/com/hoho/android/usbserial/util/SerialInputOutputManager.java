// Stand-in for usb-serial-for-android (not served), written from this project's callers: reads a
// serial port on its own thread and hands every chunk, or the error that ends reading, to a
// listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

public class SerialInputOutputManager implements Runnable {
    private static final int BUFFER_SIZE = 4096;

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        // Each call starts one more reader thread, where the library's start throws
        // IllegalStateException if the manager is already running.
        Thread thread = new Thread(this, "SerialInputOutputManager");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        running = true;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (running) {
                int length = port.read(buffer, 0);
                Listener current = listener;
                if (running && length > 0 && current != null) {
                    byte[] data = new byte[length];
                    System.arraycopy(buffer, 0, data, 0, length);
                    current.onNewData(data);
                }
            }
        } catch (Exception e) {
            Listener current = listener;
            if (running && current != null) current.onRunError(e);
        }
        running = false;
    }
}
