/*
 * A grid layout that recomputes its column count from the measured inner width just before each
 * layout pass, using a pixel width converted once in the constructor.
 */
package cz.welrario.pos.adapter;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid whose span count is as many columns of columnWidth dp as fit into the RecyclerView's
 * width, at least one. It is worked out again whenever the width changes.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {
    protected int columnWidthPx;
    protected int lastWidth = -1;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        // one span until the width is known
        super(context, 1);
        // This converts dp to pixels, rounded to the nearest pixel: 100 dp at density 2.625 gives
        // 262.5 + 0.5, which is 263 px.
        this.columnWidthPx = (int) (columnWidth * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // This skips the zero width before the first measure and repeated passes at the same
        // width.
        if (width > 0 && columnWidthPx > 0 && width != lastWidth) {
            lastWidth = width;
            // An inner width of 800 px over 263 px gives 3 spans, and anything narrower than one
            // column still gives 1.
            setSpanCount(Math.max(1, width / columnWidthPx));
        }
        super.onLayoutChildren(recycler, state);
    }
}
