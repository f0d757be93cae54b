/*
 * Prints receipts on an Epson printer through the ePOS print library, using the Printers model
 * given to the constructor for device type, name and model. connect() opens the printer and
 * registers this object for every status callback; formatting methods then append commands to one
 * lazily created Builder, and printEscData sends that buffer as a single job and closes the
 * connection. Because the send closes the printer and drops the Builder, the next job must call
 * connect() again. Status events feed the same cycle: offline, paper end and cover open
 * disconnect, while online, paper ok, battery ok and cover ok reconnect.
 */
package cz.welrario.pos.printers;

import android.graphics.Bitmap;

import com.epson.eposprint.BatteryLowEventListener;
import com.epson.eposprint.BatteryOkEventListener;
import com.epson.eposprint.BatteryStatusChangeEventListener;
import com.epson.eposprint.Builder;
import com.epson.eposprint.CoverOkEventListener;
import com.epson.eposprint.CoverOpenEventListener;
import com.epson.eposprint.DrawerClosedEventListener;
import com.epson.eposprint.DrawerOpenEventListener;
import com.epson.eposprint.EposException;
import com.epson.eposprint.OfflineEventListener;
import com.epson.eposprint.OnlineEventListener;
import com.epson.eposprint.PaperEndEventListener;
import com.epson.eposprint.PaperNearEndEventListener;
import com.epson.eposprint.PaperOkEventListener;
import com.epson.eposprint.PowerOffEventListener;
import com.epson.eposprint.Print;
import com.epson.eposprint.StatusChangeEventListener;

import cz.welrario.pos.models.Printers;

import io.sentry.Sentry;

