// Stand-in for com.github.mikephil.charting.formatter.YAxisValueFormatter (MPAndroidChart), which no
// registry serves, written from this project's callers (model.MyYAxisValueFormatter).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter {

    /**
     * The label shown for value on the given axis.
     */
    String getFormattedValue(float value, YAxis yAxis);
}
