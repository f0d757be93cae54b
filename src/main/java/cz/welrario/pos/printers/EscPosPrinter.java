/*
 * Turns the PrinterConnection calls into ESC/POS command bytes written into the DeviceConnection's
 * buffer, with text encoded in the printer's code page. A job runs in order: connect, beforePrint,
 * then text, format, image, feed, cut or drawer commands, then printEscData, which sends
 * everything and disconnects. Connection changes are reported to onEventListner with the printer
 * model, so that listener must be set before connect or disconnect is called.
 */
package cz.welrario.pos.printers;

import android.graphics.Bitmap;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import cz.welrario.pos.models.Printers;

import java.nio.charset.Charset;

/**
 * Drives a plain ESC/POS printer reached through a DeviceConnection: a network (LAN) printer over
 * TCP or a Bluetooth printer. Like EpsonPrinter, commands collect in a buffer and printEscData
 * sends them in one job, then closes the connection, so the next job must call connect() again.
 */
public class EscPosPrinter extends PrinterConnection {
    /**
     * ESC and GS are the prefix bytes of the ESC/POS commands written below.
     */
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    protected DeviceConnection connection;

    public EscPosPrinter(Printers printer, DeviceConnection connection) {
        this.printer = printer;
        this.connection = connection;
    }

    @Override
    public void search() {

    }

    @Override
    public void connect() {
        try {
            connection.connect();
            setConnected(true);
        } catch (EscPosConnectionException e) {
            // A failed connect is followed by disconnect, so no half-open connection is kept, and
            // the listener hears disconnected.
            connection.disconnect();
            setConnected(false);
        }
    }

    @Override
    public void setConnected(Boolean keyConnected) {
        this.connected = keyConnected;
        if (keyConnected) {
            onEventListner.connected(printer.getPrinter_model());
        } else {
            onEventListner.disconnected(printer.getPrinter_model());
        }
    }

    @Override
    public void disconnect() {
        connection.disconnect();
        setConnected(false);
    }

    @Override
    public void addText(String text) {
        // The charset is looked up again for each piece of text, so a changed code page takes
        // effect at the next call.
        connection.write(text.getBytes(getCharset()));
    }

    /**
     * The printer's code page, else CP852, else the platform default.
     */
    protected Charset getCharset() {
        // Tried in order. A code page of " cp1250 " is trimmed and used if the platform supports
        // it. A null or unsupported name falls through to CP852 and then to the default. A
        // malformed name makes isSupported throw an IllegalArgumentException, which only skips
        // that candidate.
        for (String name : new String[]{printer.getCodepage(), "CP852"}) {
            try {
                if (name != null && Charset.isSupported(name.trim())) {
                    return Charset.forName(name.trim());
                }
            } catch (IllegalArgumentException e) {
                // not a charset name
            }
        }
        return Charset.defaultCharset();
    }

    /**
     * Sends the buffered job with the given raw bytes appended, then closes the connection. A
     * failed send is thrown as IllegalStateException, which PrintersHelper reports as its error.
     */
    @Override
    public void printEscData(byte[] data) {
        if (data != null) {
            connection.write(data);
        }
        try {
            connection.send();
        } catch (EscPosConnectionException e) {
            // On a failed send the connection is closed and the listener notified before the
            // exception is thrown.
            disconnect();
            throw new IllegalStateException("Spojení s tiskárnou " + printer.getPrinter_name() + " ztraceno: " + e.getMessage());
        }
        disconnect();
    }

    @Override
    public void addDecorText(String text, int size, boolean bold, boolean underline) {
        // Size is not applied; bold and underline are switched on for this text only.
        connection.write(new byte[]{ESC, 'E', (byte) (bold ? 1 : 0), ESC, '-', (byte) (underline ? 1 : 0)});
        addText(text);
        connection.write(new byte[]{ESC, 'E', 0, ESC, '-', 0});
    }

