// Stand-in for com.borax12.materialdaterangepicker.time.TimePickerDialog (library
// com.borax12.materialdaterangepicker), which no registry serves, written from this project's
// callers (salesFragment). A dialog fragment that lets the user pick a time range: the platform's
// time picker asks for the start ("Od"), then for the end ("Do"), and the listener gets both.
package com.borax12.materialdaterangepicker.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        /**
         * view is the platform's picker here, so it comes as null.
         */
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    /**
     * Both pickers open on the given time.
     */
    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        android.app.TimePickerDialog start = new android.app.TimePickerDialog(context, new android.app.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker view, final int hour, final int minute) {
                // The library shows start and end as two tabs of one dialog; here the end is a
                // second platform dialog, opened only after the start is set and shown outside
                // this fragment.
                android.app.TimePickerDialog end = new android.app.TimePickerDialog(context, new android.app.TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(android.widget.TimePicker view, int hour2, int minute2) {
                        listener.onTimeSet(null, hour, minute, hour2, minute2);
                    }
                }, hour, minute, is24HourMode);
                end.setTitle("Do");
                end.show();
            }
        }, hourOfDay, minute, is24HourMode);
        start.setTitle("Od");
        return start;
    }
}
