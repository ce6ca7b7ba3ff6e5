package com.dornevia.jchavez17.smarttrack;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Lets the user pick a date and writes it into spinnerButton as d/M/yyyy, e.g. "5/3/2024".
 */
public class DatePickerFragment extends DialogFragment  //Ventana emergente para elegir la fecha
        implements DatePickerDialog.OnDateSetListener {
    /**
     * This must be set by whoever shows the fragment before onDateSet runs; otherwise setText
     * throws.
     */
    public Button spinnerButton;

    /**
     * The dialog always opens on today's date in the device's time zone; a date picked earlier is
     * not brought back.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Zero-based like the dialog expects, so it is passed on unchanged.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    /**
     * The text is day first with no zero padding: 25 December 2024 gives "25/12/2024".
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker's month is zero-based, as in Calendar.MONTH.
        spinnerButton.setText(day + "/" + (month + 1) + "/" + year);
    }
}
