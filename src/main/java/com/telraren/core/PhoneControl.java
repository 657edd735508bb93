package com.telraren.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.telraren.apprentice.util.MessageFactory;

/**
 * Shows a phone number; tapping it opens the dialer with the number.
 */
public class PhoneControl extends TextView implements View.OnClickListener
{
    public PhoneControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // "(532) 123 45 67" -> "5321234567"
        String number = getText().toString().replaceAll("[^0-9+]", "");

        if (number.length() == 0)
            return;

        try
        {
            getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        }
        catch (ActivityNotFoundException e)
        {
            MessageFactory.showException(e);
        }
    }
}
