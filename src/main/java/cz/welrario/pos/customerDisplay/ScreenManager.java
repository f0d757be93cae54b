/*
 * Eagerly created singleton around Android's DisplayManager. init stores the service taken from a
 * Context, and every other method queries it, so calling one before init throws
 * NullPointerException. getPresentationDisplays takes the first display in the presentation
 * category, and isMinScreen measures that display's shorter side in dp.
 */
package cz.welrario.pos.customerDisplay;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Finds the terminal's screens and the customer-facing one a Presentation can be shown on.
 * init must run before the other calls.
 */
public class ScreenManager {
    private static final ScreenManager instance = new ScreenManager();

    private DisplayManager displayManager;

    public static ScreenManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    /**
     * Returns every display, the built-in screen included, not only presentation displays.
     */
    public Display[] getDisplays() {
        return displayManager.getDisplays();
    }

    /**
     * The first presentation display, or null when the terminal has no second screen.
     */
    public Display getPresentationDisplays() {
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return displays.length > 0 ? displays[0] : null;
    }

    /**
     * A small customer screen, under 600 dp on its shorter side, gets the compact layouts.
     */
    public boolean isMinScreen() {
        Display display = getPresentationDisplays();
        // With no presentation display, this returns false, so the full-size layouts apply.
        if (display == null)
            return false;
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Example: a 1024×600 px screen at density 1.0 has a shorter side of exactly 600 dp, which
        // is not under 600, so false; at density 1.5 it is 400 dp, so true.
        return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density < 600;
    }
}
