/*
 * Static helpers shared across the app: .NET date conversions and formatting, money parsing and
 * rounding, a single application-wide progress dialog, spinner filling, dialog showing and small
 * string and file utilities. Many helpers reach the screen through ActivityBroker's current
 * activity, so one must be registered. UI work is either run on the main thread or posted there
 * through ActivityBroker.runOnUiThread. The activity indicator field is shared state, created and
 * dismissed only inside posted runnables.
 */
package com.telraren.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.telraren.apprentice.BuildConfig;
import com.telraren.apprentice.R;
import com.telraren.apprentice.fragments.Tab5Fragment;
import com.telraren.apprentice.interfaces.DialogListener;
import com.telraren.data.ParameterManager;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.ksoap2.serialization.SoapObject;

public class Utility
{
    /** "(area) number" with an optional extension: groups area, number, rest */
    public static final Pattern PHONE_PATTERN =
            Pattern.compile("\\((\\d{3})\\) ?(\\d{3} ?\\d{2} ?\\d{2})(\\s*/?\\s*\\d{1,5})?");

    /** .NET DateTime.MinValue (0001-01-01T00:00:00Z) in Java milliseconds */
    private static final long DOTNET_MIN_MILLIS = -62135596800000L;

    /** .NET ticks (100 ns since 0001-01-01) at the Java epoch */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;

    /**
     * 86,400,000 ms, the tolerance used by IsMinDate.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * At most one indicator exists; each new one first dismisses the previous.
     */
    private static ProgressDialog activityIndicator;

    // --- dates and times

    /**
     * @return true for null and for the .NET DateTime.MinValue placeholder
     */
    public static boolean IsMinDate(Date date)
    {
        // Anything before one day after MinValue also counts, which covers a MinValue shifted by a
        // time zone offset; TICKS_AT_EPOCH / 10000 equals -DOTNET_MIN_MILLIS.
        return date == null || date.getTime() < DOTNET_MIN_MILLIS + MILLIS_PER_DAY;
    }

