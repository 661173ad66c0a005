/*
 * Builds a date picker dialog that opens on the date in timeInMillis, or on today when that value
 * is not positive, and reports the picked date to onDateSetListener.
 */
package com.bradeno.android.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * 日期選擇 Fragment
 */
public final class DatePickerFragment extends DialogFragment {

    public long timeInMillis = -1;

    public DatePickerDialog.OnDateSetListener onDateSetListener;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        if (timeInMillis > 0) {
            c.setTimeInMillis(timeInMillis);
        }

        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, which is what DatePickerDialog expects, so the value is
        // passed through unchanged.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), onDateSetListener, year, month, day);
    }
}
