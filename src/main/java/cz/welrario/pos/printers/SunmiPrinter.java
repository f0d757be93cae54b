/*
 * Prints on a Sunmi device's built-in printer through the printerx SDK's line API. connect() asks
 * the SDK for the default printer; once the callback delivers it, setConnected fetches the LineApi
 * and notifies the listener. Until then lineApi is null and the print calls return without
 * printing. Text size, bold and reverse flags are kept in fields and applied to each printText
 * call, alignment re-initialises the line style, and afterPrint adds blank space and ends the job.
 */
package cz.welrario.pos.printers;

import android.graphics.Bitmap;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.api.LineApi;
import com.sunmi.printerx.enums.Align;
import com.sunmi.printerx.enums.DividingLine;
import com.sunmi.printerx.style.BaseStyle;
import com.sunmi.printerx.style.BitmapStyle;
import com.sunmi.printerx.style.TextStyle;

import cz.welrario.pos.MyApplication;

import io.sentry.Sentry;

import java.util.List;

public class SunmiPrinter extends PrinterConnection {
    protected PrinterSdk.Printer selectPrinter;
    /**
     * Stays null until the default printer arrives, and also if fetching it fails; print methods
     * check it first.
     */
    protected LineApi lineApi;

    // Default text size
    protected int textSize = 24;
    protected boolean bold = false;
    protected boolean antiColor = false;

    @Override
    public void search() {

    }

    @Override
    public void connect() {
        initPrinter();
    }

    @Override
    public void setConnected(Boolean keyConnected) {
        try {
            this.connected = keyConnected;
            // connected is set before lineApi is fetched, so the catch resets it when the fetch
            // fails, and the listener then hears nothing.
            lineApi = selectPrinter.lineApi();
            onEventListner.connected("sunmiPrinter");
        } catch (SdkException e) {
            this.connected = false;
            Sentry.captureException(e);
        }
    }

    @Override
    public void disconnect() {
        // Releases the SDK singleton, then reports disconnected.
        PrinterSdk.getInstance().destroy();
        onEventListner.disconnected("sunmiPrinter");
    }

    @Override
    public void addText(String text) {
        if (lineApi == null) {
            // addText and beforePrint report a missing lineApi to Sentry; the other print methods
            // return silently.
            Sentry.captureException(new NullPointerException("SunmiPrinter lineApi is null in addText"));
            return;
        }
        try {
            // Reverse text is enlarged by half: normal 24 prints as 36, large 32 as 48, extra
            // large 64 as 96.
            lineApi.printText(text, TextStyle.getStyle().setTextSize(antiColor ? (int) (textSize * 1.5) : textSize).enableBold(bold).enableAntiColor(antiColor));
        } catch (SdkException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void beforePrint() {
        if (lineApi == null) {
            Sentry.captureException(new NullPointerException("SunmiPrinter lineApi is null in beforePrint"));
            return;
        }
        try {
            lineApi.initLine(BaseStyle.getStyle());
        } catch (SdkException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void printEscData(byte[] data) {

    }

    @Override
    public void addDecorText(String text, int size, boolean bold, boolean underline) {
        if (lineApi == null) {
            return;
        }
        try {
            // Uses its own size, bold and underline, not the font and reverse fields.
            lineApi.addText(
                    text,
                    TextStyle.getStyle()
                            .enableUnderline(underline)
                            .enableBold(bold)
                            .setTextSize(size));
        } catch (SdkException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setCenterAlign() {
        if (lineApi == null) {
            return;
        }
        try {
            // Re-initialises the line style with the alignment, so it must come before the text it
            // should align.
            lineApi.initLine(BaseStyle.getStyle().setAlign(Align.CENTER));
        } catch (SdkException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setLeftAlign() {
        if (lineApi == null) {
            return;
        }
        try {
            lineApi.initLine(BaseStyle.getStyle().setAlign(Align.LEFT));
        } catch (SdkException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setRightAlign() {
        if (lineApi == null) {
            return;
        }
        try {
            lineApi.initLine(BaseStyle.getStyle().setAlign(Align.RIGHT));
        } catch (SdkException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        if (lineApi == null) {
            return;
        }
        try {
            // Bitmaps are always centered, whatever alignment was set before.
            lineApi.printBitmap(bitmap, BitmapStyle.getStyle().setAlign(Align.CENTER));
        } catch (SdkException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setLargeFont() {
        textSize = 32;
        bold = true;
    }

    @Override
    public void setExtraLargeFont() {
        textSize = 64;
        bold = true;
    }

    @Override
    public void setNormalFont() {
        textSize = 24;
        bold = false;
    }

    @Override
    public void setReverseTextBg() {
        antiColor = true;
    }

    @Override
    public void setNormalTextBg() {
        antiColor = false;
    }

    @Override
    public void afterPrint() {
        if (lineApi == null) {
            return;
        }
        try {
            // Adds an empty dividing line with 40 as its second argument, then autoOut ends the
            // job.
            lineApi.printDividingLine(DividingLine.EMPTY, 40);
            lineApi.autoOut();
        } catch (SdkException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cutPaper() {

    }

    @Override
    public void lineFeed(int lines) {
        if (lineApi == null) {
            return;
        }
        try {
            // lines goes straight to an empty dividing line, unlike the fixed 40 in afterPrint.
            lineApi.printDividingLine(DividingLine.EMPTY, lines);
        } catch (SdkException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void openCashBox() {
        if (selectPrinter == null) {
            return;
        }
        try {
            // A failure to open the drawer is dropped without a report; with no printer yet the
            // call returns at once.
            selectPrinter.cashDrawerApi().open(null);
        } catch (SdkException e) {
        }
    }

    protected void initPrinter() {
        try {
            // The default printer arrives through onDefPrinter; the list callback is not used, and
            // an SdkException from the request is only printed as a stack trace.
            PrinterSdk.getInstance().getPrinter(MyApplication.getAppContext(), new PrinterSdk.PrinterListen() {
                @Override
                public void onDefPrinter(PrinterSdk.Printer printer) {
                    selectPrinter = printer;
                    setConnected(true);
                }

                @Override
                public void onPrinters(List<PrinterSdk.Printer> printers) {

                }
            });
        } catch (SdkException e) {
            e.printStackTrace();
        }
    }
}