    /**
     * @return today at 00:00
     */
    public static Calendar today()
    {
        // Midnight in the device's default time zone.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }

    public static Calendar mergeDates(Calendar date, Calendar time)
    {
        // the date of date with the time of day (to the minute) of time
        date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        // date itself is changed and returned; seconds and milliseconds are zeroed.
        date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

    /**
     * MarshalDate sends a Date's device-local fields without a zone; the toGMT* methods
     * prepare values so that what is sent is the GMT time.
     * @return the calendar day, sent as that day at 00:00 GMT
     */
    public static Date toGMTDate(Calendar calendar)
    {
        Calendar day = Calendar.getInstance();
        // clear zeroes every field, so the set below yields 00:00:00.000 local, which MarshalDate
        // sends unchanged as 00:00.
        day.clear();
        day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return day.getTime();
    }

    public static Date toGMTDateTime(Calendar calendar)
    {
        return toGMTDateTime(calendar.getTime());
    }

    /**
     * @return a Date whose device-local fields show the GMT time of date, so that the GMT time is sent
     */
    public static Date toGMTDateTime(Date date)
    {
        if (date == null)
            return null;

        // Subtracts the zone offset at that instant: on a device at UTC+2, 14:00 local (12:00 GMT)
        // becomes a Date whose local fields read 12:00.
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }

    public static String toDateString(Date date)
    {
        return format("dd.MM.yyyy", date);
    }

    public static String toDateTimeString(Date date)
    {
        return format("dd.MM.yyyy HH:mm", date);
    }

    public static String toTimeString(Date date)
    {
        return format("HH:mm", date);
    }

    private static String format(String pattern, Date date)
    {
        // null and MinValue dates format as an empty string.
        return IsMinDate(date) ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * @return the .NET ticks of date
     */
    public static long getUTCTicks(Date date)
    {
        // One millisecond is 10,000 ticks, so the Java epoch (0 ms) gives exactly TICKS_AT_EPOCH.
        return date.getTime() * 10000 + TICKS_AT_EPOCH;
    }

    /**
     * @return the date of the .NET ticks (inverse of getUTCTicks)
     */
    public static Date getDate(long ticks)
    {
        // Integer division drops ticks finer than a millisecond.
        return new Date((ticks - TICKS_AT_EPOCH) / 10000);
    }

    // --- money and numbers

    public static char getDecimalSeparator()
    {
        return DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }

    /**
     * parses money typed with the local or the '.' decimal separator
     */
    public static double getMoneyValue(CharSequence text)
    {
        // With ',' as the local separator "12,50" becomes "12.50" and parses as 12.5; "12.50"
        // parses too, since '.' is left as it is.
        return Double.parseDouble(text.toString().trim().replace(getDecimalSeparator(), '.'));
    }

    public static String toLocalCurrencyString(double value)
    {
        return NumberFormat.getCurrencyInstance().format(value);
    }

    public static String toMoneyString(double value)
    {
        return Settings.MONEY_PATTERN.format(value);
    }

    public static double round(double value, int places)
    {
        // BigDecimal.valueOf goes through the double's shortest decimal string, so 2.675 rounds to
        // 2.68 with HALF_UP.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static void acceptMoney(EditText editText)
    {
        editText.setKeyListener(new Tab5Fragment.MoneyValueFilter());
    }

    /**
     * accepts numbers with at most the given digits before and after the '.'
     */
    public class DecimalDigitsInputFilter implements InputFilter
    {
        private final Pattern pattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero)
        {
            // With (5, 2), "12345.67" and "12." match but "123456" does not; the empty string
            // matches, so clearing the field is allowed.
            pattern = Pattern.compile("\\d{0," + digitsBeforeZero + "}(\\.\\d{0," + digitsAfterZero + "})?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Builds the text as it would be after the edit: the kept prefix, the inserted text
            // and the kept suffix.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());

            // null lets the change through; "" replaces the inserted text with nothing, rejecting
            // it.
            return pattern.matcher(result).matches() ? null : "";
        }
    }

    // --- the activity indicator (one for the application)

    public static void showActivityIndicator(Activity activity)
    {
        showActivityIndicator(activity, activity.getString(R.string.loading_text), null);
    }

    public static void showActivityIndicator(Activity activity, String message)
    {
        showActivityIndicator(activity, message, null);
    }

    /**
     * @param onCancel when given, the indicator can be cancelled and this then runs
     */
    public static void showActivityIndicator(final Activity activity, final String message, final Runnable onCancel)
    {
        ActivityBroker.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Any open indicator is closed first, so repeated calls never stack dialogs.
                dismissActivityIndicator();
                activityIndicator = new ProgressDialog(activity);
                activityIndicator.setMessage(message);
                // Without onCancel the back key cannot close the indicator.
                activityIndicator.setCancelable(onCancel != null);
                if (onCancel != null)
                {
                    activityIndicator.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            onCancel.run();
                        }
                    });
                }
                activityIndicator.show();
            }
        });
    }

    public static void changeActivityIndicatorMessage(final String message)
    {
        ActivityBroker.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The indicator may already be dismissed when this runs.
                if (activityIndicator != null)
                    activityIndicator.setMessage(message);
            }
        });
    }

    public static void hideActivityIndicator()
    {
        ActivityBroker.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dismissActivityIndicator();
            }
        });
    }

    private static void dismissActivityIndicator()
    {
        if (activityIndicator != null)
            activityIndicator.dismiss();

        // Cleared so later calls skip the dismissal.
        activityIndicator = null;
    }

    // --- spinners, dialogs, icons

    /**
     * shows pair.first of each item; the selection is the pair itself
     */
    public static void populateSpinner(View root, int spinnerId, int promptResId, List<Pair<String, String>> data)
    {
        // The view must be this package's Spinner, not android.widget.Spinner.
        Spinner spinner = (Spinner) root.findViewById(spinnerId);
        // The render listener is set before the list, so setList already shows items through it.
        spinner.setOnRenderListener(new Spinner.OnRenderListener()
        {
            @Override
            public String onRender(Object item)
            {
                @SuppressWarnings("unchecked")
                Pair<String, String> entry = (Pair<String, String>) item;
                return entry.first;
            }
        });
        spinner.setList(data);
        spinner.setPrompt(root.getResources().getString(promptResId));
        // -1 clears the text, so the prompt shows as the hint.
        spinner.setSelection(-1);
    }

    /**
     * fills the spinner from the parameter file x (e.g. ParameterManager.PProducts)
     */
    public static void populateSpinner(View root, int spinnerId, int promptResId, String x, String textAttr,
                                       String valueAttr)
    {
        populateSpinner(root, spinnerId, promptResId,
                XMLHelper.readXML(ParameterManager.getFileName(x), textAttr, valueAttr));
    }

    public static void showDialog(final DialogFragmentBase dialog, DialogListener listener)
    {
        // Set before showing so the dialog's onPositive and onNegative reach the listener.
        dialog.setDialogListener(listener);

        Runnable show = new Runnable()
        {
            @Override
            public void run()
            {
                FragmentActivity activity = (FragmentActivity) ActivityBroker.getInstance().current();
                // The class name serves as the fragment tag.
                dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getName());
            }
        };

        // On the main thread the dialog is shown at once; from other threads it is posted.
        if (Looper.myLooper() == Looper.getMainLooper())
            show.run();
        else
            ActivityBroker.runOnUiThread(show);
    }

    public static void setSvgTo(int drawableRes, int viewId)
    {
        // The view with viewId in the current activity must be a Button.
        setSvgTo(drawableRes, (Button) ActivityBroker.getInstance().current().findViewById(viewId));
    }

    /**
     * shows the drawable as the button's icon, left of its text
     */
    public static void setSvgTo(int drawableRes, Button button)
    {
        // Loading with the button's theme lets the drawable resolve themed attributes.
        Drawable drawable = button.getContext().getResources().getDrawable(drawableRes, button.getContext().getTheme());
        button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    // --- misc

    /**
     * @return one T (built by its T(SoapObject) constructor) per child of list; empty for null
     */
    public static <T> List<T> getAll(SoapObject list, Class<T> clazz)
    {
        List<T> all = new ArrayList<T>();
        if (list == null)
            return all;

        try
        {
            for (int i = 0; i < list.getPropertyCount(); i++)
            {
                Object child = list.getProperty(i);
                // Children that are not SoapObject, such as primitive values, are skipped.
                if (child instanceof SoapObject)
                    all.add(clazz.getConstructor(SoapObject.class).newInstance(child));
            }
        }
        catch (ReflectiveOperationException ex)
        {
            // T needs a public constructor taking a SoapObject; reflection failures surface as
            // IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }
        return all;
    }

    /**
     * joins the non-null parts with separator
     */
    public static String join(String separator, Object[] parts)
    {
        StringBuilder joined = new StringBuilder();
        for (Object part : parts)
        {
            // Null parts add no separator: "a", null, "b" joined with ", " give "a, b".
            if (part == null)
                continue;

            if (joined.length() > 0)
                joined.append(separator);
            joined.append(part);
        }
        return joined.toString();
    }

    /**
     * hides the digits of a phone number except the area code and the last two
     */
    public static String maskPhone(String phone)
    {
        // The total digit count is needed first to know which are the last two.
        int digits = 0;
        for (char c : phone.toCharArray())
            if (Character.isDigit(c))
                digits++;

        StringBuilder masked = new StringBuilder();
        int index = 0;
        for (char c : phone.toCharArray())
        {
            if (Character.isDigit(c))
            {
                index++;
                // The first three and the last two digits stay: "(012) 345 67 89" becomes "(012)
                // *** ** 89"; other characters are copied as they are.
                masked.append(index <= 3 || index > digits - 2 ? c : '*');
            }
            else
                masked.append(c);
        }
        return masked.toString();
    }

    public static boolean isValidEmail(String email)
    {
        // null gives false instead of failing in the matcher.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getDeviceId()
    {
        // The ANDROID_ID is read through the current activity's content resolver.
        return android.provider.Settings.Secure.getString(ActivityBroker.getInstance().current().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    public static int getVersionCode()
    {
        return BuildConfig.VERSION_CODE;
    }

    public static Uri getFileUri(File file, Context context)
    {
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        return FileProvider.getUriForFile(context, "com.telraren.apprentice.fileprovider", file);
    }

    /**
     * opens the file of the given type in a viewer app (ext: the callers' file extension)
     */
    public static void openFile(final File file, final String mimeType, String ext)
    {
        // Posted so the viewer is started on the main thread, whatever thread calls.
        ActivityBroker.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = ActivityBroker.getInstance().current();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(getFileUri(file, activity), mimeType);
                // The read grant lets the viewer app open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            }
        });
    }
}
