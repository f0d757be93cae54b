/*
 * Builds short Czech messages for Epson printer errors, status events and battery events, and
 * shows each one as a long toast through one private helper.
 */
package cz.welrario.pos.utils;

import android.content.Context;
import android.widget.Toast;

import com.epson.epsonio.EpsonIoException;

/**
 * Shows Epson discovery errors and printer status events to the user as toasts. Call on the UI
 * thread.
 */
public class ShowMsg {

    public static void showException(Exception e, String method, Context context) {
        // For an Epson I/O error only its status code is shown; any other exception shows its
        // toString, class name included.
        String detail = (e instanceof EpsonIoException) ? "stav " + ((EpsonIoException) e).getStatus() : e.toString();
        show("Chyba tiskárny (" + method + "): " + detail, context);
    }

    public static void showStatusChangeEvent(String deviceName, int status, Context context) {
        show(deviceName + ": stav tiskárny " + status, context);
    }

    public static void showBatteryStatusChangeEvent(String deviceName, int batteryStatus, Context context) {
        show(deviceName + ": stav baterie " + batteryStatus, context);
    }

    private static void show(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
