/*
 * Swipe-to-reveal and tap handling for RecyclerView rows, with two sets of state: touched* for the
 * current gesture and open* for the one row left open. onInterceptTouchEvent feeds every event to
 * the gesture detector, records the row on ACTION_DOWN and claims the gesture once a horizontal
 * drag passes the slop. RecyclerView then sends the rest of the gesture to onTouchEvent, which
 * moves the foreground and decides on release whether the row stays open. A tap goes through
 * onSingleTapUp to onTap, which relies on the row recorded at ACTION_DOWN. The activity must pass
 * its touch events to getTouchCoordinates so that touches elsewhere close the open row.
 */
package cz.welrario.pos.adapter;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;

import cz.welrario.pos.utils.Utils;

/**
 * Touch helper for the rows of a RecyclerView. A tap reports the row to the OnRowClickListener.
 * A horizontal drag to the left slides the row's foreground view (fgId) aside, as far as the
 * content of the background view (bgId) under it reaches from the row's right end, and reveals
 * that content; a tap on one of the swipe option views then reports that option. Only one
 * row is open at a time. Rows set as unclickable or unswipeable (e.g. a footer) are left alone.
 * Taps are only watched, never consumed, so the row's own click listeners still fire.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener, OnActivityTouchListener {

    public interface OnRowClickListener {
        void onRowClicked(int position);

        void onIndependentViewClicked(int independentViewID, int position);
    }

    public interface OnSwipeOptionsClickListener {
        void onSwipeOptionClicked(int viewID, int position);
    }

    /**
     * It is used only to spot single taps.
     */
    protected GestureDetector gestureDetector;
    protected int touchSlop;
    /**
     * This is the platform's short animation duration in milliseconds, used for every slide.
     */
    protected long animationTime;

    protected OnRowClickListener rowClickListener;
    protected OnSwipeOptionsClickListener swipeOptionsClickListener;
    protected int fgId;
    protected int bgId;
    /**
     * Every row starts clickable and swipeable with no option views, and each setter keeps the
     * array it is given.
     */
    protected int[] optionViews = new int[0];
    protected int[] unClickableRows = new int[0];
    protected int[] unSwipeableRows = new int[0];

    // the row under the current gesture
    protected int touchedPosition = RecyclerView.NO_POSITION;
    protected View touchedRow;
    protected View touchedFg;
    protected View touchedBg;
    /**
     * When a swipe starts, downX is reset to that point so the row does not jump by the slop
     * distance.
     */
    protected float downX;
    protected float downY;
    /**
     * It is true from the move that passes the slop until up or cancel, and while it is set
     * onInterceptTouchEvent keeps returning true.
     */
    protected boolean swiping;

    // the row whose background is shown
    protected int openPosition = RecyclerView.NO_POSITION;
    protected View openFg;
    protected View openRow;

    /**
     * The caller adds the listener to recyclerView with addOnItemTouchListener.
     */
    public RecyclerTouchListener(Activity activity, RecyclerView recyclerView) {
        // This is how many pixels a finger must move before a drag counts as a swipe.
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        this.animationTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e);
                // Returning false leaves the tap unconsumed.
                return false;
            }
        });
    }

    public RecyclerTouchListener setClickable(OnRowClickListener listener) {
        this.rowClickListener = listener;
        return this;
    }

    public RecyclerTouchListener setSwipeable(int fgId, int bgId, OnSwipeOptionsClickListener listener) {
        this.fgId = fgId;
        this.bgId = bgId;
        this.swipeOptionsClickListener = listener;
        return this;
    }

    /**
     * Views inside the background whose taps go to the OnSwipeOptionsClickListener.
     */
    public RecyclerTouchListener setSwipeOptionViews(int... viewIds) {
        this.optionViews = viewIds;
        return this;
    }

    /**
     * Replaces the set of rows that report no click.
     */
    public RecyclerTouchListener setUnClickableRows(int... rows) {
        this.unClickableRows = rows;
        return this;
    }

    /**
     * Replaces the set of rows that can not be swiped open.
     */
    public RecyclerTouchListener setUnSwipeableRows(int... rows) {
        this.unSwipeableRows = rows;
        return this;
    }

    /**
     * Slides an open row back over its background, then runs onClosed (may be null).
     */
    public void closeVisibleBG(final Runnable onClosed) {
        // With nothing open, onClosed runs at once so callers can chain work either way.
        if (openFg == null) {
            if (onClosed != null) onClosed.run();
            return;
        }
        animateTo(openFg, 0, onClosed);
        // The open state is cleared right away, not at the end of the animation, so a touch during
        // the slide sees no open row.
        openFg = null;
        openRow = null;
        openPosition = RecyclerView.NO_POSITION;
    }

    /**
     * Called by the activity with its touch events: a touch outside the open row closes it.
     */
    @Override
    public void getTouchCoordinates(MotionEvent ev) {
        // Raw screen coordinates are used because isInside compares against getLocationOnScreen.
        if (openRow != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && !isInside(openRow, ev.getRawX(), ev.getRawY())) {
            closeVisibleBG(null);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector sees every event, including those before or without interception, so taps
        // are still detected.
        gestureDetector.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                downX = e.getX();
                downY = e.getY();
                touchedFg = null;
                touchedBg = null;
                touchedRow = rv.findChildViewUnder(e.getX(), e.getY());
                // getChildAdapterPosition gives NO_POSITION for a view that is not bound, and
                // onTap ignores that case.
                touchedPosition = touchedRow == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(touchedRow);
                // The views are looked up only when swiping is set up and the row is allowed; if
                // they stay null, ACTION_MOVE never starts a swipe.
                if (touchedRow != null && swipeOptionsClickListener != null && !Utils.contains(unSwipeableRows, touchedPosition)) {
                    touchedFg = touchedRow.findViewById(fgId);
                    touchedBg = touchedRow.findViewById(bgId);
                }
                // touching another row closes the open one
                if (openRow != null && openRow != touchedRow) {
                    closeVisibleBG(null);
                }
                // Returning false on down lets the row's child views get the touch.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - downX;
                // The drag must pass the slop and be more horizontal than vertical, so vertical
                // scrolling still works: with dx -30, dy 10 and slop 16, a swipe starts.
                if (!swiping && touchedFg != null && touchedBg != null
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
                    swiping = true;
                    downX = e.getX();
                    // This keeps parent views from taking over the gesture.
                    rv.requestDisallowInterceptTouchEvent(true);
                }
                // Returning true makes RecyclerView send the rest of the gesture to onTouchEvent.
                return swiping;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!swiping) {
            return;
        }
        // The reveal width is measured from the current layout on every event.
        int bgWidth = revealWidth(touchedBg);
        // A drag on the row that is already open starts from -bgWidth, so dragging right closes
        // it.
        float start = touchedFg == openFg ? -bgWidth : 0;
        // The offset is clamped to [-bgWidth, 0]: with bgWidth 200, a closed row dragged -250 sits
        // at -200, dragged +40 stays at 0, and an open row dragged +50 sits at -150.
        float x = Math.max(-bgWidth, Math.min(0, start + e.getX() - downX));
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchedFg.setTranslationX(x);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                // The row opens only when released past half the width, so with bgWidth 200, x
                // -120 opens it; a cancel always slides it back.
                if (e.getActionMasked() == MotionEvent.ACTION_UP && x < -bgWidth / 2f) {
                    animateTo(touchedFg, -bgWidth, null);
                    openFg = touchedFg;
                    openRow = touchedRow;
                    openPosition = touchedPosition;
                } else {
                    animateTo(touchedFg, 0, null);
                    // The open state is cleared only if the row being dragged was the open one.
                    if (touchedFg == openFg) {
                        openFg = null;
                        openRow = null;
                        openPosition = RecyclerView.NO_POSITION;
                    }
                }
                break;
        }
    }

    /**
     * Left empty, since a child's disallow request changes nothing here.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    protected void onTap(MotionEvent e) {
        if (touchedPosition == RecyclerView.NO_POSITION) {
            return;
        }
        // While a row is open, every tap closes it. A tap on another row never reaches this point,
        // because its ACTION_DOWN has already closed the open row.
        if (openRow != null) {
            if (touchedPosition == openPosition) {
                for (int id : optionViews) {
                    View option = openRow.findViewById(id);
                    if (option != null && isInside(option, e.getRawX(), e.getRawY())) {
                        // The position is copied because closeVisibleBG resets openPosition.
                        int position = openPosition;
                        closeVisibleBG(null);
                        // The listener is non-null here, since a row can only open after touchedFg
                        // was found, which requires it.
                        swipeOptionsClickListener.onSwipeOptionClicked(id, position);
                        return;
                    }
                }
            }
            closeVisibleBG(null);
            return;
        }
        if (rowClickListener != null && !Utils.contains(unClickableRows, touchedPosition)) {
            rowClickListener.onRowClicked(touchedPosition);
        }
    }

    protected void animateTo(View fg, float x, Runnable endAction) {
        // ViewPropertyAnimator starts by itself, and the end action runs when the slide finishes.
        ViewPropertyAnimator animator = fg.animate().translationX(x).setDuration(animationTime);
        if (endAction != null) animator.withEndAction(endAction);
    }

    /**
     * From the left edge of the background's leftmost child to its right end.
     */
    protected static int revealWidth(View bg) {
        // A background that is not a ViewGroup reveals its whole width.
        if (!(bg instanceof ViewGroup)) {
            return bg.getWidth();
        }
        // Starting at the full width makes the result 0 when no child is visible; a background 400
        // wide with children at left 240 and 320 reveals 160.
        int left = bg.getWidth();
        for (int i = 0; i < ((ViewGroup) bg).getChildCount(); i++) {
            View child = ((ViewGroup) bg).getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                left = Math.min(left, child.getLeft());
            }
        }
        return bg.getWidth() - left;
    }

    protected static boolean isInside(View view, float rawX, float rawY) {
        // The bounds are in screen pixels to match the raw event coordinates, and the comparison
        // truncates them to int.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect.contains((int) rawX, (int) rawY);
    }
}
