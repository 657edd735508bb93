package com.telraren.apprentice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telraren.apprentice.util.BadgeView;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backoffice.BackOffice;

/** Runs the app under Robolectric against the back-office stand-in, started once on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    /** Robolectric's own TabHost shadow adds no tab views (hideTab/showTab need them): the real TabHost runs (robolectric.properties). */
    @org.robolectric.annotation.Implements(android.widget.TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup
    {
    }

    /**
     * An empty shadow class, so the real TabSpec code runs, as with RealTabHost.
     */
    @org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec
    {
    }

    /** The device the seed registers for its technicians. */
    static final String DEVICE_ID = "358240051111110";

    /**
     * Null when apprentice.base_url is given from outside, so that server is used instead.
     */
    static BackOffice backOffice;

    static
    {
        if (System.getProperty("apprentice.base_url") == null)
        {
            try
            {
                // Port 0 picks a free port. The static block runs once, when AppTest is loaded, so
                // its tests share this server.
                backOffice = BackOffice.start(0, Paths.get("stubs/backoffice/seed.xml"));
            }
            catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
            System.setProperty("apprentice.base_url", "http://127.0.0.1:" + backOffice.port() + "/ws/");
        }
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Runs the main-thread tasks posted so far. The sleep gives background threads, such
            // as HTTP calls to the back office, time to post theirs.
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
        // Runs whatever was posted when the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity startMain()
    {
        // getDeviceId reads ANDROID_ID, so the app presents the seeded device.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, DEVICE_ID);
        // as on a device: public directories under the external storage, no file provider roots of an earlier test's app
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(
                android.os.Environment.getExternalStorageDirectory().toPath());
        try
        {
            // FileProvider keeps its path roots per authority in the static sCache. Without
            // clearing it, roots built for an earlier test's application would be reused.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException(ex);
        }
        // Granted up front so no runtime permission request stops the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the credentials and presses the logon button; returns the started activity's intent, or null. */
    static Intent logOn(MainActivity main, String user, String password, BooleanSupplier done)
    {
        ((EditText) main.findViewById(R.id.username)).setText(user);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        clickButton(main, R.string.action_login);
        // Ends on a started activity or when done reports another outcome. getNextStartedActivity
        // then consumes the intent; null means none started.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || done.getAsBoolean());
        return shadowOf(main).getNextStartedActivity();
    }

    /** Logs on as the seed's technician and opens the main menu once its lookup sync has ended. */
    static ShowAppMenuActivity menu()
    {
        return menu("devuser", "kdt1234");
    }

    static ShowAppMenuActivity menu(String user, String password)
    {
        // done never holds, so a logon that starts no activity fails with the timeout.
        Intent started = logOn(startMain(), user, password, () -> false);
        ShowAppMenuActivity menu = Robolectric.buildActivity(ShowAppMenuActivity.class, started).setup().get();
        // The menu is returned only after the lookup sync announces its end with this toast.
        waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast("Parameters updated !"));
        return menu;
    }

    /** Waits until the activity starts one of the given class, and creates it as the host would. */
    static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type)
    {
        // An array so the lambda can store the match. Intents started for other classes are
        // consumed and dropped while waiting.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                found[0] = i;
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Installs a camera app that answers the capture intent. */
    static void cameraApp()
    {
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "com.example.camera";
        app.activityInfo.name = "Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), app);
    }

    /** Takes a photo of that size with the camera app and confirms its upload. */
    static void photo(CameraActivity camera, int width, int height) throws Exception
    {
        camera.findViewById(R.id.takePhoto).performClick();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The photo must exist at the path the activity chose before the result arrives; a blank
        // image of the given size is enough.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", new java.io.File(camera.currentFileFullPath));
        shadowOf(camera).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
        // The upload warning appears after the result; OK confirms the upload.
        shown(camera.getString(R.string.upload2server_warning)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The dialog of the DialogFragment with that tag, once it shows. */
    static AlertDialog dialog(FragmentActivity activity, String tag)
    {
        // The fragment is added before its dialog is created, so both are awaited.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The newest open alert dialog whose title or message contains the part, or null. */
    static AlertDialog showing(String part)
    {
        AlertDialog found = null;
        // Later matches overwrite earlier ones, so the newest shown dialog wins.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()
                    && (shadowOf((AlertDialog) d).getTitle() + " " + shadowOf((AlertDialog) d).getMessage()).contains(part))
                found = (AlertDialog) d;
        return found;
    }

    /** Waits for an open alert dialog (e.g. MessageFactory's) whose title or message contains the part. */
    static AlertDialog shown(String part)
    {
        waitFor(() -> showing(part) != null);
        // showing is called again after the wait, since the condition's result is not kept.
        return showing(part);
    }

    /** Picks an item of the choice dialog the view (e.g. a core Spinner) opens. */
    static void choose(View view, int index)
    {
        view.performClick();
        // The choice dialog that the click opened is the latest alert dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the shown badge over the menu button, or null. */
    static String badge(android.app.Activity menu, int buttonId)
    {
        ViewGroup box = (ViewGroup) menu.findViewById(buttonId).getParent();
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i) instanceof BadgeView && box.getChildAt(i).getVisibility() == View.VISIBLE)
                return ((BadgeView) box.getChildAt(i)).getText().toString();
        return null;
    }

    /** Clicks the button of the activity's screen that shows the given text. */
    static void clickButton(android.app.Activity activity, int textId)
    {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Finds views whose text contains the label, ignoring case; the first one found is
        // clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty())
            fail("no button " + activity.getString(textId));
        found.get(0).performClick();
    }
}
