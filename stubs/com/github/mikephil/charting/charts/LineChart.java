// Stand-in for com.github.mikephil.charting.charts.LineChart (MPAndroidChart), which no registry
// serves, written from this project's callers: salesFragment only declares a LineChart field and
// never fills it, so this is a plain, empty view; no chart renderer is rebuilt.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LineChart extends View {

    /**
     * Only the constructor that layout inflation uses is declared; MPAndroidChart's LineChart also
     * offers LineChart(Context).
     */
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
