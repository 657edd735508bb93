/*
 * Registers each plain activity with ActivityBroker. A created or resumed activity moves to the
 * end of the broker's list, where current() finds it, and a destroyed one is dropped, so the
 * previous activity becomes current again.
 */
package com.telraren.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the plain (fragment-less) activities: registers them with the ActivityBroker.
 */
public class ActivityBase extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ActivityBroker.getInstance().activate(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        ActivityBroker.getInstance().activate(this);
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        ActivityBroker.getInstance().destroyed(this);
        super.onDestroy();
    }
}
