package cz.welrario.pos.adapter;

import android.view.MotionEvent;

/**
 * Receives touch events forwarded from an activity.
 */
public interface OnActivityTouchListener {
    /**
     * Called with the touch event whose coordinates are needed.
     *
     * @param ev the touch event
     */
    void getTouchCoordinates(MotionEvent ev);
}
