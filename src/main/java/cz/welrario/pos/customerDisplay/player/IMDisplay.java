/*
 * Bundles a View and its SurfaceHolder with the IMPlayListener playback callbacks in one type.
 */
package cz.welrario.pos.customerDisplay.player;

import android.view.SurfaceHolder;
import android.view.View;

public interface IMDisplay extends
        IMPlayListener {
    View getDisplayView();

    SurfaceHolder getHolder();
}
