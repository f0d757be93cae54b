/*
 * Base for customer display drivers: subclasses implement connecting and each screen shown during
 * a sale, and report back through the nested listener, which must be set with setOnEventListner
 * before a subclass raises an event. fixString gives subclasses text sized to exactly one display
 * row, optionally reduced to plain ASCII.
 */
package cz.welrario.pos.customerDisplay;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;

import io.sentry.core.Sentry;

import java.text.Normalizer;

abstract class CustomerDisplayAbstract {
    protected CustomerDisplayInterface onEventListner;

    public interface CustomerDisplayInterface {
        void message(String msg);

        void disconnect();

        void setConnected();

        void setDisconnected();
    }

    public void setOnEventListner(CustomerDisplayInterface eventListner) {
        this.onEventListner = eventListner;
    }

    protected abstract boolean connect(UsbManager usbManager, UsbDevice usbDevice);

    protected abstract void hello();

    protected abstract void disconnect();

    public abstract void welcome();

    public abstract void thanksYou(Orders order);

    public abstract void discount(Orders order);

    public abstract void addToCart(ItemsInOrder item);

    public abstract void payment(Orders order, PaymentOptions paymentOptions, Double paid);

    public abstract void paymentReceive(Orders order, String costomerName, String costomerMessage);

    public abstract void summary(Orders order, String printerState);

    public abstract void goToPay(Orders order);

    /**
     * Returns text exactly row characters long. With trimAsci, NFD splits accented letters into a
     * base letter plus a combining mark and the regex drops the marks, so "Káva" becomes "Kava",
     * and padding to row 6 gives "Kava  ". Longer text is cut, so "Cappuccino" at row 6 becomes
     * "Cappuc".
     */
    protected String fixString(String text, int row, boolean trimAsci) {
        if (trimAsci) {
            text = Normalizer.normalize(text, Normalizer.Form.NFD);
            text = text.replaceAll("[^\\p{ASCII}]", "");
        }

        text = this.fixedLengthString(text, row);

        if (text == null || text.length() <= 0)
            return "";

        if (text.length() <= row)
            return text;
        try {
            return text.substring(0, row);
        } catch (Exception e) {
            Sentry.captureMessage(text + "+" + row);
        }
        return "error";
    }

    /**
     * Appends one space per missing character, so a string already at or past length comes back
     * unchanged.
     */
    protected String fixedLengthString(String string, int length) {
        for (int cnt = string.length(); cnt < length; cnt++) {
            string += " ";
        }
        return string;
    }
}
