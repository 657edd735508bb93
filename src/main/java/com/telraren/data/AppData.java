/*
 * Stores small key-value settings in the private SharedPreferences file "Apprentice", opened
 * through the current activity from ActivityBroker on every call. Each write is committed
 * synchronously before returning. It also saves and restores one pending invoice as three keys:
 * sortie code, customer name and e-bill flag.
 */
package com.telraren.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.telraren.core.ActivityBroker;
import com.telraren.remote.stubs.Sortie;

public class AppData
{
    // Common settings
    static final String AppName = "Apprentice";
    
    static SharedPreferences sp = null;

    public static void put(final String key, final String value)
    {
    	// The preferences come from whichever activity is current, so this needs an activity to be
    	// registered with ActivityBroker.
    	final SharedPreferences mySPrefs = ActivityBroker.getInstance().current().
    			getSharedPreferences(AppName, Context.MODE_PRIVATE);
    	final SharedPreferences.Editor editor = mySPrefs.edit();
		editor.putString(key, value);
		editor.commit();
    }

    public static void put(final String key, final boolean value)
    {
    	final SharedPreferences mySPrefs = ActivityBroker.getInstance().current().
    			getSharedPreferences(AppName, Context.MODE_PRIVATE);
    	final SharedPreferences.Editor editor = mySPrefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
    }

    public static void clear(final String key)
    {
    	final SharedPreferences mySPrefs = ActivityBroker.getInstance().current().
    			getSharedPreferences(AppName, Context.MODE_PRIVATE);
    	final SharedPreferences.Editor editor = mySPrefs.edit();
		editor.remove(key);
		editor.commit();
    }

    public static String getString(final String key)
    {
        final SharedPreferences mySPrefs = ActivityBroker.getInstance().current().
                getSharedPreferences(AppName, Context.MODE_PRIVATE);
        // Returns null when the key has never been set or has been cleared.
        return mySPrefs.getString(key, null);
    }

    public static boolean getBoolean(final String key)
    {
        final SharedPreferences mySPrefs = ActivityBroker.getInstance().current().
                getSharedPreferences(AppName, Context.MODE_PRIVATE);
        // Missing keys read as false.
        return mySPrefs.getBoolean(key, false);
    }

    static String Invoice_Sortie = "Invoice_Sortie";
    static String Invoice_eBill = "Invoice_eBill";
    static String Invoice_Customer = "Invoice_Customer";
    
    /**
     * The sortie code decides whether a pending invoice exists. When it is absent, null is
     * returned even if the customer or e-bill keys still hold values; when present, a missing
     * customer stays null and e-bill defaults to false.
     */
    public static PendingInvoice getPendingInvoice()
    {
        final String sortieCode = getString(Invoice_Sortie);
        if (sortieCode == null)
            return null;
        final PendingInvoice pi = new PendingInvoice();
        pi.SortieCode = sortieCode;
        pi.Customer = getString(Invoice_Customer);
        pi.eBill = getBoolean(Invoice_eBill);
        return pi;
    }
    
    public static void clearPendingInvoice()
    {
        clear(Invoice_Sortie);
        clear(Invoice_eBill);
        clear(Invoice_Customer);
    }
    
    /**
     * Requires the sortie and its Customer to be non-null. Three separate commits are made, so the
     * three values are written one after another, not together.
     */
    public static void setInvoicableSortie(final Sortie sortie)
    {
        put(Invoice_Sortie, sortie.Code);
        put(Invoice_Customer, sortie.Customer.FullName);
        put(Invoice_eBill, sortie.Customer.eBillObligant);
    }
}
