// Stand-in for the device firmware's android.pt.minilcd.MiniLcd (the PT7003 customer display),
// written from this project's callers (Pt7003MiniLcd, AsyncCustomerDisplay). A device that can't be
// had: every call answers -1, "no display".
package android.pt.minilcd;

public class MiniLcd {
    private static final int NO_DEVICE = -1;

    public int open() { return NO_DEVICE; }
    public int close() { return NO_DEVICE; }
    public int fullScreen(int color) { return NO_DEVICE; }
    public int displayString(int x, int y, int textColor, int backgroundColor, String text) { return NO_DEVICE; }
}
