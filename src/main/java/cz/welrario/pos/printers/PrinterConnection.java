/*
 * Defines the printer contract the app drives regardless of hardware: connection control,
 * formatting commands and the job steps beforePrint and afterPrint. Each subclass turns these
 * calls into its own SDK's commands, keeps connected current and reports back through a listener.
 */
package cz.welrario.pos.printers;

import android.graphics.Bitmap;

import cz.welrario.pos.models.Printers;

public abstract class PrinterConnection  {
    protected boolean connected = false;
    /**
     * Set this before connect(); the subclasses call it directly from connect, disconnect and
     * print callbacks.
     */
    protected PrinterConnectionInterface onEventListner;
    /**
     * Configuration of the target printer; EpsonPrinter fills it through its constructor, the
     * other subclasses leave it null.
     */
    protected Printers printer = null;

    public boolean isConnected() {
        return connected;
    }

    public void setOnEventListner(PrinterConnectionInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public interface PrinterConnectionInterface {
        void connected(String deviceName);
        void disconnected(String deviceName);
        void printerMessage(String message);
    }

    public abstract void search();

    public abstract void connect();

    public abstract void setConnected(Boolean keyConnected);

    public abstract void disconnect();

    public abstract void addText(String text);

    public abstract void printEscData(byte[] data);

    public abstract void addDecorText(String text, int size, boolean bold, boolean underline);

    public abstract void setCenterAlign();

    public abstract void setLeftAlign();

    public abstract void setRightAlign();

    public abstract void printBitmap(Bitmap bitmap);

    public abstract void setLargeFont();

    public abstract void setExtraLargeFont();

    public abstract void setNormalFont();

    public abstract void setReverseTextBg();

    public abstract void setNormalTextBg();

    public abstract void beforePrint();

    public abstract void afterPrint();

    public abstract void cutPaper();

    public abstract void lineFeed(int lines);

    public abstract void openCashBox();


}
