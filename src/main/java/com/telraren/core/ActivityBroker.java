package com.telraren.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Keeps track of the living activities, the most recently resumed one being current.
 * The activity bases register themselves; worker threads reach the screen through it.
 */
public class ActivityBroker
{
    private static final ActivityBroker singleInstance = new ActivityBroker();

    private final ArrayList<Activity> activities = new ArrayList<Activity>();

    private ActivityBroker()
    {
    }

    public static ActivityBroker getInstance()
    {
        return singleInstance;
    }

    /**
     * registers the activity (onCreate) or brings it to the top (onResume)
     */
    public synchronized void activate(Activity activity)
    {
        activities.remove(activity);
        activities.add(activity);
    }

    /**
     * drops the activity, so that the previous one becomes current again
     */
    public synchronized void destroyed(Activity activity)
    {
        activities.remove(activity);
    }

    public synchronized Activity current()
    {
        return activities.get(activities.size() - 1);
    }

    public static void runOnUiThread(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
