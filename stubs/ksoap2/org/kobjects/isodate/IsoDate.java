// Small stand-in for kobjects (shipped with ksoap2-android), written for this app because no registry serves that library.
package org.kobjects.isodate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// ISO 8601 text without a zone, read and written as device-local time
public class IsoDate
{
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;

    private static SimpleDateFormat format(int type)
    {
        String pattern = type == DATE ? "yyyy-MM-dd" : type == TIME ? "HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        return format;
    }

    // Throws IllegalArgumentException when the text does not match the type
    public static Date stringToDate(String text, int type)
    {
        try
        {
            return format(type).parse(text);
        }
        catch (ParseException ex)
        {
            throw new IllegalArgumentException("Not an ISO date: " + text);
        }
    }

    public static String dateToString(Date date, int type)
    {
        return format(type).format(date);
    }
}
