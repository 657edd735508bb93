/*
 * Wraps a RangeTimePickerDialog in a DialogFragment. The fragment keeps an initial hour and minute
 * plus min/max bounds and copies them into the dialog only in onCreateDialog, so setMin and
 * setInterval must be called before the dialog is shown. It forwards the first chosen time to an
 * optional listener.
 */
package com.telraren.apprentice.util;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.telraren.core.RangeTimePickerDialog;

import java.util.Calendar;

/**
 * provides the time selection-dialog, limited to
 * a configurable range of times
 */
public class TimePickerFragment extends DialogFragment
                                implements TimePickerDialog.OnTimeSetListener {
   
   /**
    * The instance initializer sets the defaults to a minimum of -1:-1 and a maximum of 23:59.
    */
   private int minHour, minMinute, maxHour, maxMinute;
   
   private boolean timeSet;
   
   private int hour;
   
   private int minute;
   
   {
      minHour   = -1;
      minMinute = -1;
      maxHour   = 23;
      maxMinute = 59;
      timeSet   = false;
   }
   
   private TimePickerDialog.OnTimeSetListener  timeSetListener;
   
   /**
    * Starts at the current local hour and minute; Create then overwrites both.
    */
   public TimePickerFragment() {
      final Calendar calendar = Calendar.getInstance();
      hour   = calendar.get(Calendar.HOUR_OF_DAY);
      minute = calendar.get(Calendar.MINUTE);
   }
   
   public static TimePickerFragment Create(int hod, int moh) {
      TimePickerFragment p = new TimePickerFragment();
      p.hour   = hod;
      p.minute = moh;
      return p;
   }
   
   public void setMin(int hr, int min) {
      this.minHour = hr;
      this.minMinute = min;
   }
   
   /**
    * The values reach the dialog unchanged, with no range or order check.
    */
   public void setInterval(int minHr, int minMin, int maxHr, int maxMin) {
      this.minHour = minHr;
      this.minMinute = minMin;
      this.maxHour = maxHr;
      this.maxMinute = maxMin;
   }

   // just like the onCreate implementation for the fragment
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      RangeTimePickerDialog dlg = 
            new RangeTimePickerDialog(getActivity(), this,  hour, minute,
                                      DateFormat.is24HourFormat(getActivity()));
      dlg.setMin(this.minHour, this.minMinute);
      dlg.setMax(this.maxHour, this.maxMinute);
      return dlg;
   }

   /**
    * notify the time-set to the listener, <br/> 
    * currently manages only single notification 
    */
   @Override
   public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      // Only the first call gets through, because timeSet is never reset; it is set even when no
      // listener is attached.
      if(timeSet)
         return;
      timeSet = true;
      if(timeSetListener != null)
         timeSetListener.onTimeSet(view, hourOfDay, minute);
   }
   
   public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
      this.timeSetListener = listener;
   }
}