    @Override
    public void setCenterAlign() {
        connection.write(new byte[]{ESC, 'a', 1});
    }

    @Override
    public void setLeftAlign() {
        connection.write(new byte[]{ESC, 'a', 0});
    }

    @Override
    public void setRightAlign() {
        connection.write(new byte[]{ESC, 'a', 2});
    }

    /**
     * Prints the bitmap as a GS v 0 raster image, scaled down to the paper's dot width (576 dots
     * for 80 mm paper, 384 otherwise). Dark, opaque pixels print black.
     */
    @Override
    public void printBitmap(Bitmap bitmap) {
        // The paper width in mm picks the dot width: 80 gives 576 dots, 58 gives 384.
        int maxWidth = printer.getWidth_of_paper() >= 80 ? 576 : 384;
        if (bitmap.getWidth() > maxWidth) {
            // Only wider images are scaled, keeping the aspect ratio: 800 × 200 becomes 576 × 144.
            // Narrower images print at their own size.
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth()), true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is packed 8 pixels to a byte, rounded up: 576 dots take 72 bytes, 383 dots take
        // 48.
        int bytesPerRow = (width + 7) / 8;
        byte[] raster = new byte[8 + bytesPerRow * height];
        raster[0] = GS;
        raster[1] = 'v';
        raster[2] = '0';
        raster[3] = 0;
        // The width in bytes and the height in dots are written low byte first: a height of 300
        // becomes 44, 1.
        raster[4] = (byte) (bytesPerRow % 256);
        raster[5] = (byte) (bytesPerRow / 256);
        raster[6] = (byte) (height % 256);
        raster[7] = (byte) (height / 256);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                // Integer luminance from 0 to 255: pure red gives 299 × 255 / 1000 = 76 and prints
                // black, while pure green gives 149 and stays white.
                int luminance = (299 * ((pixel >> 16) & 0xFF) + 587 * ((pixel >> 8) & 0xFF) + 114 * (pixel & 0xFF)) / 1000;
                if ((pixel >>> 24) > 127 && luminance < 128) {
                    // The leftmost pixel is the high bit: x = 10 sets mask 0x20 in the row's
                    // second byte.
                    raster[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        connection.write(raster);
    }

    @Override
    public void setLargeFont() {
        // Double width and height.
        connection.write(new byte[]{GS, '!', 0x11});
    }

    @Override
    public void setExtraLargeFont() {
        // 0x33 sets four times the width and height, since GS ! takes width in the high nibble and
        // height in the low nibble.
        connection.write(new byte[]{GS, '!', 0x33});
    }

    @Override
    public void setNormalFont() {
        connection.write(new byte[]{GS, '!', 0});
    }

    @Override
    public void setReverseTextBg() {
        connection.write(new byte[]{GS, 'B', 1});
    }

    @Override
    public void setNormalTextBg() {
        connection.write(new byte[]{GS, 'B', 0});
    }

    /**
     * Starts a job: resets the printer and, for code page CP852, selects its character table (18).
     */
    @Override
    public void beforePrint() {
        connection.write(new byte[]{ESC, '@'});
        if ("cp852".equalsIgnoreCase(String.valueOf(printer.getCodepage()).trim())) {
            connection.write(new byte[]{ESC, 't', 18});
        }
    }

    @Override
    public void afterPrint() {

    }

    @Override
    public void cutPaper() {
        // Feeds to the cutter and cuts partially.
        connection.write(new byte[]{GS, 'V', 66, 0});
    }

    @Override
    public void lineFeed(int lines) {
        // The line count is sent as one byte, so values above 255 wrap: 256 is sent as 0.
        connection.write(new byte[]{ESC, 'd', (byte) lines});
    }

    @Override
    public void openCashBox() {
        // Pulse on drawer pin 2: 50 ms on, 500 ms off. Queued like the other commands.
        connection.write(new byte[]{ESC, 'p', 0, 25, (byte) 250});
    }
}
