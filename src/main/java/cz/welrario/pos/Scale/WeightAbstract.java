/*
 * Base type for scale drivers: WeightService calls connect, disconnect, start and stop on it, and
 * the driver reports connection state, messages and weights back through the WeightInterface
 * listener given to setOnEventListner.
 */
package cz.welrario.pos.Scale;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

abstract class WeightAbstract {

    public abstract void start();
    public abstract void stop();
    public abstract void connect(UsbManager usbManager, UsbDevice device);
    public abstract void disconnect();
    public abstract boolean isConnected();

    public interface WeightInterface {
        void disconnect();
        void setDisconnected();
        void setConnected();
        void message(String s);
        void scaleAmount(Double amount);
    }

    protected WeightInterface onEventListner;

    public void setOnEventListner(WeightInterface onEventListner){
        this.onEventListner = onEventListner;
    }
}
