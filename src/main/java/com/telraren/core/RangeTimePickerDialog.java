package com.telraren.core;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * Time picker dialog that accepts only times between a minimum and a maximum;
 * a minimum after the maximum means a range that wraps around midnight.
 */
public class RangeTimePickerDialog extends TimePickerDialog
{
    private int minHour, minMinute, maxHour, maxMinute;

    private int currentHour, currentMinute;

    public RangeTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                                 boolean is24HourView)
    {
        super(context, callBack, hourOfDay, minute, is24HourView);
        currentHour = hourOfDay;
        currentMinute = minute;
    }

    public void setMin(int hour, int minute)
    {
        minHour = hour;
        minMinute = minute;
    }

    public void setMax(int hour, int minute)
    {
        maxHour = hour;
        maxMinute = minute;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
    {
        super.onTimeChanged(view, hourOfDay, minute);

        if (isInRange(hourOfDay, minute))
        {
            currentHour = hourOfDay;
            currentMinute = minute;
        }
        else
            updateTime(currentHour, currentMinute);   // back to the last valid time
    }

    private boolean isInRange(int hour, int minute)
    {
        int time = hour * 60 + minute;
        int min = minHour * 60 + minMinute;
        int max = maxHour * 60 + maxMinute;

        if (min <= max)
            return time >= min && time <= max;

        return time >= min || time <= max;
    }
}
