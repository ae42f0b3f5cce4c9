/*
 * Stand-in for the spinnerdatepicker library (not served by a registry): a dialog around the
 * spinner DatePicker that calls back with year, zero-based month and day on OK.
 */
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.DateFormat;
import java.util.GregorianCalendar;

public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final DatePicker datePicker;
    private final OnDateSetListener callback;

    DatePickerDialog(Context context, int theme, OnDateSetListener callback, boolean showTitle, boolean showDaySpinner,
                     int year, int monthOfYear, int dayOfMonth) {
        super(context, theme);
        this.callback = callback;
        datePicker = new DatePicker(getContext(), year, monthOfYear, dayOfMonth, showDaySpinner);
        setView(datePicker);
        if (showTitle) {
            // The title shows the starting date and stays fixed while the spinners turn, whereas
            // the library's dialog retitles itself on each date change.
            setTitle(DateFormat.getDateInstance().format(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime()));
        }
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (callback != null) {
            datePicker.clearFocus();
            callback.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
    }
}
