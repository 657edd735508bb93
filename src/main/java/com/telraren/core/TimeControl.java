package com.telraren.core;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.telraren.apprentice.util.TimePickerFragment;

import java.util.Calendar;

/**
 * Time field: a DateControl that shows the time of day of its value and opens a range-limited
 * time picker when tapped. The date part of the value is kept as given.
 */
public class TimeControl extends DateControl
{
    private int minHour = -1, minMinute = -1, maxHour = 23, maxMinute = 59;

    private TimePickerDialog.OnTimeSetListener timeSetListener;

    public TimeControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * limits the times the picker accepts; the minimum may lie after the maximum (range over midnight)
     */
    public void setInterval(int minHour, int minMinute, int maxHour, int maxMinute)
    {
        this.minHour = minHour;
        this.minMinute = minMinute;
        this.maxHour = maxHour;
        this.maxMinute = maxMinute;
    }

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener)
    {
        timeSetListener = listener;
    }

    @Override
    public void onClick(View view)
    {
        TimePickerFragment picker = TimePickerFragment.Create(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        picker.setInterval(minHour, minMinute, maxHour, maxMinute);
        picker.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
            {
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                time.set(Calendar.MINUTE, minute);
                showTime();

                if (timeSetListener != null)
                    timeSetListener.onTimeSet(timePicker, hourOfDay, minute);
            }
        });
        picker.show(((FragmentActivity) ActivityBroker.getInstance().current()).getSupportFragmentManager(), "TimeControl");
    }

    @Override
    void showTime()
    {
        setText(Utility.toTimeString(time.getTime()));
    }
}
