/*
 * Process-wide singleton over the private SharedPreferences file "Prefs", storing string values
 * under the names of the Keys constants.
 */
package com.telraren.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent key/value store of the session (token, device id, user).
 */
public class Prefs
{
    public enum Keys
    {
        Token, DeviceId, Technician, UserName
    }

    private static Prefs singleInstance;

    private final SharedPreferences preferences;

    private Prefs(Context context)
    {
        preferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    public static synchronized Prefs get()
    {
        // Needs a current activity on the first call; only its application context is kept.
        if (singleInstance == null)
            singleInstance = new Prefs(ActivityBroker.getInstance().current().getApplicationContext());

        return singleInstance;
    }

    public void set(Keys key, String value)
    {
        // apply() writes to disk in the background, while get sees the new value at once.
        preferences.edit().putString(key.name(), value).apply();
    }

    public String get(Keys key)
    {
        // Null when the key was never set.
        return preferences.getString(key.name(), null);
    }
}
