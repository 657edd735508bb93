/*
 * Button that holds a date in a Calendar and shows it through Utility.toDateString. Tapping it
 * opens a DatePickerDialog on the held date, limited by minDate when one is set. A picked date
 * replaces the year, month and day but keeps the time of day, refreshes the text, and is then
 * passed on to the optional listener.
 */
package com.telraren.core;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date field: shows its date and opens a date picker when tapped.
 */
public class DateControl extends Button implements View.OnClickListener
{
    /**
     * Starts as the moment of construction, so the control shows today until a date is set.
     */
    Calendar time = Calendar.getInstance();

    private Calendar minDate;

    private DatePickerDialog.OnDateSetListener dateSetListener;

    public DateControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnClickListener(this);
        showTime();
    }

    /**
     * @return a copy of the value (a date with the time of day it was given)
     */
    public Calendar getTime()
    {
        return (Calendar) time.clone();
    }

    public void setTime(Calendar calendar)
    {
        time = (Calendar) calendar.clone();
        showTime();
    }

    public void setTime(Date date)
    {
        // A null date is ignored, and the current value stays.
        if (date == null)
            return;

        time.setTime(date);
        showTime();
    }

    public void setMinDate(Calendar calendar)
    {
        // Kept by reference and read only when the picker opens, so later changes to the same
        // Calendar apply to the next tap.
        minDate = calendar;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener)
    {
        dateSetListener = listener;
    }

    @Override
    public void onClick(View view)
    {
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth)
            {
                // month is zero-based in both DatePicker and Calendar, so it passes through
                // unchanged; hour and minute keep their old values.
                time.set(year, month, dayOfMonth);
                showTime();

                if (dateSetListener != null)
                    dateSetListener.onDateSet(picker, year, month, dayOfMonth);
            }
        }, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));

        if (minDate != null)
            dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());

        dialog.show();
    }

    void showTime()
    {
        setText(Utility.toDateString(time.getTime()));
    }
}