public class EpsonPrinter extends PrinterConnection implements PaperNearEndEventListener,
                                                               PowerOffEventListener,
                                                               BatteryStatusChangeEventListener,
                                                               PaperEndEventListener,
                                                               PaperOkEventListener,
                                                               DrawerClosedEventListener,
                                                               DrawerOpenEventListener,
                                                               BatteryLowEventListener,
                                                               BatteryOkEventListener,
                                                               CoverOkEventListener,
                                                               CoverOpenEventListener,
                                                               StatusChangeEventListener,
                                                               OfflineEventListener,
                                                               OnlineEventListener {


    /**
     * Non-null only while the printer is open; connect() uses null as the signal to open it.
     */
    protected Print epson = null;
    protected Builder builderEpson = null;

    /**
     * printer must be non-null with device type, name, model and display name set, since
     * connect(), getBuilderEpson and the event messages read them.
     */
    public EpsonPrinter(Printers printer) {
        this.printer = printer;
    }

    public void connect() {
        // While open, connect() does nothing, so the reconnecting event handlers can fire
        // repeatedly without reopening.
        if (epson == null) {
            initPrinter();
        }
    }

    private void initPrinter() {
        try {
            // epson is assigned before openPrinter. After a failed open it is reset to null, so
            // the next connect() tries to open again.
            epson = new Print();
            epson.openPrinter(
                    printer.getDevtype(),
                    printer.getDeviceName(),
                    1,
                    -2,
                    -2);
            epson.setPaperNearEndEventCallback(this);
            epson.setOfflineEventCallback(this);
            epson.setOnlineEventCallback(this);
            epson.setCoverOkEventCallback(this);
            epson.setBatteryStatusChangeEventCallback(this);
            epson.setBatteryOkEventCallback(this);
            epson.setDrawerClosedEventCallback(this);
            epson.setDrawerOpenEventCallback(this);
            epson.setPowerOffEventCallback(this);
            epson.setPaperOkEventCallback(this);
            epson.setPaperEndEventCallback(this);
            epson.setCoverOpenEventCallback(this);
            setConnected(true);
            // The listener receives the fixed label "TM-T20II", not the configured printer name,
            // on success and on failure.
            onEventListner.connected("TM-T20II");
        } catch (EposException | NullPointerException ex) {
            Sentry.captureException(ex);
            epson = null;
            setConnected(false);
            onEventListner.disconnected("TM-T20II");
        }
    }

    /**
     * Creates the command buffer on first use for the configured model. It persists across
     * formatting calls until printEscData clears it or disconnect() or a send failure drops it. An
     * EposException here, as in every formatting method below, surfaces as an unchecked
     * RuntimeException.
     */
    public Builder getBuilderEpson() {
        try {
            if (builderEpson == null) {
                builderEpson = new Builder(printer.getPrinter_model(), 0);
            }
        } catch (EposException e) {
            throw new RuntimeException(e);
        }
        return builderEpson;
    }

    @Override
    public void search() {

    }

    @Override
    public void setConnected(Boolean keyConnected) {
        this.connected = keyConnected;
    }

    /**
     * Marks disconnected before closing. If closePrinter throws, or epson is already null, the
     * catch still clears both fields, so the listener is told disconnected in every case.
     */
    @Override
    public void disconnect() {
        try {
            setConnected(false);
            epson.closePrinter();
            epson = null;
            builderEpson = null;
        } catch (Exception e) {
            Sentry.captureException(e);
            epson = null;
            builderEpson = null;
        }
        onEventListner.disconnected("TM-T20II");
    }

    @Override
    public void addText(String text) {
        try {
            getBuilderEpson().addText(text);
        } catch (EposException e) {
            throw new RuntimeException(e);
        }
    }

    public void printEscData(byte[] data) {
        try {
            // Sends the accumulated Builder with a timeout of 10000, empties it and closes the
            // printer, so every successful print ends disconnected.
            getBuilderEpson().addTextLineSpace(100);
            epson.sendData(getBuilderEpson(), 10000, new int[1]);
            getBuilderEpson().clearCommandBuffer();
            disconnect();
        } catch (EposException e) {
            // On a send failure the buffer is dropped and the printer stays open. Only a
            // message reaches the listener.
            builderEpson = null;
            // The Czech message reports the lost connection with the configured printer's name.
            onEventListner.printerMessage("Spojení s tiskárnou " + printer.getPrinter_name() + " ztraceno.");
        }
    }

    /**
     * size, bold and underline are not applied; the text goes through addText and takes whatever
     * size and alignment commands precede it in the buffer.
     */
    @Override
    public void addDecorText(String text, int size, boolean bold, boolean underline) {
        addText(text);
    }

    @Override
    public void setCenterAlign() {
        try {
            // Alignment is a command in the buffer and affects text appended after it: 0 for left,
            // 1 for center, 2 for right.
            getBuilderEpson().addTextAlign(1);
        } catch (EposException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setLeftAlign() {
        try {
            getBuilderEpson().addTextAlign(0);
        } catch (EposException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setRightAlign() {
        try {
            getBuilderEpson().addTextAlign(2);
        } catch (EposException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        try {
            getBuilderEpson().addImage(
                    bitmap,
                    0,
                    0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    -2);
        } catch (EposException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setLargeFont() {
        try {
            // Width and height factors: normal uses 1, 1, large 2, 2 and extra large 4, 4.
            getBuilderEpson().addTextSize(2, 2);
        } catch (EposException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setExtraLargeFont() {
        try {
            getBuilderEpson().addTextSize(4, 4);
        } catch (EposException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setNormalFont() {
        try {
            getBuilderEpson().addTextSize(1, 1);
        } catch (EposException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setReverseTextBg() {

    }

    @Override
    public void setNormalTextBg() {

    }

    @Override
    public void beforePrint() {

    }

    @Override
    public void afterPrint() {

    }

    @Override
    public void cutPaper() {
        try {
            // Cut and drawer pulse are queued like text and take effect only when printEscData
            // sends the buffer.
            getBuilderEpson().addCut(1);

        } catch (EposException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void lineFeed(int lines) {

    }

    @Override
    public void openCashBox() {
        try {
            getBuilderEpson().addPulse(
                    0,
                    0
            );
        } catch (EposException e) {
            throw new RuntimeException(e);
        }
    }

    /*
        EVENT HANDLERS FOR LOGS TO VIEW AND ERROR HANDLING
     */

    @Override
    public void onPaperNearEndEvent(String i) {
        // Informational events only relay the library's status string, prefixed with the
        // configured printer name, e.g. "Bar: " followed by the event text.
        onEventListner.printerMessage(printer.getPrinter_name() + ": " + i);
    }

    @Override
    public void onOfflineEvent(String i) {
        // Going offline closes the connection and drops any unsent buffer before the message is
        // shown; a later online event reopens it through connect().
        disconnect();
        onEventListner.printerMessage(printer.getPrinter_name() + ": " + i);
    }

    @Override
    public void onOnlineEvent(String i) {
        connect();
    }

    @Override
    public void onPowerOffEvent(String i) {
        onEventListner.printerMessage(printer.getPrinter_name() + ": " + i);
    }

    @Override
    public void onBatteryStatusChangeEvent(String i, int i1) {
        onEventListner.printerMessage(printer.getPrinter_name() + ": " + i);
    }

    @Override
    public void onPaperEndEvent(String i) {
        disconnect();
        onEventListner.printerMessage(printer.getPrinter_name() + ": " + i);
    }

    @Override
    public void onPaperOkEvent(String i) {
        // Reconnects before relaying the message, the reverse of paper end, which disconnects
        // first.
        connect();
        onEventListner.printerMessage(printer.getPrinter_name() + ": " + i);
    }

    @Override
    public void onDrawerClosedEvent(String i) {

    }

    @Override
    public void onDrawerOpenEvent(String i) {

    }

    @Override
    public void onBatteryLowEvent(String i) {
        onEventListner.printerMessage(printer.getPrinter_name() + ": " + i);
    }

    @Override
    public void onBatteryOkEvent(String i) {
        connect();
    }

    @Override
    public void onCoverOkEvent(String i) {
        connect();
    }

    @Override
    public void onCoverOpenEvent(String i) {
        disconnect();
        onEventListner.printerMessage(printer.getPrinter_name() + ": " + i);
    }

    @Override
    public void onStatusChangeEvent(String i, int i1) {

    }
}
