// Replacement for com.tsongkha DatePicker: day, month and year spinners kept within a minimum and maximum date.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

public class DatePicker extends LinearLayout {

    private static final String[] MONTHS = Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12);

    private final NumberPicker dayPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;
    private final Calendar minDate;
    private final Calendar maxDate;
    private Calendar current;
    private Runnable onDateChanged;

    DatePicker(Context context, Calendar date, Calendar minDate, Calendar maxDate, boolean showDaySpinner) {
        super(context);
        setOrientation(HORIZONTAL);
        this.minDate = minDate;
        this.maxDate = maxDate;
        dayPicker = addPicker(context);
        monthPicker = addPicker(context);
        yearPicker = addPicker(context);
        dayPicker.setVisibility(showDaySpinner ? VISIBLE : GONE);
        show(date);
    }

    private NumberPicker addPicker(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener((p, oldValue, newValue) -> onPickerChanged());
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    /** A day past the end of the newly picked month becomes that month's last day. */
    private void onPickerChanged() {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(yearPicker.getValue(), monthPicker.getValue(), 1);
        date.set(Calendar.DAY_OF_MONTH, Math.min(dayPicker.getValue(), date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        show(date);
        if (onDateChanged != null) {
            onDateChanged.run();
        }
    }

    /** Shows the date, moved into the allowed range, and limits each spinner to what stays in it. */
    private void show(Calendar date) {
        current = date.before(minDate) ? (Calendar) minDate.clone()
                : date.after(maxDate) ? (Calendar) maxDate.clone() : date;
        int year = current.get(Calendar.YEAR);
        int month = current.get(Calendar.MONTH);
        boolean minYear = year == minDate.get(Calendar.YEAR);
        boolean maxYear = year == maxDate.get(Calendar.YEAR);

        yearPicker.setMinValue(minDate.get(Calendar.YEAR));
        yearPicker.setMaxValue(maxDate.get(Calendar.YEAR));

        monthPicker.setDisplayedValues(null);
        monthPicker.setMinValue(minYear ? minDate.get(Calendar.MONTH) : Calendar.JANUARY);
        monthPicker.setMaxValue(maxYear ? maxDate.get(Calendar.MONTH) : Calendar.DECEMBER);
        monthPicker.setDisplayedValues(Arrays.copyOfRange(MONTHS, monthPicker.getMinValue(), monthPicker.getMaxValue() + 1));

        dayPicker.setMinValue(minYear && month == minDate.get(Calendar.MONTH) ? minDate.get(Calendar.DAY_OF_MONTH) : 1);
        dayPicker.setMaxValue(maxYear && month == maxDate.get(Calendar.MONTH) ? maxDate.get(Calendar.DAY_OF_MONTH)
                : current.getActualMaximum(Calendar.DAY_OF_MONTH));

        yearPicker.setValue(year);
        monthPicker.setValue(month);
        dayPicker.setValue(current.get(Calendar.DAY_OF_MONTH));
    }

    void setOnDateChanged(Runnable onDateChanged) {
        this.onDateChanged = onDateChanged;
    }

    Calendar getDate() {
        return (Calendar) current.clone();
    }
}
