/*
 * Stand-in for the spinnerdatepicker library (not served by a registry): day, month and year
 * spinners. The month is zero-based, as in Calendar.
 */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.GregorianCalendar;

public class DatePicker extends LinearLayout {

    private final NumberPicker day, month, year;

    DatePicker(Context context, int year, int monthOfYear, int dayOfMonth, boolean showDaySpinner) {
        super(context);
        this.day = spinner(1, 31, dayOfMonth);
        this.month = spinner(0, 11, monthOfYear);
        this.year = spinner(1900, 2100, year);
        month.setDisplayedValues(new DateFormatSymbols().getShortMonths());
        day.setVisibility(showDaySpinner ? VISIBLE : GONE);
        // Unlike the library's picker, this stub tells no listener of date changes; its one
        // listener only keeps the day spinner's upper bound at the chosen month's length.
        NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                day.setMaxValue(new GregorianCalendar(getYear(), getMonth(), 1).getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
            }
        };
        month.setOnValueChangedListener(monthLength);
        this.year.setOnValueChangedListener(monthLength);
        monthLength.onValueChange(month, monthOfYear, monthOfYear);
    }

    private NumberPicker spinner(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        addView(picker);
        return picker;
    }

    public int getYear() {
        return year.getValue();
    }

    public int getMonth() {
        return month.getValue();
    }

    public int getDayOfMonth() {
        return day.getValue();
    }
}
