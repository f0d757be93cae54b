// Stand-in for com.borax12.materialdaterangepicker.time.RadialPickerLayout (library
// com.borax12.materialdaterangepicker), which no registry serves, written from this project's
// callers: salesFragment only names it as the first parameter of TimePickerDialog.OnTimeSetListener,
// which this stand-in's TimePickerDialog passes as null.
package com.borax12.materialdaterangepicker.time;

/**
 * An empty class here; the library's RadialPickerLayout is the clock-face view.
 */
public class RadialPickerLayout {
}
