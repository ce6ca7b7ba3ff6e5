/*
 * Shows a time picker that starts at the current time and writes the chosen time into
 * spinnerButton as 12-hour "hh:mm AM/PM" text, the form TimeActivity parses back.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment  //Ventana emergente para elegir la hora
        implements TimePickerDialog.OnTimeSetListener {
    /**
     * Must be set by the caller before the user confirms a time, because onTimeSet writes into it.
     */
    public Button spinnerButton;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        String minutesString = Integer.toString(minute);
        String hourOfDayString;
        String nightDayIndicator;

        if(hourOfDay == 0){
            hourOfDayString = "" + 12;
            nightDayIndicator = "AM";
        }else if(hourOfDay == 12){
            hourOfDayString = "" + 12;
            nightDayIndicator = "PM";
        }else if(hourOfDay < 12){
            hourOfDayString = "" + hourOfDay;
            nightDayIndicator = "AM";
        }else {
            hourOfDayString = "" + (hourOfDay - 12);
            nightDayIndicator = "PM";
        }

        if(hourOfDayString.length() < 2)
            hourOfDayString = "0" + hourOfDayString;
        // Minutes 0–9 get a leading zero, e.g. 7 becomes "07".
        if(minute/10 < 1)
            minutesString = "0" + minute;
        if(minute == 0)
            minutesString = "00";

        spinnerButton.setText(hourOfDayString+":"+minutesString+" "+nightDayIndicator);





    }
}
