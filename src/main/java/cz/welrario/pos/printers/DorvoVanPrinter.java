/*
 * Drives the built-in printer of a DorvoVan terminal through its device engine SDK. connect() must
 * run first: it fetches the Printer from the DeviceEngine and reports connected or disconnected to
 * the listener, and every print method uses that Printer afterwards. A job goes beforePrint, then
 * text, image and style calls that append to the SDK queue with the size, bold flag and alignment
 * held in fields, then afterPrint, which starts printing and reports the result asynchronously.
 * isAvailable() tells whether this terminal type is present.
 */
package cz.welrario.pos.printers;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;
import com.dorvovan.oaf.apiv3.device.printer.GrayLevelEnum;
import com.dorvovan.oaf.apiv3.device.printer.OnPrintListener;
import com.dorvovan.oaf.apiv3.device.printer.Printer;

import cz.welrario.pos.MyApplication;

import io.sentry.Sentry;

import java.util.Locale;

/**
 * Prints on a built-in DorvoVan terminal printer. Text is queued with appendPrnStr and printed as one
 * job in afterPrint.
 */
public class DorvoVanPrinter extends PrinterConnection {
    protected DeviceEngine deviceEngine;
    protected Printer     printer;

    // Default text size
    protected int textSize = 20;
    protected boolean bold = false;
    protected boolean antiColor = false;

    /**
     * Applied to each string and image appended after it, until another set...Align call changes
     * it.
     */
    private AlignEnum currentAlign = AlignEnum.LEFT;

    // Cached detection
    private static Boolean available = null;

    /**
     * Runs detect() on the first call only and returns the cached answer afterwards, a cached
     * false included, so a failed probe is not repeated.
     */
    public static boolean isAvailable() {
        if (available == null) {
            available = detect();
        }
        return available;
    }

    private static boolean detect() {
        // Heuristic on known manufacturers/models + real probe
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase(Locale.ROOT);
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.ROOT);

        // The names were upper-cased above, so a manufacturer of "xgd" becomes "XGD" and matches;
        // the model must be exactly N5.
        boolean looksDorvoVan = brand.contains("DORVOVAN") || brand.contains("XGD") || model.equals("N5");

        if (!looksDorvoVan) return false;

        try {
            DeviceEngine engine = APIProxy.getDeviceEngine(MyApplication.getAppContext());
            // A matching name is not enough: the SDK must also hand out a printer. Any throwable
            // is reported to Sentry and counts as unavailable.
            return engine != null && engine.getPrinter() != null;
        } catch (Throwable t) {
            Sentry.captureException(t);
            return false;
        }
    }

    @Override
    public void search() {

    }

    @Override
    public void connect() {
        initPrinter();
    }

    @Override
    public void setConnected(Boolean keyConnected) {
        this.connected = keyConnected;
        // The listener hears connected whatever value is passed; only initPrinter's failure path
        // reports disconnected.
        onEventListner.connected("dorvoVan");
    }

    @Override
    public void disconnect() {
        onEventListner.disconnected("dorvoVan");
    }

    @Override
    public void addText(String text) {
        printer.appendPrnStr(text, textSize, currentAlign, bold);
    }

    @Override
    public void beforePrint() {
        // Resets the printer before a job, which is why the typeface is set again right after.
        printer.initPrinter();

        // Load regular font from assets
        Typeface typeface = Typeface.createFromAsset(MyApplication.getAppContext().getAssets(), "fonts/RobotoMono-Regular.ttf");
        printer.setTypeface(typeface);
    }

    @Override
    public void addDecorText(String text, int size, boolean bold, boolean underline) {
        // The given bold is used but underline is not, and currentAlign applies as in addText.
        printer.appendPrnStr(text, size, currentAlign, bold);
    }

    @Override
    public void setCenterAlign() {
        currentAlign = AlignEnum.CENTER;
    }

    @Override
    public void setLeftAlign() {
        currentAlign = AlignEnum.LEFT;
    }

    @Override
    public void setRightAlign() {
        currentAlign = AlignEnum.RIGHT;
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        printer.appendImage(bitmap, currentAlign);
    }

    @Override
    public void setLargeFont() {
        // Sizes in this class are 20 normal, 24 large and 48 extra large; the bold flag travels
        // with each appended string, while the typeface is swapped on the printer itself.
        textSize = 24;
        bold = true;

        // Load bold font from assets
        Typeface boldTypeface = Typeface.createFromAsset(MyApplication.getAppContext().getAssets(), "fonts/RobotoMono-Bold.ttf");
        printer.setTypeface(boldTypeface);
    }

    @Override
    public void setExtraLargeFont() {
        textSize = 48;
        bold = true;

        // Load bold font from assets
        Typeface boldTypeface = Typeface.createFromAsset(MyApplication.getAppContext().getAssets(), "fonts/RobotoMono-Bold.ttf");
        printer.setTypeface(boldTypeface);
    }

    @Override
    public void setNormalFont() {
        textSize = 20;
        bold = false;

        // Load regular font from assets
        Typeface regularTypeface = Typeface.createFromAsset(MyApplication.getAppContext().getAssets(), "fonts/RobotoMono-Regular.ttf");
        printer.setTypeface(regularTypeface);
    }

    @Override
    public void setReverseTextBg() {
        antiColor = true;
        // Reverse background is mapped to gray LEVEL_2, and setNormalTextBg goes back to LEVEL_0.
        printer.setGray(GrayLevelEnum.LEVEL_2);
    }

    @Override
    public void setNormalTextBg() {
        antiColor = false;
        printer.setGray(GrayLevelEnum.LEVEL_0);
    }

    @Override
    public void afterPrint() {
        // Prints everything queued since beforePrint. A result code of 0 sends "dorvoVan" as the
        // message; any other code sends the failure text with the number.
        printer.startPrint(true, new OnPrintListener() {
            @Override
            public void onPrintResult(int resultCode) {
                // Ensure the result is executed on the main thread
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (resultCode == 0) {
                        onEventListner.printerMessage("dorvoVan");
                    } else {
                        onEventListner.printerMessage("Print failed with code: " + resultCode);
                    }
                });
            }
        });
    }

    @Override
    public void cutPaper() {

    }

    @Override
    public void lineFeed(int lines) {
        // Appends exactly one newline whatever lines is.
        addText("\n");
    }

    @Override
    public void openCashBox() {

    }

    protected void initPrinter() {
        try {
            deviceEngine = APIProxy.getDeviceEngine(MyApplication.getAppContext());
            // printer stays null when the engine is null, so the check below covers both a missing
            // engine and a thrown exception.
            printer = (deviceEngine == null) ? null : deviceEngine.getPrinter();
        } catch (Throwable t) {
            Sentry.captureException(t);
            printer = null; // make this a clean no-op
        }
        if (printer == null) {
            connected = false;
            onEventListner.disconnected("dorvoVan");
            return;                 // <- early exit, no NPE
        }
        setConnected(true);
    }

    @Override
    public void printEscData(byte[] data) {

    }
}
