// Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart), which no registry
// serves, written from this project's callers: model.MyYAxisValueFormatter only names it as the
// axis parameter of YAxisValueFormatter.getFormattedValue.
package com.github.mikephil.charting.components;

public class YAxis {
}
