/*
 * Wraps the system LocationManager as a process-wide singleton, built from the application context
 * of the current activity. getLastKnownLocation polls every enabled provider and keeps the newest
 * cached fix. addSubscriber registers one shared LocationListener with each enabled provider, and
 * that listener passes every update to all subscribers in the order they were added. No member
 * removes a subscriber or stops the updates.
 */
package com.telraren.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Device location: the last known fix (sent along with every SOAP call) and
 * location updates for the subscribers.
 */
public class LocationProvider
{
    public interface LocationSubscriber
    {
        void onChange(Location location);
    }

    /**
     * Passed as the minimum time and distance to requestLocationUpdates: updates come at most
     * about every 30 s and after 10 m of movement.
     */
    private static final long MIN_UPDATE_TIME = 30000;      // ms

    private static final float MIN_UPDATE_DISTANCE = 10;    // m

    private static LocationProvider singleInstance;

    private final LocationManager locationManager;

    private final List<LocationSubscriber> subscribers = new ArrayList<LocationSubscriber>();

    private final LocationListener listener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            for (LocationSubscriber subscriber : subscribers)
                subscriber.onChange(location);
        }

        // abstract before API 29
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    };

    private LocationProvider(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationProvider instance()
    {
        // The first call needs a current activity from ActivityBroker; only its application
        // context is kept, so the singleton holds no activity.
        if (singleInstance == null)
            singleInstance = new LocationProvider(ActivityBroker.getInstance().current().getApplicationContext());

        return singleInstance;
    }

    /**
     * @return the latest fix, null when there is none (or no location permission)
     */
    public Location getLastKnownLocation()
    {
        Location best = null;

        try
        {
            // getProviders(true) lists only enabled providers, and each may have its own cached
            // fix.
            for (String provider : locationManager.getProviders(true))
            {
                Location location = locationManager.getLastKnownLocation(provider);

                // The newest by timestamp wins regardless of accuracy, e.g. a network fix at t=120
                // s beats a GPS fix at t=90 s.
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        }
        catch (SecurityException e)
        {
            // Without permission, whatever fix was found before the exception is returned,
            // possibly null.
            Log.w("LocationProvider", "no location permission", e);
        }

        return best;
    }

    public boolean canTrackLocation()
    {
        // True when GPS or network location is switched on; other providers are not considered.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * adds the subscriber and starts the location updates (call on the UI thread, with the location permission)
     */
    public void addSubscriber(LocationSubscriber subscriber)
    {
        subscribers.add(subscriber);

        // Runs on every addSubscriber call, registering the one shared listener with each provider
        // enabled at that moment; a provider enabled later gets no request.
        for (String provider : locationManager.getProviders(true))
            locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, listener);
    }
}
