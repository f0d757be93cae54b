// Stand-in for com.borax12.materialdaterangepicker.date.DatePickerDialog (library
// com.borax12.materialdaterangepicker), which no registry serves, written from this project's
// callers (salesFragment). A dialog fragment that lets the user pick a date range: the platform's
// date picker asks for the start ("Od"), then for the end ("Do"), and the listener gets both.
package com.borax12.materialdaterangepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                       int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener listener;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;

    /**
     * Both pickers open on the given date; months count from 0 as in Calendar.
     */
    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        android.app.DatePickerDialog start = new android.app.DatePickerDialog(context, new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                // The library shows start and end as two tabs of one dialog; here the end is a
                // second platform dialog, opened only after the start is set and shown outside
                // this fragment.
                android.app.DatePickerDialog end = new android.app.DatePickerDialog(context, new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year2, int month2, int day2) {
                        listener.onDateSet(DatePickerDialog.this, year, month, day, year2, month2, day2);
                    }
                }, year, month, day);
                end.setTitle("Do");
                end.show();
            }
        }, year, monthOfYear, dayOfMonth);
        start.setTitle("Od");
        return start;
    }
}
