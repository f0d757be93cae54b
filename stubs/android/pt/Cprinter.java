// Stand-in for the device firmware's android.pt.Cprinter (the PT7003 built-in printer), written
// from this project's callers (android.pt.printer.Printer). A device that can't be had: every call
// answers -1, "no printer", so Printer.open() fails as on a machine without one.
package android.pt;

public class Cprinter {
    private static final int NO_DEVICE = -1;

    public int open() { return NO_DEVICE; }
    public int close() { return NO_DEVICE; }
    public int init() { return NO_DEVICE; }
    public int queState(byte[] state) { return NO_DEVICE; }
    public int setBold(int on) { return NO_DEVICE; }
    public int setPrintOrientation(int orientation) { return NO_DEVICE; }
    public int setInverse(int on) { return NO_DEVICE; }
    public int setWordLine(int on) { return NO_DEVICE; }
    public int setLineSpace(int space) { return NO_DEVICE; }
    public int setCharSpace(int space) { return NO_DEVICE; }
    public int setWordWide(int wide) { return NO_DEVICE; }
    public int setWordHigh(int high) { return NO_DEVICE; }
    public int setLeftMargin(int margin) { return NO_DEVICE; }
    public int setRightMargin(int margin) { return NO_DEVICE; }
    public int setAlignType(int align) { return NO_DEVICE; }
    public int setOnebarWide(int wide) { return NO_DEVICE; }
    public int setOnebarHigh(int high) { return NO_DEVICE; }
    public int setFontStyle(int style) { return NO_DEVICE; }
    public int setFontSize(int size) { return NO_DEVICE; }
    public int setPrintConcentration(int concentration) { return NO_DEVICE; }
    public int setLangage(int language) { return NO_DEVICE; }
    public int sentWord(byte[] text, int length) { return NO_DEVICE; }
    public int print() { return NO_DEVICE; }
    public int printBlankSpOrLine(int type, int count) { return NO_DEVICE; }
    public int printOnebar(int type, byte[] data, int length) { return NO_DEVICE; }
    public int printQR(int size, byte[] data, int length) { return NO_DEVICE; }
    public int printDataMatrix(int size, byte[] data, int length) { return NO_DEVICE; }
    public int printPDF417(int columns, int errorLevel, int rows, byte[] data, int length) { return NO_DEVICE; }
    public int printPic(int width, byte[] data, int length) { return NO_DEVICE; }
}
