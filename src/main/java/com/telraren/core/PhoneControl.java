/*
 * Underlined TextView that is its own click listener and, on a tap, hands its current text to the
 * dialer as a tel: number.
 */
package com.telraren.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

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
        // ACTION_DIAL only fills in the dialer, so no call is placed; Uri.fromParts escapes
        // characters such as '#'.
        getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getText().toString(), null)));
    }
}
