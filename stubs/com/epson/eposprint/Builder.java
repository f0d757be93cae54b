// Stand-in for Epson's ePOS-Print SDK (com.epson.eposprint), written from this project's callers
// (printers.EpsonPrinter); the SDK is not served and drives an Epson printer, a device that can't
// be had here. The builder collects the text of a job; only Print.sendData would take it to a
// printer.
package com.epson.eposprint;

import android.graphics.Bitmap;

public class Builder {
    private final StringBuilder text = new StringBuilder();

    public Builder(String printerModel, int lang) throws EposException {
    }

    public void addText(String data) throws EposException {
        text.append(data);
    }

    /**
     * Only addText is kept; Epson's Builder also buffers the align, size, spacing, image, cut and
     * pulse commands dropped here.
     */
    public void addTextAlign(int align) throws EposException {
    }

    public void addTextSize(int width, int height) throws EposException {
    }

    public void addTextLineSpace(int lineSpace) throws EposException {
    }

    public void addImage(Bitmap data, int x, int y, int width, int height, int color) throws EposException {
    }

    public void addCut(int type) throws EposException {
    }

    public void addPulse(int drawer, int time) throws EposException {
    }

    public void clearCommandBuffer() throws EposException {
        text.setLength(0);
    }
}
