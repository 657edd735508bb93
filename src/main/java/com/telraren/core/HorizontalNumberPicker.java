/*
 * Edits a whole number in a text field between minus and plus buttons, keeping every value it
 * reads or writes inside [minValue, maxValue]. The buttons and the limit setters all end in
 * setNumber, which clamps the value and writes the text. Any text change then fires the
 * TextWatcher, which passes getNumber's clamped value to the optional NumberWatcher. While the
 * user types, the text itself can lie outside the limits, so getNumber clamps again on every read.
 */
package com.telraren.core;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telraren.apprentice.R;

/**
 * "- [n] +" number field limited to a minimum and a maximum value.
 */
public class HorizontalNumberPicker extends LinearLayout
{
    /**
     * Told of text changes from typing, the buttons or the setters, with the value as getNumber
     * returns it.
     */
    public interface NumberWatcher
    {
        void onChange(HorizontalNumberPicker picker, int number);
    }

    private final TextView numberText;

    private int minValue = 0;

    private int maxValue = Integer.MAX_VALUE;

    private NumberWatcher numberWatcher;

    public HorizontalNumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.horizontal_number_picker, this, true);

        numberText = (TextView) findViewById(R.id.et_number);
        // several pickers share the id: don't let a restored state copy one value into all
        numberText.setSaveEnabled(false);
        numberText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Runs for each edit, including partial typing; text that does not parse is
                // reported as minValue.
                if (numberWatcher != null)
                    numberWatcher.onChange(HorizontalNumberPicker.this, getNumber());
            }
        });

        findViewById(R.id.btn_minus).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With min 0 and the text at 0, getNumber()-1 is -1 and setNumber writes 0 again,
                // so the buttons stop at the limits.
                setNumber(getNumber() - 1);
            }
        });

        findViewById(R.id.btn_plus).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setNumber(getNumber() + 1);
            }
        });

        // Starts at the minimum, 0 by default; no watcher is set yet, so nothing is reported.
        setNumber(minValue);
    }

    /**
     * @return the number shown, kept within the limits (the minimum when the text is no number)
     */
    public int getNumber()
    {
        try
        {
            int number = Integer.parseInt(numberText.getText().toString().trim());
            // Example: limits 1..10, text "25" gives 10 and text "-3" gives 1.
            return Math.max(minValue, Math.min(maxValue, number));
        }
        catch (NumberFormatException e)
        {
            // Empty text, or a number beyond int range such as "99999999999", throws in parseInt,
            // so both read as the minimum.
            return minValue;
        }
    }

    public void setNumber(int number)
    {
        numberText.setText(Integer.toString(Math.max(minValue, Math.min(maxValue, number))));
    }

    public void setMinValue(int minValue)
    {
        this.minValue = minValue;
        // Re-clamps the shown value against the new limit, e.g. raising min to 5 turns a shown 2
        // into 5.
        setNumber(getNumber());
    }

    public void setMaxValue(int maxValue)
    {
        this.maxValue = maxValue;
        setNumber(getNumber());
    }

    public void setNumberWatcher(NumberWatcher watcher)
    {
        numberWatcher = watcher;
    }
}
