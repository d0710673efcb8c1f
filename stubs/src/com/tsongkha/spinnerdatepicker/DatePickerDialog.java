// Replacement for com.tsongkha DatePickerDialog: an alert dialog around the spinner DatePicker; OK reports the picked date.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.DateFormat;
import java.util.Calendar;

public class DatePickerDialog extends AlertDialog {

    /** monthOfYear is 0-based, as in Calendar. */
    public interface OnDateSetListener {

        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final DatePicker datePicker;

    DatePickerDialog(Context context, int theme, OnDateSetListener callback, Calendar date, Calendar minDate,
                     Calendar maxDate, boolean showTitle, boolean showDaySpinner) {
        super(context, theme);
        datePicker = new DatePicker(getContext(), date, minDate, maxDate, showDaySpinner);
        setView(datePicker);
        if (showTitle) {
            showDateAsTitle();
            datePicker.setOnDateChanged(this::showDateAsTitle);
        }
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface dialog, int which) -> {
            if (callback != null) {
                Calendar picked = datePicker.getDate();
                callback.onDateSet(datePicker, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH),
                        picked.get(Calendar.DAY_OF_MONTH));
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    private void showDateAsTitle() {
        setTitle(DateFormat.getDateInstance(DateFormat.MEDIUM).format(datePicker.getDate().getTime()));
    }
}
