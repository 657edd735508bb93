package com.telraren.core;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that swallows repeated clicks (e.g. a double tap on a dialog's
 * positive button): onOneClick runs only for the first click within a second.
 */
public abstract class OnOneOffClickListener implements View.OnClickListener
{
    private static final long MIN_CLICK_INTERVAL = 1000;

    private long lastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onOneClick(View v);

    @Override
    public void onClick(View v)
    {
        long now = SystemClock.elapsedRealtime();

        if (now - lastClickTime < MIN_CLICK_INTERVAL)
            return;

        lastClickTime = now;
        onOneClick(v);
    }
}
