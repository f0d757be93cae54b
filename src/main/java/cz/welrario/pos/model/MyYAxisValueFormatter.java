/*
 * Formats chart Y-axis labels with digit grouping and one decimal place, and appends the Kč
 * currency suffix.
 */
package cz.welrario.pos.model;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class MyYAxisValueFormatter implements YAxisValueFormatter {

    private DecimalFormat mFormat;

    public MyYAxisValueFormatter() {
        mFormat = new DecimalFormat("###,###,###,##0.0"); // use one decimal
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        // For example, 1234.56f gives "1,234.6 Kč". DecimalFormat takes its grouping and decimal
        // symbols from the default locale.
        return mFormat.format(value) + " Kč";
    }
}
